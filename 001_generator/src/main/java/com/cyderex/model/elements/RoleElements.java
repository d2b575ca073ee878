/*
 * Recognizes AssociationRole elements only when their parent is an Association, and returns that
 * parent.
 */
package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * {@code AssociationRole}: a role of an {@code Association}, its child.
 */
public final class RoleElements {

	private RoleElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "AssociationRole") && AssociationElements.is(e.getParent());
	}

	/**
	 * Rejects a role outside an Association, so the returned parent is always an Association
	 * element.
	 */
	public static Element getAssociation(Element role) {
		Preconditions.checkArgument(is(role), "Not an association role - %s", role);
		return role.getParent();
	}
}
