package com.cyderex.generator.logic;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.ParameterBindingInfo;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Class representing a webapp datum: a part of application "state" which can be
 * saved to a specific storage and involved in scopes. This class defines,
 * compounds , utilities to analyze scopes
 */
/*default*/ class WebappDatum extends Datum {
  
  
  /**
   * Not read anywhere in this class.
   */
  private static final boolean USE_DEFAULT_INPUT_PARAM_INFO = true;
  
  /// fields...
  private final String internalMeaningMesage;
  private final boolean clearOnIncomingFlowClick;
  private final boolean clearOnNewInputValues;
  private final boolean selfUpdated;
  private final boolean intraPanelSatiating;
  private final String formPreserveGroup;
  
  /// constructors...
  protected WebappDatum(Storage storage, String id, String internalMeaningMesage) {
    this(storage, id, internalMeaningMesage, false);
  }

  protected WebappDatum(Storage storage, String id, String internalMeaningMesage, boolean intraPanelSatiating) {
    super(storage, id);
    this.internalMeaningMesage = internalMeaningMesage;
    this.clearOnIncomingFlowClick = false;
    this.clearOnNewInputValues = false;
    this.selfUpdated = false;
    this.formPreserveGroup = null;
    this.intraPanelSatiating = intraPanelSatiating;
  }
  
  /**
   * Each flag is true only when its attribute is exactly "true"; a missing attribute or any other
   * spelling gives false. An empty formPreserveGroup is stored as null. A null element gives the
   * same defaults as the other constructors.
   */
  protected WebappDatum(Storage storage, String id, String internalMeaningMesage, Element unitInputParamEl) {
    super(storage, id);
    this.internalMeaningMesage = internalMeaningMesage;
    if (unitInputParamEl != null) {
      this.clearOnIncomingFlowClick = "true".equals(unitInputParamEl.attributeValue("clearOnIncomingLinkClick"));
      this.clearOnNewInputValues = "true".equals(unitInputParamEl.attributeValue("clearOnNewInputValues"));
      this.selfUpdated = "true".equals(unitInputParamEl.attributeValue("selfUpdated"));
      this.formPreserveGroup = StringUtils.defaultIfEmpty(unitInputParamEl.attributeValue("formPreserveGroup"), null);
    } else {
      this.clearOnIncomingFlowClick = false;
      this.clearOnNewInputValues = false;
      this.selfUpdated = false;
      this.formPreserveGroup = null;
    }
    this.intraPanelSatiating = false;
  }

  /**
   * Return true if this datum is internally managed by the webapp
   * 
   */
  public boolean isInternal() {
    // A datum counts as internal exactly when it was built with a meaning message, so factories
    // for external inputs pass null.
    if (this.internalMeaningMesage != null) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Return an optional comment describing the internal meaning of this datum
   * 
   */
  public String getMeaningMessage() {
    // External data have no message of their own, so a fixed label is returned for them.
    return MoreObjects.firstNonNull(this.internalMeaningMesage, "An external parameter");
  }

  public boolean isClearOnIncomingFlowClick() {
    return clearOnIncomingFlowClick;
  }

  public boolean isClearOnNewInputValues() {
    return clearOnNewInputValues;
  }

  public boolean isSelfUpdated() {
    return selfUpdated;
  }

  public boolean isIntraPanelSatiating() {
    return intraPanelSatiating;
  }

  public String getFormPreserveGroup() {
    return formPreserveGroup;
  }

  
  /**
   * Return each binding as a pair [source-datum,target-datum] according to the specified types
   */
  static List<FlowBoundDataCouple> ofFlowBindings(final Element flow, final Source sourceType,
      final Target targetType, final ModelProvider mp) {
    // A null type becomes a null set, which means "no filter" in the set overload.
    return ofFlowBindings(flow, asNullableEnumSet(sourceType), asNullableEnumSet(targetType), mp);
  }

  /**
   * Return each binding as a pair [source-datum,target-datum] according to the specified types
   */
  static List<FlowBoundDataCouple> ofFlowBindings(final Element flow, final Set<Source> sourceTypes,
      final Set<Target> targetTypes, final ModelProvider mp) {
    final Explorer xp = mp.getExplorer();
    final List<FlowBoundDataCouple> dataCouples = Lists.newArrayList();
    // The source is looked up again for each target, and a pair is kept only when both sides
    // exist. Bindings whose source yields no datum therefore produce no pairs.
    for (final ParameterBindingInfo bindingInfo : xp.intModel().getParameterBindingInfos(flow)) {
      for (final WebappDatum target : ofParameterBindingTarget(bindingInfo, null, targetTypes, mp)) {
        final WebappDatum source = ofParameterBindingSource(bindingInfo, sourceTypes, mp);
        if (target != null && source != null) {
          dataCouples.add(new FlowBoundDataCouple(source, target));
        }
      }
    }
    return dataCouples;
  }  
  
  /**
   * Return each flow source according to specified type
   */
  static List<WebappDatum> ofFlowSources(final Element flow, final Source type,
      final ModelProvider mp) {
    return ofFlowSources(flow, asNullableEnumSet(type), mp);
  }
  
  /**
   * Return each flow source according to specified type
   */
  static List<WebappDatum> ofFlowSources(final Element flow, final Set<Source> types,
      final ModelProvider mp) {
    final Explorer xp = mp.getExplorer();
    final List<WebappDatum> data = Lists.newArrayList();
    for (final ParameterBindingInfo bindingInfo : xp.intModel().getParameterBindingInfos(flow)) {
      final WebappDatum d = ofParameterBindingSource(bindingInfo, types, mp);
      if (d != null) {
        data.add(d);
      }
    }
    return data;
  }
  
  /**
   * Return each target datum bound by the specified flow whose type matches the specified one
   */
  static List<WebappDatum> ofFlowTargets(final Element flow, final Target type,
      final ModelProvider mp) {
    return ofFlowTargets(flow, null, asNullableEnumSet(type), mp);
  }

  /**
   * Return each target datum bound by the specified flow whose type matches the specified one
   */
  static List<WebappDatum> ofFlowTargets(final Element flow, final Set<Target> types,
      final ModelProvider mp) {
    return ofFlowTargets(flow, null, types, mp);
  }

  /**
   * Return each target datum bound by the specified flow whose type matches the specified ones
   */
  static List<WebappDatum> ofFlowTargets(final Element flow, final BindingDestinationType destinationType, 
      final Target type, final ModelProvider mp) {
    return ofFlowTargets(flow, destinationType, asNullableEnumSet(type), mp);
  }
  
  /**
   * Return each target datum bound by the specified flow whose type matches the specified ones
   */
  static List<WebappDatum> ofFlowTargets(final Element flow, final BindingDestinationType destinationType, 
      final Set<Target> types, final ModelProvider mp) {
    final Explorer xp = mp.getExplorer();
    final List<WebappDatum> data = Lists.newArrayList();
    for (final ParameterBindingInfo bindingInfo : xp.intModel().getParameterBindingInfos(flow)) {
      for (final WebappDatum d : ofParameterBindingTarget(bindingInfo, destinationType, types, mp)) {
        if (d != null) {
          data.add(d);
        }
      }
    }
    return data;
  }
  
  /**
   * Return each target datum bound by the specified flow whose type matches the specified one
   */
  static List<FlowBoundDatum> ofFlowTargetsWithInfo(final Element flow, final Source sourceType, final Target targetType, 
      final ModelProvider mp) {
    return ofFlowTargetsWithInfo(flow, null, asNullableEnumSet(sourceType), asNullableEnumSet(targetType), mp);
  }
  
  /**
   * Return each target datum bound by the specified flow whose type matches the specified one
   */
  static List<FlowBoundDatum> ofFlowTargetsWithInfo(final Element flow, final Set<Source> sourceTypes, final Set<Target> targetTypes, 
      final ModelProvider mp) {
    return ofFlowTargetsWithInfo(flow, null, sourceTypes, targetTypes, mp);
  }

  /**
   * Return each target datum bound by the specified flow whose type matches the specified one
   */
  static List<FlowBoundDatum> ofFlowTargetsWithInfo(final Element flow, final BindingDestinationType destinationType, 
      final Source sourceType, final Target targetType, 
      final ModelProvider mp) {
    return ofFlowTargetsWithInfo(flow, destinationType, asNullableEnumSet(sourceType), asNullableEnumSet(targetType), mp);
  }
  
  /**
   * Return each target datum bound by the specified flow whose type matches the specified one
   */
  static List<FlowBoundDatum> ofFlowTargetsWithInfo(final Element flow, final BindingDestinationType destinationType, 
      final Set<Source> sourceTypes, final Set<Target> targetTypes, 
      final ModelProvider mp) {
    final Explorer xp = mp.getExplorer();
    final List<FlowBoundDatum> boundInfos = Lists.newArrayList();
    for (final ParameterBindingInfo bindingInfo : xp.intModel().getParameterBindingInfos(flow)) {
      // Maps the binding's source type onto Source by constant name. This relies on the two enums
      // sharing names; an unmatched name makes valueOf throw IllegalArgumentException. A null set
      // skips this filter.
      if (sourceTypes != null && !sourceTypes.contains(Source.valueOf(bindingInfo.getSourceType().name()))) {
        continue;
      }
      // The source datum itself is not resolved here; only the binding info is kept alongside each
      // target.
      final List<WebappDatum> targets = ofParameterBindingTarget(bindingInfo, destinationType, targetTypes, mp);
      for (final WebappDatum output : targets) {
        if (output != null) {
          boundInfos.add(new FlowBoundDatum(bindingInfo, output));    
        }
      }
    }
    return boundInfos;
  }

  
  /**
   * Return the source datum of specified parameter binding
   */
  static WebappDatum ofParameterBindingSource(final ParameterBindingInfo bindingInfo, final Source type, 
      final ModelProvider mp) {
    return ofParameterBindingSource(bindingInfo, asNullableEnumSet(type), mp);
  }
  
  /**
   * Return the source datum of specified parameter binding according to specified types
   */
  static WebappDatum ofParameterBindingSource(final ParameterBindingInfo bindingInfo, 
      final Set<Source> types, 
      final ModelProvider mp) {
    final boolean match;
    // A null set accepts every source type.
    if (types != null) {
      switch (bindingInfo.getSourceType()) {
      case CONSTANT:
        match = types.contains(Source.CONSTANT);
        break;
      case COMPONENT_OUTPUT:
        match = types.contains(Source.COMPONENT_OUTPUT);
        break;
      case SESSION_PARAMETER:
        match = types.contains(Source.SESSION_PARAMETER);
        break;  
      case PARAMETER_BINDING:
        match = types.contains(Source.PARAMETER_BINDING);
        break;        
      default:
        assert false: "Unknonwn parameter binding source type";
        match = false;
        break;
      }  
    } else {
      match = true;
    }
    // Only session-parameter and parameter-binding sources yield a datum. Constant and
    // component-output sources return null even when their type matches.
    if (match) {
      if (ParameterBindingInfo.SourceType.SESSION_PARAMETER.equals(bindingInfo.getSourceType())) {
        return ofSessionParameter(bindingInfo.getSourceSessionParam());
      }
      else if (ParameterBindingInfo.SourceType.PARAMETER_BINDING.equals(bindingInfo.getSourceType())) {
        final String sourceBinding = bindingInfo.getSourceBindingId();
        // The source binding id itself names a local-context datum.
        return new WebappDatum(WebappStorage.LOCAL_CONTEXT, sourceBinding, null);
      }
    }
    return null;
  }

  
  /**
   * TARGET means the datum lives on the flow's own target component. SOURCE means it was
   * redirected to another component in the same top panel.
   */
  enum BindingDestinationType {
    TARGET, SOURCE
  }
  
  
  /**
   * Return the target datum of specified parameter binding and if it matches
   * the specified either target type
   */
  static List<WebappDatum> ofParameterBindingTarget(final ParameterBindingInfo bindingInfo,
      final BindingDestinationType destinationType, 
      final Target type, final ModelProvider mp) {
    return ofParameterBindingTarget(bindingInfo, destinationType, asNullableEnumSet(type), mp);
  }
  
  /**
   * Return the target datum of specified parameter binding according to the specified target type
   */
  static List<WebappDatum> ofParameterBindingTarget(final ParameterBindingInfo bindingInfo, 
      final BindingDestinationType destinationType,
      final Set<Target> types,
      final ModelProvider mp) {
    final Explorer xp = mp.getExplorer();
    // type matching
    final boolean matchLocalContext;
    final boolean matchSessionContext;
    // A null set matches both the local and the session context.
    if (types != null) {
      switch (bindingInfo.getTargetType()) {
      case COMPONENT_INPUT:
        matchLocalContext = types.contains(Target.COMPONENT_INPUT);
        matchSessionContext = false;
        break;
      // A session-parameter target can match in two ways: as a session datum, and as a local input
      // on the target component. Filtering on COMPONENT_INPUT alone still picks up its local side.
      case SESSION_PARAMETER:
        matchLocalContext = types.contains(Target.COMPONENT_INPUT);
        matchSessionContext = types.contains(Target.SESSION_PARAMETER);
        break;
      case VARIABLE:
        matchLocalContext = types.contains(Target.VARIABLE);
        matchSessionContext = false;
        break;
      case PASSED:
        matchLocalContext = types.contains(Target.PASSED);
        matchSessionContext = false;
        break;        
      default:
        assert false: "Unknonwn parameter binding target type";
        matchLocalContext = false;
        matchSessionContext = false;
        break;
      }
    } else {
      matchLocalContext = true;
      matchSessionContext = true;
    }
    if (matchLocalContext || matchSessionContext) {
      // try also non element targets
      final String targetParam = bindingInfo.getTargetParam();
      // A binding without a target parameter yields nothing, whatever its type.
      if (targetParam != null) {
        if (ParameterBindingInfo.TargetType.COMPONENT_INPUT.equals(bindingInfo.getTargetType())
            || ParameterBindingInfo.TargetType.SESSION_PARAMETER.equals(bindingInfo.getTargetType())) {
          // determine target element 
          final List<WebappDatum> data = Lists.newArrayList();
          
          // Listed before the local datum, so a match in both contexts gives [session, local].
          if (matchSessionContext) {
            if (ParameterBindingInfo.TargetType.SESSION_PARAMETER.equals(bindingInfo.getTargetType())) {
              data.add(ofSessionParameter(bindingInfo.getTargetSessionParam()));
            }
          }
          
          if (matchLocalContext) {
            final Element target = xp.getById(bindingInfo.getFlowTargetId());
            final Element targetPanel = MElements.getClosestTopPanel(target).orNull();
            final Element flow = xp.getById(bindingInfo.getFlowId());
            final Element source = FlowElements.getSourceFloating(flow);
            final Element sourcePanel = MElements.getClosestTopPanel(source).orNull();

            final Element actualTargetComp;
            // The panels are compared by reference. If either endpoint has no top panel, or the
            // panels differ, no redirection happens and the flow target is used.
            if (sourcePanel == null || targetPanel == null || sourcePanel != targetPanel) {
              // only input parameters of components of the same top level
              // panel are accessible
              actualTargetComp = target; 
            } else {
              // Without unique input parameters, the binding is redirected to the flow source when
              // the target declares no input with this name.
              if (!mp.getRuntimeHelper().useUniqueInputParameters()) {
                // It there's an input parameter on the target component with the specified 
                // name, target element, otherwise target source
                boolean inputAcceptedByTarget = false;
                for (final Element inputEl : xp.intModel().getInputParameters(target)) {
                  if (targetParam.equals(inputEl.attributeValue("name"))) {
                    inputAcceptedByTarget = true;
                    break;
                  }
                }
                actualTargetComp = inputAcceptedByTarget ? target : source;  
              } else {
                // Using unique input parameters. 
                // Find the component with the input parameter with the same name as the binding target
                final Collection<Element> targetComps = xp.intModel().getInputParameterPanelComponents(sourcePanel, targetParam);
                if (targetComps.size() > 1) {
                  throw new AnalyzeException("Found more than one target component for input parameter " + targetParam);
                } else if (!targetComps.isEmpty()) {
                  actualTargetComp = Iterables.getOnlyElement(targetComps);
                } else {
                  actualTargetComp = target;
                }
              }
            }
            
            final BindingDestinationType actualDestinationType;
            // Identity comparison: any component other than the flow target, including a third
            // panel component found by name, counts as SOURCE.
            if (actualTargetComp == target) { 
              actualDestinationType = BindingDestinationType.TARGET;
            } else {
              actualDestinationType = BindingDestinationType.SOURCE;
            }
            
            // A null destination type keeps both kinds.
            if (destinationType == null || destinationType == actualDestinationType) {
              // create the datum
              Element foundInputParamEl = null;
              for (final Element inputParamEl : xp.intModel().getInputParameters(actualTargetComp)) {
                if (targetParam.equals(inputParamEl.attributeValue("name"))) {
                  foundInputParamEl = inputParamEl;
                  break;
                }
              }
              // When the chosen component declares no such input, a bare element holding only the
              // name is built. The datum then gets default flags, and form-preserved storage is
              // never chosen.
              if (foundInputParamEl == null) {
                foundInputParamEl = DocumentFactory.getInstance().createElement("InputParameter");
                foundInputParamEl.addAttribute("name", targetParam);
              }
              data.add(ofInputParameter(actualTargetComp, foundInputParamEl, mp));
            }
          }
          return data;
        }
        else {
          // Variable and passed targets are plain local-context data named by the target
          // parameter.
          return ImmutableList.of(new WebappDatum(WebappStorage.LOCAL_CONTEXT, targetParam, null));
        }
      }
    }
    // An immutable empty list, so callers can iterate without a null check.
    return ImmutableList.of();
  }
  
  /// utilities...
  
  /**
   * Return the input datum of specified element
   */
  static List<WebappDatum> ofInputParameters(final Element element, final ModelProvider mp) {
    final Explorer xp = mp.getExplorer();
    // Elements that cannot take input parameters give an empty, immutable list.
    if (!xp.intModel().supportsInputParameters(element)) {
      return ImmutableList.of();
    }
    final List<WebappDatum> data = Lists.newArrayList();
    for (final Element inputParamEl : xp.intModel().getInputParameters(element)) {
      final WebappDatum d = ofInputParameter(element, inputParamEl, mp);
      if (d != null) {
        data.add(d);
      }
    }
    return data;
  }
  
  /**
   * Return the input datum with specified name relative to the specified element
   */
  static WebappDatum ofInputParameter(final Element element, final Element inputParam, final ModelProvider mp) {
    final Explorer xp = mp.getExplorer();
    String id = inputParam.attributeValue("name");
    
    // Without unique input parameters the id is qualified by the owning element. For example,
    // element "c1" with input "key" gives "c1:key"; in unique mode it stays "key". The session
    // lookup below uses this same id.
    if (!mp.getRuntimeHelper().useUniqueInputParameters()) {
      id = element.attributeValue("id") + ":" + id;
    }

    final Storage storage;
    
    // Checked in priority order: a session copy wins over a form copy, which wins over plain local
    // context.
    if (xp.intModel().getInputTargetSessionParameter(element, id).isPresent()) {
      // the input is also the target of a session parameter
      storage = WebappStorage.LOCAL_CONTEXT_COPY_OF_SESSION;
    } else if ("true".equals(inputParam.attributeValue("preservedByForm")) ) {
      storage = WebappStorage.LOCAL_CONTEXT_COPY_OF_FORM;
    } else {
      storage = WebappStorage.LOCAL_CONTEXT;
    }
    
    return new WebappDatum(storage, id, null, inputParam);
  }
  
  /**
   * Return the form property with specified name
   */
  static WebappDatum ofFormProperty(final String name, final ModelProvider mp) {
    return new WebappDatum(WebappStorage.FORM, name, null);
  }
  
  /**
   * Return the datum set by specified variable
   */
  static WebappDatum ofVariableSetting(final Element variable) {
    final String id = variable.attributeValue("id");
    return new WebappDatum(WebappStorage.LOCAL_CONTEXT, id, null);
  }
  
  /**
   * Return the computed value of specified variable
   */
  static WebappDatum ofVariableComputedValue(final Element variable) {
    final String id = variable.attributeValue("id");
    // The prefix keeps the computed value apart from the variable's own datum. For example, id
    // "v1" gives "_value_v1".
    return new WebappDatum(WebappStorage.LOCAL_CONTEXT, "_value_" + id, "Computed value of " + id);
  }
  
  /**
   * Return the result of specified activation expression element
   */
  static WebappDatum ofActivationExpressionValue(final Element activation) {
    final String id = activation.attributeValue("id");
    final String meaningMsg = "Result of activation expression " + id;
    // Variables get a "var(...)" wrapper so their result does not share an id with the plain
    // variable datum of the same element id.
    if ("Variable".equals(activation.getName())) {
      return new WebappDatum(WebappStorage.LOCAL_CONTEXT, "var(" + id + ")", meaningMsg);    
    } else {
      return new WebappDatum(WebappStorage.LOCAL_CONTEXT, id, meaningMsg);
    }
  }
  
  /**
   * Return the webapp datum representing result bean of specified if component
   */
  static WebappDatum ofResultBean(final Element ifComp) {
    final String id = ifComp.attributeValue("id");
    return new WebappDatum(WebappStorage.LOCAL_CONTEXT, "_" + id, "Result bean of " + id);
  }
  
  /**
   * Return the webapp datum representing validation errors of specified view component
   */
  static WebappDatum ofValidationErrors(final Element viewComp) {
    final String id = viewComp.attributeValue("id");
    // Request-scoped. For example, view component "vc1" gives "_vc1.errors".
    return new WebappDatum(WebappStorage.REQUEST, "_" + id + ".errors", "Validation errors of " + id);
  }
  
  /**
   * Return the webapp datum related to given session parameter
   */
  static WebappDatum ofSessionParameter(final String sessionParam) {
    return new WebappDatum(WebappStorage.SESSION_CONTEXT, sessionParam, null);
  }
  
  /**
   * Return the webapp datum for specified XorPage
   */
  static WebappDatum ofXorPage(final Element xorPage) {
    return new WebappDatum(WebappStorage.LOCAL_CONTEXT, xorPage.attributeValue("id"), null);
  }
  
  /**
   * Return the webapp datum for the module context
   */
  static WebappDatum ofModuleContext() {
    return new WebappDatum(WebappStorage.LOCAL_CONTEXT, "mc", null);
  }

  /**
   * Return the datum for the panel refresh data 
   */
  static WebappDatum ofPanelRefresh() {
    // Special storage, and satiated within a panel.
    return new WebappDatum(WebappStorage.SPECIAL, "pr", null, true);
  }
  
  /**
   * Return the datum for the variable set at master navigation flow activation 
   */
  static WebappDatum ofMasterNavigationFlowActivation(final Element flow) {
    return new WebappDatum(WebappStorage.SPECIAL, "master_" + flow.attributeValue("id"), null, true);
  }
  
  /**
   * Keeps the original storage and meaning message, so an internal datum's previous value is also
   * internal. For example, id "x" gives "x.prev".
   */
  static WebappDatum ofPreviousDatumValue(final Datum datum) {
    final Storage storage = datum.getStorage();
    final String id = datum.getId() + ".prev";
    final String internalMeaningMesage = datum instanceof WebappDatum 
        ? ((WebappDatum)datum).internalMeaningMesage 
        : null;
    return new WebappDatum(storage, id, internalMeaningMesage);
  }

  static String getXorPageDefaultValue(final Element xorPage) {
    // An element without the attribute gets an empty string rather than null.
    return xorPage.attributeValue("default", "");
  }

  /**
   * A null element maps to a null set, which the set-based overloads read as "accept all".
   */
  private static <E extends Enum<E>> Set<E> asNullableEnumSet(final E element) {
    if (element == null) {
      return null;
    } else {
      return EnumSet.of(element);
    }
  }

  /**
   * Checks whether given datum corresponds to an external input,
   * i.e. an input not internally managed by the webapp
   */
  static boolean isExternalInput(final Datum datum) {
    // only local context data can be external inputs
    if (datum.getStorage() instanceof WebappStorage
        && !((WebappStorage)datum.getStorage()).isLocalContext()) {
      return false;
    } else if (datum instanceof WebappDatum && ((WebappDatum)datum).isInternal()) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Checks whether given datum corresponds to an input having additional actions for its side effects.
   */
  static boolean isSideEffectInput(Datum datum) {
    // Local-context copies and internal data return false; everything else, including non-webapp
    // storage, returns true.
    if (datum.getStorage() instanceof WebappStorage
        && ((WebappStorage) datum.getStorage()).isLocalContextCopy()) {
      // Input copies does not require additional actions when invalidated
      return false; 
    } else if (datum instanceof WebappDatum && ((WebappDatum) datum).isInternal()) {
      // internal data could have side effects but the webapp take care of them
      return false;
    } else {
      return true; 
    }
  }
  
  /**
   * Constant names must match ParameterBindingInfo.SourceType, because they are converted by name.
   */
  enum Source {
    CONSTANT,
    COMPONENT_OUTPUT,
    SESSION_PARAMETER,
    PARAMETER_BINDING
  }
  
  enum Target {
    COMPONENT_INPUT,
    SESSION_PARAMETER,
    VARIABLE,
    PASSED
  }
  
  /**
   * A source/target pair produced by one parameter binding of a flow.
   */
  static final class FlowBoundDataCouple {
    final WebappDatum source;
    final WebappDatum target;
    
    private FlowBoundDataCouple(final WebappDatum source, final WebappDatum target) {
      assert source != null;
      assert source != null;
      this.source = source;
      this.target = target;
    }
  }
  
  /**
   * A target datum together with the binding that produced it; both are required non-null.
   */
  static final class FlowBoundDatum {
    final ParameterBindingInfo bindingInfo;
    final WebappDatum datum;
    
    private FlowBoundDatum(final ParameterBindingInfo boundInfo, final WebappDatum datum) {
      assert boundInfo != null;
      assert datum != null;
      this.bindingInfo = boundInfo;
      this.datum = datum;
    }
  }

}
