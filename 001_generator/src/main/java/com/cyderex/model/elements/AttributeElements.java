package com.cyderex.model.elements;

import org.dom4j.Element;

import com.cyderex.model.domain.DataType;
import com.cyderex.model.problems.MalformedModelException;

/**
 * {@code Attribute}: an attribute of a domain class ({@code @type}).
 */
public final class AttributeElements {

	private AttributeElements() {
	}

	/**
	 * The data type spelled in the attribute's {@code @type}.
	 * 
	 * @throws MalformedModelException if it is missing or unknown
	 */
	public static DataType getType(Element attribute) {
		String value = attribute.attributeValue("type");
		for (DataType type : DataType.values()) {
			if (type.getAttributeValue().equals(value)) {
				return type;
			}
		}
		throw new MalformedModelException(String.format("Unknown attribute type '%s' - %s", value, attribute));
	}
}
