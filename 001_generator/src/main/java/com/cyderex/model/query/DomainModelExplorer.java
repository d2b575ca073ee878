package com.cyderex.model.query;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.problems.IllegalIdException;
import com.cyderex.model.problems.MalformedModelException;
import com.cyderex.model.query.domain.AttributeExpressionInfo;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Queries on the domain model. An {@code Association} has two {@code AssociationRole}s: the
 * first navigates from its {@code @sourceClass} to its {@code @targetClass}, the second back.
 * A class inherits the attributes of its {@code @superclass}.
 */
public class DomainModelExplorer {

	private static final Splitter DOT_SPLITTER = Splitter.on('.').trimResults();

	private final Explorer explorer;

	public DomainModelExplorer(Explorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * Resolves a role expression, a role id or a dot-separated path of role ids, to its last
	 * role.
	 * 
	 * @throws IllegalIdException if an id does not denote a role
	 */
	public Element getRoleByExpression(String roleExpression) {
		Element role = null;
		for (String roleId : DOT_SPLITTER.split(Preconditions.checkNotNull(roleExpression))) {
			role = getRole(roleId);
		}
		return role;
	}

	private Element getRole(String roleId) {
		Element role = explorer.getByIdOptional(roleId).orNull();
		if (!RoleElements.is(role)) {
			throw new IllegalIdException(String.format("No association role with id '%s'", roleId));
		}
		return role;
	}

	/**
	 * Returns the other role of the association of a role.
	 * 
	 * @throws MalformedModelException if the association has not exactly two roles
	 */
	public Element getOppositeRole(Element role) {
		List<Element> roles = getAssociationRoles(role);
		return roles.get(0) == role ? roles.get(1) : roles.get(0);
	}

	/**
	 * Returns the class that a role navigates to: the target class for the first role of its
	 * association, the source class for the second.
	 * 
	 * @throws MalformedModelException if the association is malformed
	 */
	public Element getTargetDomainClass(Element role) {
		List<Element> roles = getAssociationRoles(role);
		Element association = role.getParent();
		Element dclass = explorer.getById(association, roles.get(0) == role ? "targetClass" : "sourceClass");
		if (!DomainClassElements.is(dclass)) {
			throw new MalformedModelException(String.format("Association end is not a class - %s", association));
		}
		return dclass;
	}

	private static List<Element> getAssociationRoles(Element role) {
		Preconditions.checkArgument(RoleElements.is(role), "Not an association role - %s", role);
		Element association = RoleElements.getAssociation(role);
		List<Element> roles = Lists.newArrayList();
		for (Object child : association.elements()) {
			if (RoleElements.is((Element) child)) {
				roles.add((Element) child);
			}
		}
		if (roles.size() != 2) {
			throw new MalformedModelException(String.format("Association has not two roles - %s", association));
		}
		return roles;
	}

	/**
	 * Returns the key attributes ({@code @key="true"}) of a class, the inherited ones first.
	 * 
	 * @throws MalformedModelException if superclasses are cyclic
	 */
	public List<Element> getKeyAttributes(Element dclass) {
		DomainClassElements.checkArgument(dclass);
		List<Element> hierarchy = Lists.newArrayList();
		Set<Element> visited = Sets.newIdentityHashSet();
		for (Element c = dclass; c != null; c = getSuperclass(c)) {
			if (!visited.add(c)) {
				throw new MalformedModelException(String.format("Cyclic superclasses - %s", dclass));
			}
			hierarchy.add(0, c);
		}
		ImmutableList.Builder<Element> keys = ImmutableList.builder();
		for (Element c : hierarchy) {
			for (Object child : c.elements("Attribute")) {
				if ("true".equals(((Element) child).attributeValue("key"))) {
					keys.add((Element) child);
				}
			}
		}
		return keys.build();
	}

	private Element getSuperclass(Element dclass) {
		if (Strings.isNullOrEmpty(dclass.attributeValue("superclass"))) {
			return null;
		}
		return explorer.getById(dclass, "superclass");
	}

	/**
	 * Parses an attribute expression, {@code attributeId} or {@code roleId.roleId.attributeId},
	 * into its attribute and the roles traversed.
	 * 
	 * @throws IllegalIdException if an id does not denote a role, or the last one an attribute
	 */
	public AttributeExpressionInfo getAttributeExpressionInfo(String attributeExpression) {
		List<String> ids = DOT_SPLITTER.splitToList(Preconditions.checkNotNull(attributeExpression));
		List<Element> roles = Lists.newArrayListWithCapacity(ids.size() - 1);
		for (String roleId : ids.subList(0, ids.size() - 1)) {
			roles.add(getRole(roleId));
		}
		String attributeId = ids.get(ids.size() - 1);
		Element attribute = explorer.getByIdOptional(attributeId).orNull();
		if (attribute == null || !"Attribute".equals(attribute.getName())
				|| !DomainClassElements.is(attribute.getParent())) {
			throw new IllegalIdException(String.format("No domain attribute with id '%s'", attributeId));
		}
		return new AttributeExpressionInfo(attribute, roles);
	}
}
