package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.problems.MalformedModelException;
import com.google.common.base.Preconditions;

/**
 * {@code Association}: an association of the domain model ({@code @sourceClass},
 * {@code @targetClass}), with {@code AssociationRole} children.
 */
public final class AssociationElements {

	private AssociationElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "Association");
	}

	/**
	 * The class named by {@code @sourceClass}.
	 * 
	 * @throws MalformedModelException if there is none
	 */
	public static Element getSource(Element association) {
		Preconditions.checkArgument(is(association), "Not an association - %s", association);
		Element source = Trees.findById(association, association.attributeValue("sourceClass"));
		if (source == null) {
			throw new MalformedModelException(String.format("Association source class not found - %s", association));
		}
		return source;
	}
}
