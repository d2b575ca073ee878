package com.cyderex.model.query.domain;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.dom4j.Element;

/**
 * A parsed attribute expression ({@code role.role.attribute}): the roles traversed, then the
 * attribute reached.
 */
public final class AttributeExpressionInfo {

	private final Element attribute;

	private final List<Element> roles;

	/**
	 * @param attribute the attribute the expression ends on
	 * @param roles the roles traversed before the attribute, in order
	 */
	public AttributeExpressionInfo(Element attribute, List<Element> roles) {
		this.attribute = Preconditions.checkNotNull(attribute);
		this.roles = ImmutableList.copyOf(roles);
	}

	public Element getAttribute() {
		return attribute;
	}

	/**
	 * Returns the roles traversed before the attribute; empty for a direct attribute.
	 */
	public List<Element> getRoles() {
		return roles;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("attribute", attribute.attributeValue("id"))
				.add("roles", roles.size()).toString();
	}
}
