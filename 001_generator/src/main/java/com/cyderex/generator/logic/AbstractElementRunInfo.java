/*
 * Reads, once at construction, the authorization, placement and master-panel facts of a model
 * element and keeps them as plain values. These values stay readable after releaseHelpers clears
 * the explorer. Each one is derived through the inherited explorer `xp` or static element helpers,
 * and the getters only return the stored results.
 */
package com.cyderex.generator.logic;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.model.elements.MElements;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public abstract class AbstractElementRunInfo extends AbstractRunInfo {
	private final Element element;
	private final String modelName;
	//authorizations
	private final boolean localized;
	private final boolean secure;
	private final String permissionElement;
	private final Set<String> permissionRoles;
	
	private final String parentModuleDef;
	private final String parentContainer;
	private final List<String> ancestorAreaContainerIds;
	private final boolean masterPanelsIgnored;
	private final List<String> masterPanels;
	
	protected AbstractElementRunInfo(Element element, ModelProvider modelProvider) {
		super(modelProvider);
		Preconditions.checkNotNull(element);
		
		this.element = element;
		
		// The name falls back to the id when there is no name attribute; it is null when both are
		// missing.
		this.modelName = element.attributeValue("name", element.attributeValue("id"));
		
		// Each flag is true when the explorer finds an effective localized or secure element for
		// this one.
		this.localized = xp.intModel().getEffectiveLocalizedElement(element).isPresent();
		this.secure = xp.intModel().getEffectiveSecureElement(element).isPresent();
		// The protecting element's protectedMiuId wins over its id; Guava's firstNonNull throws a
		// NullPointerException when both are null.
		Optional<Element> permissinoElementElement = xp.intModel().getEffectiveProtectedElement(element);
		if (permissinoElementElement.isPresent()) {
			this.permissionElement = (String) MoreObjects.firstNonNull(permissinoElementElement.get().attributeValue("protectedMiuId"), permissinoElementElement.get().attributeValue("id"));
		} else {
			this.permissionElement = null;
		}
		// Role names are resolved from the ids in the protecting element's "roles" attribute. With
		// no protecting element the set is empty and immutable.
		if (permissinoElementElement.isPresent()) {
			ImmutableSet.Builder<String> roles = ImmutableSet.builder();
			for (Element role : xp.getByIdsOptional(permissinoElementElement.get(), "roles")) {
				roles.add(MElements.getName(role));
			}
			this.permissionRoles = roles.build();
		} else {
			this.permissionRoles = Collections.emptySet();
		}

		// Null when no HybridModuleDefinition encloses the element.
		Element parentModuleDef = Elements.selectSingleElement(element, "ancestor::HybridModuleDefinition");
		this.parentModuleDef = parentModuleDef != null ? parentModuleDef.attributeValue("id") : null;
		// Takes the first ancestor container; an element with no container ancestor makes get(0)
		// fail.
		this.parentContainer = MElements.getAncestorContainers(element).get(0).attributeValue("id");
		
		this.ancestorAreaContainerIds = computeAncestorAreaContainerIds();
		
		// Either attribute equal to exactly "true" turns master panels off. The effective panels
		// are then never computed and the list stays empty.
		this.masterPanelsIgnored = "true".equals(element.attributeValue("ignoreMasterContainer")) || "true".equals(element.attributeValue("ignoreToolbars"));
		
		if (!masterPanelsIgnored) {
			this.masterPanels = computeEffectiveMasterPanelIds();
		} else {
			this.masterPanels = ImmutableList.of();
		}
	}
	
	private List<String> computeAncestorAreaContainerIds() {
		ImmutableList.Builder<String> areaContainerIds = ImmutableList.builder();
		for (Element elem : MElements.getAncestorAreaContainers(element)) {
			areaContainerIds.add(elem.attributeValue("id"));
		}
		return areaContainerIds.build();
	}
	
	private List<String> computeEffectiveMasterPanelIds() {
		ImmutableList.Builder<String> masterPanelIds = ImmutableList.builder();
		for (Element elem : xp.intModel().getEffectiveMasterPanels(element)) {
			masterPanelIds.add(elem.attributeValue("id"));
		}
		return masterPanelIds.build();
	}
	
	public String getModelName() {
		return modelName;
	}
	
	/**
	 * No fragments by default; ActionRunInfo overrides this.
	 */
	public List<String> getUrlFragments() {
		return ImmutableList.of();
	}
	
	public boolean isLocalized() {
		return localized;
	}
	public boolean isSecure() {
		return secure;
	}
	public String getPermissionElement() {
		return permissionElement;
	}
	public Set<String> getPermissionRoles() {
		return permissionRoles;
	}
	public String getParentModuleDefinition() {
		return parentModuleDef;
	}
	public String getParentContainer() {
		return parentContainer;
	}
	public List<String> getAncestorAreaContainerIds() {
		return ancestorAreaContainerIds;
	}
	public boolean isMasterPanelsIgnored() {
		return masterPanelsIgnored;
	}
	public List<String> getMasterPanels() {
		return masterPanels;
	}
	
	
}
