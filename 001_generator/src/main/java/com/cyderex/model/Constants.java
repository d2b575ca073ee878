package com.cyderex.model;

import org.dom4j.Namespace;

/**
 * Namespaces of the project model. Model elements themselves are in no namespace; these
 * prefixes are registered on the document factories, so XPath strings may use them.
 */
public final class Constants {

	/** Layout elements and attributes ({@code layout:Grid}, {@code layout:style}...). */
	public static final Namespace LAYOUT_NS = Namespace.get("layout", "http://www.cyderex.com/2006/WebML/Layout");

	/** BPM attributes ({@code bpm:activityInfo}). */
	public static final Namespace BPM_NS = Namespace.get("bpm", "http://www.cyderex.com/2006/WebML/BPM");

	/** Data mapping information. */
	public static final Namespace MAPPING_NS = Namespace.get("mapping", "http://www.cyderex.com/2006/WebML/Mapping");

	/** Temporary data computed during generation. */
	public static final Namespace TEMP_NS = Namespace.get("temp", "http://www.cyderex.com/2006/WebML/Temp");

	/** XML Schema. */
	public static final Namespace XSD_NS = Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema");

	private Constants() {
	}
}
