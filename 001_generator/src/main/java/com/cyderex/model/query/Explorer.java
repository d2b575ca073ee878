package com.cyderex.model.query;

import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.model.problems.IllegalIdException;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.index.Index;
import com.cyderex.model.query.webold.OldWebExplorer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.dom4j.Element;

/**
 * Queries on the project model of a {@link Context}. An explorer follows its context: it
 * always answers on the current project, through the current index. The sub-explorers are
 * created on first use and dropped when the project is replaced.
 */
public abstract class Explorer {

	private final Context context;

	private IntModelExplorer intModel;
	private ChainsExplorer chains;
	private ExpressionsExplorer expressions;
	private PanelPropagationExplorer panelPropagation;
	private ValidationExplorer validation;
	private ViewComponentTypesExplorer viewComponentTypes;
	private DomainModelExplorer domainModel;
	private EnsemblesExplorer ensembles;
	private StylesExplorer styles;
	private DataMappingExplorer dataMapping;

	protected Explorer(Context context) {
		this.context = Preconditions.checkNotNull(context);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The index of the current project.
	 * 
	 * @throws IllegalStateException if the context has no project yet
	 */
	public Index getIndex() {
		return context.getIndex();
	}

	public Cache getCache() {
		return context.getCache();
	}

	/**
	 * The element with the given id.
	 * 
	 * @throws IllegalIdException if no element has that id
	 */
	public Element getById(String id) {
		Element element = getIndex().getById(Preconditions.checkNotNull(id));
		if (element == null) {
			throw new IllegalIdException(String.format("No element with id '%s'", id));
		}
		return element;
	}

	/**
	 * The element referenced by an attribute of the given element.
	 * 
	 * @throws IllegalIdException if the attribute is missing or empty, or references no element
	 */
	public Element getById(Element element, String idRefAttribute) {
		String id = element.attributeValue(idRefAttribute);
		if (Strings.isNullOrEmpty(id)) {
			throw new IllegalIdException(String.format("Missing attribute '%s' - %s", idRefAttribute, element));
		}
		return getById(id);
	}

	/**
	 * The element with the given id, if any.
	 */
	public Optional<Element> getByIdOptional(String id) {
		return Optional.fromNullable(getIndex().getById(Preconditions.checkNotNull(id)));
	}

	/**
	 * The element referenced by an attribute of the given element; absent if the attribute is
	 * missing or empty, or references no element.
	 */
	public Optional<Element> getByIdOptional(Element element, String idRefAttribute) {
		String id = element.attributeValue(idRefAttribute);
		if (Strings.isNullOrEmpty(id)) {
			return Optional.absent();
		}
		return getByIdOptional(id);
	}

	/**
	 * The elements referenced by the whitespace-separated ids of an attribute of the given
	 * element; empty if the attribute is missing.
	 * 
	 * @throws IllegalIdException if an id references no element
	 */
	public List<Element> getByIdsOptional(Element element, String idRefsAttribute) {
		ImmutableList.Builder<Element> elements = ImmutableList.builder();
		for (String id : Elements2.attributeTokens(element, idRefsAttribute)) {
			elements.add(getById(id));
		}
		return elements.build();
	}

	/**
	 * This explorer as an old-web explorer.
	 * 
	 * @throws IllegalStateException if it is not one
	 */
	public OldWebExplorer asOldWeb() {
		Preconditions.checkState(this instanceof OldWebExplorer, "Not an old-web explorer - %s", this);
		return (OldWebExplorer) this;
	}

	public synchronized IntModelExplorer intModel() {
		if (intModel == null) {
			intModel = new IntModelExplorer(this);
		}
		return intModel;
	}

	public synchronized ChainsExplorer chains() {
		if (chains == null) {
			chains = new ChainsExplorer(this);
		}
		return chains;
	}

	public synchronized ExpressionsExplorer expressions() {
		if (expressions == null) {
			expressions = new ExpressionsExplorer(this);
		}
		return expressions;
	}

	public synchronized PanelPropagationExplorer panelPropagation() {
		if (panelPropagation == null) {
			panelPropagation = new PanelPropagationExplorer(this);
		}
		return panelPropagation;
	}

	public synchronized ValidationExplorer validation() {
		if (validation == null) {
			validation = new ValidationExplorer(this);
		}
		return validation;
	}

	public synchronized ViewComponentTypesExplorer viewComponentTypes() {
		if (viewComponentTypes == null) {
			viewComponentTypes = new ViewComponentTypesExplorer(this);
		}
		return viewComponentTypes;
	}

	public synchronized DomainModelExplorer domainModel() {
		if (domainModel == null) {
			domainModel = new DomainModelExplorer(this);
		}
		return domainModel;
	}

	public synchronized EnsemblesExplorer ensembles() {
		if (ensembles == null) {
			ensembles = new EnsemblesExplorer(this);
		}
		return ensembles;
	}

	public synchronized StylesExplorer styles() {
		if (styles == null) {
			styles = new StylesExplorer(this);
		}
		return styles;
	}

	public synchronized DataMappingExplorer dataMapping() {
		if (dataMapping == null) {
			dataMapping = new DataMappingExplorer(this);
		}
		return dataMapping;
	}

	/**
	 * The layout model explorer of the project kind.
	 */
	public abstract AbstractLayoutModelExplorer<?> layoutModel();

	/**
	 * Drops the sub-explorers, so that the next ones are created on the current project.
	 * Subclasses drop theirs too.
	 */
	protected synchronized void reset() {
		intModel = null;
		chains = null;
		expressions = null;
		panelPropagation = null;
		validation = null;
		viewComponentTypes = null;
		domainModel = null;
		ensembles = null;
		styles = null;
		dataMapping = null;
	}
}
