package com.cyderex.model.query.index;

import java.util.Collection;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * An index of the elements of a project document, built while the document is read (see
 * {@link DocumentIndexer}). Lookups take no walk of the document.
 * <p>
 * The categories follow the model vocabulary of {@code com.cyderex.model.elements}. Besides
 * it, an event of a top page is an <em>ajax</em>, <em>selective-refresh</em>,
 * <em>waiting-dialog</em> or <em>client-logic</em> event when the navigation flow it follows
 * has {@code ajaxEnabled}, {@code selectiveRefresh}, {@code ajaxOpenWaitingDialog} or
 * {@code clientLogic} set to {@code true}; a domain class is a subclass of the class whose id
 * its {@code superclass} attribute holds.
 */
public interface Index {

	/**
	 * The element with the given {@code id} attribute, or null.
	 */
	@Nullable
	Element getById(String id);

	/**
	 * The elements whose attribute {@code attributeQName} references the given id (as its value
	 * or as one of its whitespace-separated tokens).
	 */
	Collection<Element> getByIdRef(String idref, QName attributeQName);

	/**
	 * The elements named {@code elementQName} whose attribute {@code attributeQName} references
	 * the given id.
	 */
	Collection<Element> getByIdRef(String idref, QName attributeQName, QName elementQName);

	/** All {@code Area}s. */
	Collection<Element> getAllAreas();

	/** All {@code ActionDefinition}s. */
	Collection<Element> getAllActionDefinitions();

	/** All {@code Action}s. */
	Collection<Element> getAllActions();

	/** All domain classes. */
	Collection<Element> getAllDomainClasses();

	/** All floating events. */
	Collection<Element> getAllFloatingEvents();

	/** All flows, of every kind. */
	Collection<Element> getAllFlows();

	/** All {@code Module}s. */
	Collection<Element> getAllModules();

	/** All operations. */
	Collection<Element> getAllOperations();

	/** All domain {@code Package}s. */
	Collection<Element> getAllPackages();

	/** All elements that may be entered directly. */
	Collection<Element> getAllPossibleEntranceElements();

	/** All elements with {@code protected="true"}. */
	Collection<Element> getAllProtectedElements();

	/** All input and output port definitions. */
	Collection<Element> getAllPortDefinitions();

	/** All top master panels ({@code MasterContainer}, {@code Toolbar}). */
	Collection<Element> getAllTopMasterPanels();

	/** All top primary panels ({@code Page}, {@code Screen}). */
	Collection<Element> getAllTopPrimaryPanels();

	/** All validation rules (elements whose name ends in {@code ValidationRule}). */
	Collection<Element> getAllValidationRules();

	/** All view components. */
	Collection<Element> getAllViewComponents();

	/** All {@code WRChainCollector}s. */
	Collection<Element> getAllWRChainCollectors();

	/** All {@code WRPageCollector}s. */
	Collection<Element> getAllWRPageCollectors();

	/** All XOR pages ({@code Alternative}s). */
	Collection<Element> getAllXorPages();

	/** The top pages having at least one ajax event. */
	Collection<Element> getAjaxGenericPages();

	/** The top pages having at least one selective-refresh event. */
	Collection<Element> getSelectiveRefreshGenericPages();

	/** The ids of the domain classes whose superclass is the given class. */
	Collection<String> getDomainClassSubClasseIds(String dclassId);

	/** The flows whose source lies in the top panel. */
	Collection<Element> getPanelFlows(Element topPanel);

	/** The navigation flows whose source lies in the top panel. */
	Collection<Element> getPanelNavigationFlows(Element topPanel);

	/** The ids of the ajax events of the top page. */
	Collection<String> getGenericPageAjaxEventIds(Element topGenericPage);

	/** The ids of the selective-refresh events of the top page. */
	Collection<String> getGenericPageSelectiveRefreshEventIds(Element topGenericPage);

	/** The ids of the waiting-dialog events of the top page. */
	Collection<String> getGenericPageWaitingDialogEventIds(Element topGenericPage);

	/** The ids of the client-logic events of the top page. */
	Collection<String> getGenericPageClientLogicEventIds(Element topGenericPage);
}
