package com.cyderex.model.query;

import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.DomainElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.MasterPanelElements;
import com.cyderex.model.elements.ModuleElements;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.PanelComponentElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.elements.PortDefinitionElements;
import com.cyderex.model.elements.PrimaryPanelElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.query.ParameterBindingInfo.SourceType;
import com.cyderex.model.query.ParameterBindingInfo.TargetType;
import com.cyderex.model.query.cache.Cache;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Queries on the interaction model: the flows entering and exiting elements, their parameter
 * bindings, the components of panels and their parameters, and the settings that elements
 * inherit from their ancestors.
 * <p>
 * A flow sits inside its source and names its target in {@code @to}. The flows <em>entering</em>
 * an element are those whose target is the element or lies inside it (a component of a panel,
 * a port of a module); the flows <em>exiting</em> it are those nested in it (in its events,
 * ports, components).
 * <p>
 * Component parameters are the {@code InputParameter} / {@code OutputParameter} children of the
 * component ({@code @name} and flags, {@code @sessionParameter} for one bound to a session
 * parameter), plus those that the bindings of its flows name without declaring them.
 */
public class IntModelExplorer {

	/**
	 * What the layout does with an event whose target the user may not access, read from
	 * {@code @inaccessibleEventPolicy} on the element or its closest ancestor that sets it.
	 */
	public enum InaccessibleEventPolicy {
		/** The event is not shown (the default). */
		HIDE("hide"),
		/** The event is shown disabled. */
		DISABLE("disable"),
		/** The event is shown; following it is refused by the runtime. */
		SHOW("show");

		private final String attributeValue;

		private InaccessibleEventPolicy(String attributeValue) {
			this.attributeValue = attributeValue;
		}

		/** The spelling in the model. */
		public String getAttributeValue() {
			return attributeValue;
		}

		/**
		 * The policy spelled so in the model.
		 * 
		 * @throws IllegalArgumentException if no policy is spelled so
		 */
		public static InaccessibleEventPolicy forAttributeValue(String value) {
			for (InaccessibleEventPolicy policy : values()) {
				if (policy.attributeValue.equals(value)) {
					return policy;
				}
			}
			throw new IllegalArgumentException("Unknown inaccessible event policy - " + value);
		}
	}

	static final String INPUT_PARAMETER = "InputParameter";
	static final String OUTPUT_PARAMETER = "OutputParameter";

	private static final QName TO = QName.get("to");
	private static final String USER_CTX_PARAM = "UserCtxParam";
	private static final String ROLE_CTX_PARAM = "RoleCtxParam";

	private final Explorer explorer;

