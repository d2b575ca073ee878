package com.cyderex.model;

import static com.cyderex.model.Constants.LAYOUT_NS;

import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Qualified names of model and layout elements. The {@code LAYOUT_PAGE},
 * {@code LAYOUT_MASTER_CONTAINER}, {@code LAYOUT_SCREEN} and {@code LAYOUT_TOOLBAR} names are
 * those of the panels themselves (no namespace), which are the roots of their layout trees.
 */
public final class ElementNames {

	private static final Namespace DB_NS = Namespace.get("db", "http://www.cyderex.com/2006/WebML/Database");

	/** {@code db:Database}: a database declaration. */
	public static final QName DB_DATABASE = QName.get("Database", DB_NS);

	public static final QName LAYOUT_GRID = QName.get("Grid", LAYOUT_NS);
	public static final QName LAYOUT_ROW = QName.get("Row", LAYOUT_NS);
	public static final QName LAYOUT_CELL = QName.get("Cell", LAYOUT_NS);
	public static final QName LAYOUT_CUSTOM_LOCATION = QName.get("CustomLocation", LAYOUT_NS);
	public static final QName LAYOUT_COMPONENT = QName.get("Component", LAYOUT_NS);
	public static final QName LAYOUT_ATTRIBUTE = QName.get("Attribute", LAYOUT_NS);
	public static final QName LAYOUT_FIELD = QName.get("Field", LAYOUT_NS);
	public static final QName LAYOUT_EVENT = QName.get("Event", LAYOUT_NS);
	public static final QName LAYOUT_SUB_PAGE = QName.get("SubPage", LAYOUT_NS);
	public static final QName LAYOUT_MODULE = QName.get("Module", LAYOUT_NS);
	public static final QName LAYOUT_PARAMETER = QName.get("Parameter", LAYOUT_NS);
	public static final QName LAYOUT_COMPONENT_CONFIGURATION = QName.get("ComponentConfiguration", LAYOUT_NS);
	public static final QName LAYOUT_FRAGMENT = QName.get("Fragment", LAYOUT_NS);

	public static final QName LAYOUT_PAGE = QName.get("Page");
	public static final QName LAYOUT_MASTER_CONTAINER = QName.get("MasterContainer");
	public static final QName LAYOUT_SCREEN = QName.get("Screen");
	public static final QName LAYOUT_TOOLBAR = QName.get("Toolbar");

	private ElementNames() {
	}
}
