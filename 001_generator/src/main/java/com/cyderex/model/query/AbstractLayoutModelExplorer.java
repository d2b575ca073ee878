package com.cyderex.model.query;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.cyderex.model.Constants;
import com.cyderex.model.ElementNames;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.layout.ConditionType;
import com.cyderex.model.layout.LayoutManagerType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.problems.MalformedModelException;
import com.cyderex.model.query.layout.ConditionInfo;
import com.cyderex.model.query.layout.LayoutInfo;
import com.cyderex.model.query.layout.LayoutManagerInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Queries on the layout model: the layouts, layout managers and conditions of layout elements
 * (the panels, roots of their layout trees, and the {@code layout:} elements below them).
 * <ul>
 * <li>The layout of a {@link LayoutType} is the attribute {@code layout:<suffix>Layout} of the
 * element or, failing that, of its closest ancestor, which sets a default for its content. The
 * style is the closest {@code layout:style}, or the default style of the styling profile.</li>
 * <li>The layout manager is the closest {@code layout:layoutManager} ({@code grid}), with the
 * parameters {@code layout:<type>Parameters} ({@code name=value;...}) of the same element;
 * {@link LayoutManagerType#GRID} without parameters by default.</li>
 * <li>A condition is the child {@code layout:<LayoutType><Kind>Condition} of the element (see
 * {@link ConditionType#getConditionalElementName}), whose {@code @condition} references an
 * activation expression or a {@code Variable}, and {@code @negated="true"} negates it.</li>
 * </ul>
 * 
 * @param <L> the type of the owning explorer
 */
public abstract class AbstractLayoutModelExplorer<L extends Explorer> {

	/** Attribute declaring the layout manager of an element (and its content). */
	private static final QName LAYOUT_MANAGER = QName.get("layoutManager", Constants.LAYOUT_NS);

	private static final QName STYLE = QName.get("style", Constants.LAYOUT_NS);

	/** The layout manager parameter naming the cell layout it imposes. */
	private static final String CELL_LAYOUT_PARAMETER = "cellLayout";

	private static final char PARAMETERS_SEPARATOR = ';';
	private static final String PARAMETER_VALUE_SEPARATOR = "=";

	private static final Map<QName, String> TITLE_REFERENCES = ImmutableMap.<QName, String> builder()
			.put(ElementNames.LAYOUT_COMPONENT, "componentId")
			.put(ElementNames.LAYOUT_ATTRIBUTE, "attribute")
			.put(ElementNames.LAYOUT_FIELD, "field")
			.put(ElementNames.LAYOUT_EVENT, "event")
			.put(ElementNames.LAYOUT_SUB_PAGE, "pageId")
			.put(ElementNames.LAYOUT_MODULE, "moduleId")
			.build();

	protected final L explorer;

	/** Incremented when the layout XML changes; part of the key of cached layout queries. */
	private volatile int cacheGeneration;

	protected AbstractLayoutModelExplorer(L explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * Returns the condition of a kind attached to a layout element; {@linkplain ConditionInfo#isPresent()
	 * not present} when there is none.
	 */
	public ConditionInfo getCondition(Element layoutElement, ConditionType type) {
		Preconditions.checkNotNull(type);
		for (LayoutType layoutType : LayoutType.forTargetElement(layoutElement.getQName())) {
			if (!type.isSupported(layoutType)) {
				continue;
			}
			Element condition = layoutElement.element(type.getConditionalElementName(layoutType));
			if (condition != null) {
				String conditionId = Strings.nullToEmpty(condition.attributeValue("condition"));
				boolean variable = !conditionId.isEmpty() && isVariable(conditionId);
				return ConditionInfo.of(conditionId, variable, "true".equals(condition.attributeValue("negated")));
			}
		}
		return ConditionInfo.absent();
	}

	private boolean isVariable(String id) {
		Element element = explorer.getByIdOptional(id).orNull();
		return element != null && "Variable".equals(element.getName());
	}

	/**
	 * Returns the effective layout of a type for an element: the declared path (translated by
	 * the styling profile, and qualified by the style when it names no style), or the default
	 * layout of that type in the style; a null path when there is none.
	 */
	public LayoutInfo getLayout(Element layoutElement, LayoutType type) {
		QName layoutAttribute = QName.get(type.getFileSuffix() + "Layout", Constants.LAYOUT_NS);
		String style = getStyle(layoutElement);
		for (Element e = layoutElement; e != null; e = e.getParent()) {
			String path = e.attributeValue(layoutAttribute);
			if (path != null) {
				return LayoutInfo.of(resolveLayoutPath(path, type, style));
			}
		}
		return LayoutInfo.of(style != null ? explorer.styles().getDefaultLayoutPath(style, type) : null);
	}

	/**
	 * Returns the style of an element: the closest {@code layout:style}, or the default style of
	 * the styling profile; null when there is neither.
	 */
	@Nullable
	private String getStyle(Element element) {
		for (Element e = element; e != null; e = e.getParent()) {
			String style = e.attributeValue(STYLE);
			if (!Strings.isNullOrEmpty(style)) {
				return style;
			}
		}
		StylingProfile profile = getStylingProfile();
		return profile != null ? profile.getDefaultStyle() : null;
	}

	/**
	 * Returns the styling profile of the context, or null when it has none (e.g. previews).
	 */
	@Nullable
	private StylingProfile getStylingProfile() {
		try {
			return explorer.getContext().getStylingProfile();
		} catch (IllegalStateException e) {
			return null;
		}
	}

	private String resolveLayoutPath(String path, LayoutType type, @Nullable String style) {
		StylingProfile profile = getStylingProfile();
		String translated = profile != null ? profile.getTranslatedLayoutPath(path, type) : null;
		if (translated != null) {
			path = translated;
		}
		if (!path.isEmpty() && path.indexOf('/') < 0 && style != null) {
			path = style + "/" + path;
		}
		return path;
	}

	/**
	 * Returns the effective layout manager of a page, grid or cell.
	 * 
	 * @throws MalformedModelException if the declared layout manager is unknown
	 */
	public LayoutManagerInfo getLayoutManager(Element layoutElement) {
		for (Element e = layoutElement; e != null; e = e.getParent()) {
			String code = e.attributeValue(LAYOUT_MANAGER);
			if (!Strings.isNullOrEmpty(code)) {
				LayoutManagerType type;
				try {
					type = LayoutManagerType.valueOf(code.toUpperCase(Locale.ENGLISH));
				} catch (IllegalArgumentException ex) {
					throw new MalformedModelException(String.format("Unknown layout manager '%s' - %s", code, e));
				}
				Map<String, String> parameters = parseParameters(e, type);
				String cellLayout = parameters.get(CELL_LAYOUT_PARAMETER);
				return new LayoutManagerInfo(type, parameters, cellLayout != null
						? LayoutInfo.of(resolveLayoutPath(cellLayout, LayoutType.CELL, getStyle(layoutElement)))
						: null);
			}
		}
		return new LayoutManagerInfo(LayoutManagerType.GRID, ImmutableMap.<String, String> of(), null);
	}

	private static QName getParametersAttribute(LayoutManagerType type) {
		return QName.get(type.name().toLowerCase(Locale.ENGLISH) + "Parameters", Constants.LAYOUT_NS);
	}

	private static Map<String, String> parseParameters(Element element, LayoutManagerType type) {
		String value = element.attributeValue(getParametersAttribute(type));
		if (Strings.isNullOrEmpty(value)) {
			return ImmutableMap.of();
		}
		try {
			return ImmutableMap.copyOf(Splitter.on(PARAMETERS_SEPARATOR).omitEmptyStrings().trimResults()
					.withKeyValueSeparator(PARAMETER_VALUE_SEPARATOR).split(value));
		} catch (IllegalArgumentException e) {
			throw new MalformedModelException(String.format("Malformed layout manager parameters '%s' - %s", value, element));
		}
	}

	/**
	 * Declares the layout manager type of an element in the layout XML.
	 */
	public void setLayoutManagerType(Element element, LayoutManagerType type) {
		element.addAttribute(LAYOUT_MANAGER, type.name().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Declares the parameters of a layout manager type on an element in the layout XML; no
	 * parameters removes the declaration.
	 * 
	 * @throws IllegalArgumentException if a name or value contains {@code ;} or {@code =}
	 */
	public void setLayoutManagerParameters(Element element, LayoutManagerType type, Map<String, String> parameters) {
		QName attribute = getParametersAttribute(type);
		if (parameters.isEmpty()) {
			element.addAttribute(attribute, null);
			return;
		}
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			for (String s : new String[] { parameter.getKey(), parameter.getValue() }) {
				Preconditions.checkArgument(s.indexOf(PARAMETERS_SEPARATOR) < 0 && !s.contains(PARAMETER_VALUE_SEPARATOR),
						"Invalid layout manager parameter %s", parameter);
			}
		}
		element.addAttribute(attribute, Joiner.on(PARAMETERS_SEPARATOR)
				.withKeyValueSeparator(PARAMETER_VALUE_SEPARATOR).join(parameters));
	}

	/**
	 * Drops the cached layout queries, after the layout XML has been changed.
	 */
	public void discardCache() {
		cacheGeneration++;
	}

	/**
	 * Returns the current cache generation, to be used as a key of cached layout queries.
	 */
	protected final Integer getCacheGeneration() {
		return cacheGeneration;
	}

	/**
	 * Returns the id of a layout element at runtime: its {@code @id}; otherwise the id of its
	 * closest ancestor having one, followed by the steps down to the element (the local name and
	 * the position among the siblings of the same name), e.g. {@code page1_Grid1_Row1_Cell2}.
	 */
	public String getLayoutId(Element layoutElement) {
		List<String> steps = Lists.newArrayList();
		Element e = layoutElement;
		while (Strings.isNullOrEmpty(e.attributeValue("id"))) {
			Element parent = e.getParent();
			Preconditions.checkArgument(parent != null, "Layout element has no identified ancestor - %s", layoutElement);
			int position = 1;
			for (Object sibling : parent.elements(e.getQName())) {
				if (sibling == e) {
					break;
				}
				position++;
			}
			steps.add(0, e.getName() + position);
			e = parent;
		}
		steps.add(0, e.attributeValue("id"));
		return Joiner.on('_').join(steps);
	}

	/**
	 * Returns the title of a layout element: the name of a panel, or the name of the model
	 * element that a layout element places (component, attribute, field, event, sub-page,
	 * module); an unnamed event takes the name of the flow it follows. Empty otherwise.
	 */
	public String getTitle(Element layoutElement) {
		if (PanelElements.is(layoutElement)) {
			return layoutElement.attributeValue("name", "");
		}
		String reference = TITLE_REFERENCES.get(layoutElement.getQName());
		if (reference == null) {
			return "";
		}
		Element placed = explorer.getByIdOptional(layoutElement, reference).orNull();
		if (placed == null) {
			return "";
		}
		String title = placed.attributeValue("name", "");
		if (title.isEmpty() && EventElements.is(placed)) {
			Element flow = EventElements.getFollowedFlow(placed).orNull();
			if (flow != null) {
				title = flow.attributeValue("name", "");
			}
		}
		return title;
	}
}
