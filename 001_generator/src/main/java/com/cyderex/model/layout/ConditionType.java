package com.cyderex.model.layout;

import static com.google.common.base.Preconditions.checkArgument;

import java.util.Set;

import org.dom4j.QName;

import com.cyderex.model.Constants;
import com.google.common.collect.Sets;

/**
 * Kinds of condition on layout elements. The condition of a kind for a layout type is a child
 * {@code layout:<LayoutType><Kind>Condition} of the layout element (e.g.
 * {@code layout:CellVisibilityCondition}).
 */
public enum ConditionType {

	/** Shows the element only when the condition holds. */
	VISIBILITY("Visibility", Sets.immutableEnumSet(LayoutType.CELL, LayoutType.FRAME, LayoutType.COMPONENT,
			LayoutType.ATTRIBUTE, LayoutType.FIELD, LayoutType.EVENT)),
	/** Disables the element when the condition holds. */
	DISABLE("Disable", Sets.immutableEnumSet(LayoutType.FIELD, LayoutType.EVENT));

	private final String localName;
	private final Set<LayoutType> supportedTypes;

	private ConditionType(String localName, Set<LayoutType> supportedTypes) {
		this.localName = localName;
		this.supportedTypes = supportedTypes;
	}

	/**
	 * Whether this kind of condition applies to layouts of the given type.
	 */
	public boolean isSupported(LayoutType type) {
		return supportedTypes.contains(type);
	}

	/**
	 * The name of the child element carrying this condition for the given layout type.
	 * 
	 * @throws IllegalArgumentException if the type is not {@linkplain #isSupported supported}
	 */
	public QName getConditionalElementName(LayoutType type) {
		checkArgument(isSupported(type), "%s conditions do not apply to %s layouts", this, type);
		return QName.get(type.capitalizedName() + localName + "Condition", Constants.LAYOUT_NS);
	}
}