	public IntModelExplorer(Explorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * The flows whose target is the element or lies inside it, of the given kinds (all kinds if
	 * none is given; {@link FlowType#NOT_DATA} stands for every kind but data flows).
	 */
	public Iterable<Element> getEnteringFlows(Element element, FlowType... types) {
		return filter(getAllEnteringFlows(element), types);
	}

	/**
	 * The flows leaving the element or the elements inside it (its events, ports, components),
	 * of the given kinds (as for {@link #getEnteringFlows}).
	 */
	public Iterable<Element> getExitingFlows(Element element, FlowType... types) {
		return filter(getAllExitingFlows(element), types);
	}

	/**
	 * The navigation flows leaving any element of the top panel.
	 */
	public Iterable<Element> getNavigationFlowsByTopPanel(Element topPanel) {
		Preconditions.checkArgument(PanelElements.isTop(topPanel), "Not a top panel - %s", topPanel);
		return explorer.getIndex().getPanelNavigationFlows(topPanel);
	}

	/**
	 * The elements that the chain component jumps to without a flow: the content page of the
	 * definition of a hybrid module.
	 */
	public Iterable<Element> getOutgoingTeleportTargets(Element chainComp) {
		ChainComponentElements.checkArgument(chainComp);
		if (ModuleElements.is(chainComp)) {
			Optional<Element> definition = explorer.getByIdOptional(chainComp, "definition");
			if (definition.isPresent() && HybridModuleDefinitionElements.is(definition.get())) {
				Optional<Element> contentPage = explorer.getByIdOptional(definition.get(), "contentPage");
				if (contentPage.isPresent()) {
					return ImmutableList.of(contentPage.get());
				}
			}
		}
		return ImmutableList.of();
	}

	/**
	 * Whether some outcome of the component has no flow of its own, so that it returns
	 * implicitly: an operation lacking its success or error flow, an action with an outcome
	 * event that follows no navigation flow, any other component (but an output port
	 * definition, which ends its definition) with neither exiting control flows nor teleport
	 * targets.
	 */
	public boolean hasExitingImplicitFlow(Element comp) {
		if (PortDefinitionElements.isOutput(comp)) {
			return false;
		}
		if (OperationElements.is(comp)) {
			return !hasFlow(getExitingFlows(comp, FlowType.SUCCESS))
					|| !hasFlow(getExitingFlows(comp, FlowType.ERROR));
		}
		if (ActionElements.is(comp)) {
			boolean outcomes = false;
			for (Object child : comp.elements()) {
				Element event = (Element) child;
				if (EventElements.is(event)) {
					outcomes = true;
					if (!EventElements.getFollowedFlow(event).isPresent()) {
						return true;
					}
				}
			}
			if (outcomes) {
				return false;
			}
		}
		return !hasFlow(getExitingFlows(comp, FlowType.NOT_DATA)) && !hasFlow(getOutgoingTeleportTargets(comp));
	}

	/**
	 * The parameter bindings of the flow, in model order.
	 */
	public Iterable<ParameterBindingInfo> getParameterBindingInfos(Element flow) {
		Preconditions.checkArgument(FlowElements.is(flow), "Not a flow - %s", flow);
		return explorer.getCache().get(flow, new Cache.Initializer1<Element, List<ParameterBindingInfo>>() {
			@Override
			public List<ParameterBindingInfo> init(Element flow) {
				ImmutableList.Builder<ParameterBindingInfo> infos = ImmutableList.builder();
				for (Object child : flow.elements("ParameterBinding")) {
					infos.add(createParameterBindingInfo(flow, (Element) child));
				}
				return infos.build();
			}
		});
	}

	/**
	 * The components placed in the panel or in its sub-panels, in model order.
	 */
	public Collection<Element> getPanelComponents(Element panel) {
		PanelElements.checkArgument(panel);
		return explorer.getCache().get(panel, new Cache.Initializer1<Element, List<Element>>() {
			@Override
			public List<Element> init(Element panel) {
				ImmutableList.Builder<Element> comps = ImmutableList.builder();
				for (Element e : descendants(panel)) {
					if (PanelComponentElements.is(e)) {
						comps.add(e);
					}
				}
				return comps.build();
			}
		});
	}

	/**
	 * The view components of the panel and of its sub-panels.
	 */
	public Iterable<Element> getViewComponents(Element panel) {
		ImmutableList.Builder<Element> viewComps = ImmutableList.builder();
		for (Element comp : getPanelComponents(panel)) {
			if (ViewComponentElements.is(comp)) {
				viewComps.add(comp);
			}
		}
		return viewComps.build();
	}

	/**
	 * The view components of the panel and of its sub-panels whose type is form based.
	 */
	public Iterable<Element> getFormBasedViewComponents(Element panel) {
		ImmutableList.Builder<Element> viewComps = ImmutableList.builder();
		for (Element comp : getViewComponents(panel)) {
			if (isFormBased(comp)) {
				viewComps.add(comp);
			}
		}
		return viewComps.build();
	}

	/**
	 * The panels nested in the panel (sub-pages, XOR sub-pages, nested toolbars).
	 */
	public Iterable<Element> getSubPanels(Element panel) {
		PanelElements.checkArgument(panel);
		ImmutableList.Builder<Element> subPanels = ImmutableList.builder();
		for (Element e : descendants(panel)) {
			if (e != panel && PanelElements.is(e)) {
				subPanels.add(e);
			}
		}
		return subPanels.build();
	}

	/**
	 * The form properties of a form-based view component: the ids of its fields. None for
	 * other components.
	 */
	public Iterable<String> getFormProperties(Element viewComp) {
		if (!isFormBased(viewComp)) {
			return ImmutableList.of();
		}
		ImmutableList.Builder<String> properties = ImmutableList.builder();
		for (Element e : descendants(viewComp)) {
			if ("Field".equals(e.getName()) && e.attributeValue("id") != null) {
				properties.add(e.attributeValue("id"));
			}
		}
		return properties.build();
	}

	/**
	 * Whether the element is a view component of a form-based type.
	 */
	public boolean isFormBased(Element comp) {
		return ViewComponentElements.is(comp) && explorer.viewComponentTypes().isFormBased(comp.getName());
	}

	/**
	 * The input parameters of the component: its {@code InputParameter} children, then one
	 * {@code InputParameter} (with only a {@code @name}) for each other parameter that the
	 * bindings of its entering flows set.
	 */
	public Iterable<Element> getInputParameters(Element comp) {
		return explorer.getCache().get(comp, new Cache.Initializer1<Element, List<Element>>() {
			@Override
			public List<Element> init(Element comp) {
				List<Element> params = Lists.newArrayList(elements(comp, INPUT_PARAMETER));
				Set<String> names = names(params);
				for (Element flow : getAllEnteringFlows(comp)) {
					for (ParameterBindingInfo info : getParameterBindingInfos(flow)) {
						if ((info.getTargetType() == TargetType.COMPONENT_INPUT
								|| info.getTargetType() == TargetType.SESSION_PARAMETER)
								&& names.add(info.getTargetParam())) {
							params.add(createParameter(INPUT_PARAMETER, info.getTargetParam()));
						}
					}
				}
				return ImmutableList.copyOf(params);
			}
		});
	}

	/**
	 * The output parameters of the component: its {@code OutputParameter} children, then one
	 * {@code OutputParameter} (with only a {@code @name}) for each other parameter of the
	 * component that the bindings of its exiting flows read.
	 */
	public Iterable<Element> getOutputParameters(Element comp) {
		return explorer.getCache().get(comp, new Cache.Initializer1<Element, List<Element>>() {
			@Override
			public List<Element> init(Element comp) {
				List<Element> params = Lists.newArrayList(elements(comp, OUTPUT_PARAMETER));
				Set<String> names = names(params);
				String compId = comp.attributeValue("id");
				for (Element flow : getAllExitingFlows(comp)) {
					for (ParameterBindingInfo info : getParameterBindingInfos(flow)) {
						if (info.getSourceType() == SourceType.COMPONENT_OUTPUT
								&& compId != null && compId.equals(info.getSourceComponentId())
								&& names.add(info.getSourceParam())) {
							params.add(createParameter(OUTPUT_PARAMETER, info.getSourceParam()));
						}
					}
				}
				return ImmutableList.copyOf(params);
			}
		});
	}

	/**
	 * Whether the element can have input parameters: panel components and chain components,
	 * events excepted.
	 */
	public boolean supportsInputParameters(Element comp) {
		return (PanelComponentElements.is(comp) || ChainComponentElements.is(comp)) && !EventElements.is(comp);
	}

	/**
	 * The components of the panel that have an input parameter of that name.
	 */
	public Collection<Element> getInputParameterPanelComponents(Element panel, String inputParamName) {
		Preconditions.checkNotNull(inputParamName);
		ImmutableList.Builder<Element> comps = ImmutableList.builder();
		for (Element comp : getPanelComponents(panel)) {
			for (Element param : getInputParameters(comp)) {
				if (inputParamName.equals(param.attributeValue("name"))) {
					comps.add(comp);
					break;
				}
			}
		}
		return comps.build();
	}

	/**
	 * The session parameter that an input of the component is also bound to: the
	 * {@code @sessionParameter} of the input, or the session parameter set under that name by
	 * a binding of an entering flow.
	 * 
	 * @param inputId the input name, possibly prefixed by {@code <component id>:}
	 */
	public Optional<String> getInputTargetSessionParameter(Element comp, String inputId) {
		String name = inputId;
		String prefix = comp.attributeValue("id") + ":";
		if (name.startsWith(prefix)) {
			name = name.substring(prefix.length());
		}
		Optional<String> declared = getDeclaredSessionParameter(comp, INPUT_PARAMETER, name);
		if (declared.isPresent()) {
			return declared;
		}
		for (Element flow : getAllEnteringFlows(comp)) {
			for (ParameterBindingInfo info : getParameterBindingInfos(flow)) {
				if (info.getTargetType() == TargetType.SESSION_PARAMETER && name.equals(info.getTargetParam())) {
					return Optional.fromNullable(info.getTargetSessionParam());
				}
			}
		}
		return Optional.absent();
	}

	/**
	 * The session parameter that feeds an output parameter of the component: its
	 * {@code @sessionParameter}.
	 */
	public Optional<String> getOutputSourceSessionParameter(Element comp, String outputParamName) {
		return getDeclaredSessionParameter(comp, OUTPUT_PARAMETER, outputParamName);
	}

	/**
	 * The session parameters that the component writes itself: the user and role of a login
	 * or logout operation, the session parameters set on a set-context operation.
	 */
	public Iterable<String> getAffectedSessionParameters(Element chainComp) {
		String type = chainComp.getName();
		if ("LoginOperation".equals(type) || "LogoutOperation".equals(type)) {
			return ImmutableList.of(USER_CTX_PARAM, ROLE_CTX_PARAM);
		}
		if ("SetContextOperation".equals(type)) {
			Set<String> params = Sets.newLinkedHashSet();
			for (Element flow : getAllEnteringFlows(chainComp)) {
				for (ParameterBindingInfo info : getParameterBindingInfos(flow)) {
					if (info.getTargetType() == TargetType.SESSION_PARAMETER) {
						params.add(info.getTargetSessionParam());
					}
				}
			}
			return ImmutableList.copyOf(params);
		}
		return ImmutableList.of();
	}

	/**
	 * The master panels shown with the primary panel holding the element: the top master panels
	 * of its closest enclosing container that has some. None for a panel that ignores them, and
	 * for elements outside primary panels.
	 */
	public Collection<Element> getEffectiveMasterPanels(Element element) {
		Optional<Element> topPanel = MElements.getClosestTopPanel(element);
		if (!topPanel.isPresent() || !PrimaryPanelElements.is(topPanel.get())) {
			return ImmutableList.of();
		}
		return explorer.getCache().get(topPanel.get(), new Cache.Initializer1<Element, List<Element>>() {
			@Override
			public List<Element> init(Element panel) {
				if ("true".equals(panel.attributeValue("ignoreMasterContainer"))
						|| "true".equals(panel.attributeValue("ignoreToolbars"))) {
					return ImmutableList.of();
				}
				for (Element container = panel.getParent(); container != null; container = container.getParent()) {
					ImmutableList.Builder<Element> masters = ImmutableList.builder();
					for (Object child : container.elements()) {
						if (MasterPanelElements.is((Element) child)) {
							masters.add((Element) child);
						}
					}
					List<Element> found = masters.build();
					if (!found.isEmpty()) {
						return found;
					}
				}
				return ImmutableList.of();
			}
		});
	}

	/**
	 * The closest self or ancestor that sets {@code @secure}, if it sets it to {@code true}.
	 */
	public Optional<Element> getEffectiveSecureElement(Element element) {
		return getEffectiveFlagged(element, "secure");
	}

	/**
	 * The closest self or ancestor that sets {@code @localized}, if it sets it to {@code true}.
	 */
	public Optional<Element> getEffectiveLocalizedElement(Element element) {
		return getEffectiveFlagged(element, "localized");
	}

	/**
	 * The closest self or ancestor that sets {@code @protected}, if it sets it to {@code true}.
	 */
	public Optional<Element> getEffectiveProtectedElement(Element element) {
		return getEffectiveFlagged(element, "protected");
	}

	/**
	 * The policy set on the element or its closest ancestor that sets one;
	 * {@link InaccessibleEventPolicy#HIDE} if none does.
	 */
	public InaccessibleEventPolicy getInaccessibleEventPolicy(Element element) {
		for (Element e = element; e != null; e = e.getParent()) {
			String value = e.attributeValue("inaccessibleEventPolicy");
			if (!Strings.isNullOrEmpty(value)) {
				return InaccessibleEventPolicy.forAttributeValue(value);
			}
		}
		return InaccessibleEventPolicy.HIDE;
	}

	/**
	 * Whether the element is of a kind that can be entered directly (a landmark).
	 */
	public boolean supportsEntrance(Element element) {
		return MElements.isPossibleEntrance(element);
	}

	/**
	 * Whether the element is a landmark: {@code @landmark="true"}, or listed in the
	 * {@code @landmarks} of an ancestor.
	 */
	public boolean isEntrance(Element element) {
		if ("true".equals(element.attributeValue("landmark"))) {
			return true;
		}
		String id = element.attributeValue("id");
		for (Element ancestor = element.getParent(); id != null && ancestor != null; ancestor = ancestor.getParent()) {
			for (String landmark : Elements2.attributeTokens(ancestor, "landmarks")) {
				if (id.equals(landmark)) {
					return true;
				}
			}
		}
		return false;
	}

	public Collection<Element> getAllActions() {
		return explorer.getIndex().getAllActions();
	}

	public Collection<Element> getAllFloatingEvents() {
		return explorer.getIndex().getAllFloatingEvents();
	}

	public Collection<Element> getAllOperations() {
		return explorer.getIndex().getAllOperations();
	}

	public Collection<Element> getAllModules() {
		return explorer.getIndex().getAllModules();
	}

	public Collection<Element> getAllPortDefinitions() {
		return explorer.getIndex().getAllPortDefinitions();
	}

	public Collection<Element> getAllTopPrimaryPanels() {
		return explorer.getIndex().getAllTopPrimaryPanels();
	}

	private List<Element> getAllEnteringFlows(Element element) {
		return explorer.getCache().get(element, new Cache.Initializer1<Element, List<Element>>() {
			@Override
			public List<Element> init(Element element) {
				Set<Element> flows = Sets.newLinkedHashSet();
				for (Element e : descendants(element)) {
					String id = e.attributeValue("id");
					if (!Strings.isNullOrEmpty(id) && !FlowElements.is(e)) {
						for (Element flow : explorer.getIndex().getByIdRef(id, TO)) {
							if (FlowElements.is(flow)) {
								flows.add(flow);
							}
						}
					}
				}
				return ImmutableList.copyOf(flows);
			}
		});
	}

	private List<Element> getAllExitingFlows(Element element) {
		return explorer.getCache().get(element, new Cache.Initializer1<Element, List<Element>>() {
			@Override
			public List<Element> init(Element element) {
				ImmutableList.Builder<Element> flows = ImmutableList.builder();
				for (Element e : descendants(element)) {
					if (FlowElements.is(e)) {
						flows.add(e);
					}
				}
				return flows.build();
			}
		});
	}

	private ParameterBindingInfo createParameterBindingInfo(Element flow, Element binding) {
		String flowId = flow.attributeValue("id");
		String flowTargetId = flow.attributeValue("to");
		Preconditions.checkArgument(flowId != null && flowTargetId != null, "Flow without id or target - %s", flow);
		Element flowSource = MElements.getClosestFloating(FlowElements.getSource(flow));
		String sourceCompId = flowSource != null ? flowSource.attributeValue("id") : null;

		SourceType sourceType;
		String sourceValue = null;
		String sourceComponentId = null;
		String sourceParam = null;
		String sourceSessionParam = null;
		String sourceBindingId = null;
		String source = Strings.emptyToNull(binding.attributeValue("source"));
		Element sourceElement = source != null ? explorer.getByIdOptional(source).orNull() : null;
		if (source == null) {
			sourceType = SourceType.CONSTANT;
			sourceValue = binding.attributeValue("value");
		} else if (isNamed(sourceElement, "ContextParameter")) {
			sourceType = SourceType.SESSION_PARAMETER;
			sourceComponentId = sourceCompId;
			sourceSessionParam = source;
		} else if (isNamed(sourceElement, "ParameterBinding")) {
			sourceType = SourceType.PARAMETER_BINDING;
			sourceComponentId = sourceCompId;
			sourceBindingId = source;
		} else {
			sourceType = SourceType.COMPONENT_OUTPUT;
			String[] compAndParam = splitComponent(source);
			sourceComponentId = compAndParam[0] != null ? compAndParam[0] : sourceCompId;
			sourceParam = compAndParam[1];
		}

		TargetType targetType;
		String targetParam;
		String targetSessionParam = null;
		boolean append = false;
		String target = Strings.emptyToNull(binding.attributeValue("target"));
		Element targetElement = target != null ? explorer.getByIdOptional(target).orNull() : null;
		if (target == null) {
			targetType = TargetType.PASSED;
			targetParam = binding.attributeValue("id", source);
		} else if (isNamed(targetElement, "ContextParameter")) {
			targetType = TargetType.SESSION_PARAMETER;
			targetParam = target;
			targetSessionParam = target;
			append = "true".equals(binding.attributeValue("append"));
		} else if (isNamed(targetElement, "Variable")) {
			targetType = TargetType.VARIABLE;
			targetParam = target;
		} else {
			targetType = TargetType.COMPONENT_INPUT;
			targetParam = splitComponent(target)[1];
		}

		return new ParameterBindingInfo(flowId, flowTargetId, sourceType, sourceValue, sourceComponentId,
				sourceParam, sourceSessionParam, sourceBindingId, targetType, targetParam, targetSessionParam, append);
	}

	/**
	 * Splits {@code componentId.parameter} into the component id (null when the part before the
	 * first dot is not the id of a model element outside the domain model) and the parameter.
	 */
	private String[] splitComponent(String value) {
		int dot = value.indexOf('.');
		if (dot > 0 && dot < value.length() - 1) {
			Element comp = explorer.getByIdOptional(value.substring(0, dot)).orNull();
			if (comp != null && !DomainElements.is(comp)) {
				return new String[] { value.substring(0, dot), value.substring(dot + 1) };
			}
		}
		return new String[] { null, value };
	}

	private Optional<String> getDeclaredSessionParameter(Element comp, String paramElementName, String name) {
		for (Object child : comp.elements(paramElementName)) {
			Element param = (Element) child;
			if (name.equals(param.attributeValue("name"))) {
				return Optional.fromNullable(Strings.emptyToNull(param.attributeValue("sessionParameter")));
			}
		}
		return Optional.absent();
	}

	private static Optional<Element> getEffectiveFlagged(Element element, String attributeName) {
		for (Element e = element; e != null; e = e.getParent()) {
			String value = e.attributeValue(attributeName);
			if (!Strings.isNullOrEmpty(value)) {
				return "true".equals(value) ? Optional.of(e) : Optional.<Element>absent();
			}
		}
		return Optional.absent();
	}

	private static Element createParameter(String elementName, String name) {
		Element param = DocumentFactory.getInstance().createElement(elementName);
		param.addAttribute("name", name);
		return param;
	}

	private static Set<String> names(Iterable<Element> params) {
		Set<String> names = Sets.newHashSet();
		for (Element param : params) {
			names.add(param.attributeValue("name"));
		}
		return names;
	}

	private static boolean isNamed(@Nullable Element e, String name) {
		return e != null && name.equals(e.getName());
	}

	private static boolean hasFlow(Iterable<Element> flows) {
		return flows.iterator().hasNext();
	}

	/**
	 * The flows among the given ones of the given kinds.
	 */
	private static Iterable<Element> filter(List<Element> flows, FlowType... types) {
		if (types == null || types.length == 0) {
			return flows;
		}
		Set<FlowType> kinds = EnumSet.noneOf(FlowType.class);
		for (FlowType type : types) {
			if (type == FlowType.NOT_DATA) {
				kinds.addAll(EnumSet.complementOf(EnumSet.of(FlowType.DATA, FlowType.NOT_DATA)));
			} else {
				kinds.add(type);
			}
		}
		ImmutableList.Builder<Element> filtered = ImmutableList.builder();
		for (Element flow : flows) {
			if (kinds.contains(FlowElements.getType(flow))) {
				filtered.add(flow);
			}
		}
		return filtered.build();
	}

	/**
	 * The element and the elements nested in it, in document order; the content of flows is
	 * not visited.
	 */
	static List<Element> descendants(Element element) {
		ImmutableList.Builder<Element> all = ImmutableList.builder();
		addDescendants(element, all);
		return all.build();
	}

	private static void addDescendants(Element element, ImmutableList.Builder<Element> all) {
		all.add(element);
		if (!FlowElements.is(element)) {
			for (Object child : element.elements()) {
				addDescendants((Element) child, all);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Element> elements(Element element, String name) {
		return element.elements(name);
	}
}
