package com.cyderex.generator.logic;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.collect.Collector;
import com.cyderex.commons.collect.Collectors;
import com.cyderex.commons.collect.ImmutableSetCollector;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.Pair;
import com.cyderex.generator.TupleGrouper;
import com.cyderex.generator.helpers.RuntimeHelper;
import com.cyderex.generator.helpers.SemanticSorted;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Analyzer;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.Plan;
import com.cyderex.generator.runmodel.analysis.Flow;
import com.cyderex.model.ElementNames;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.PanelComponentElements;
import com.cyderex.model.elements.ViewComponentElements;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;

/**
 * Abstract base whose subclasses supply only getLabel, which toString uses. Every field except
 * panelAnalyzer is final and is fixed by the constructor.
 */
public abstract class AbstractPanelRunInfo extends AbstractElementRunInfo {

  @SuppressWarnings("unused")
  private static final boolean REFRESH_FORM_ALL_ON_FULL_INTRA_PANEL_REFRESH = true;

  /**
   * The panel element that every computation in this class is relative to.
   */
  private final Element panel;
  /**
   * Null when the panel has no id attribute. It forms the first non-contextual flow ids and the
   * debug subdirectory name.
   */
  private final String panelId;
  private final PanelModel panelModel;

  /**
   * Built from every known side-effect input with the null placeholder removed. The same set is
   * passed as both arguments, so isAll() is true.
   */
  private final SideEffects knownSideEffects;

  /**
   * Sorted by sortEntryNavigations and numbered by identifyNavigations, so each navigation's id is
   * its position in this list as a decimal string.
   */
  private final List<EntryNavigation> entryNavs;

  /**
   * Ids of the panel components that the propagation marks as context init, in panelComps order,
   * so hoisted components come first.
   */
  private final List<String> contextInitServiceIds;
  private final List<ContextInit> contextInits;
  private final List<UselessPreserve> uselessPreserves;

  /**
   * Unnamed sequence of the flows met along the analyzer's sample flow, with consecutive repeats
   * collapsed.
   */
  private final FlowSequence defaultFlowSequence;
  /**
   * Keyed by the LinkSequence id. ImmutableMap.Builder.build throws if two sequences share an id.
   */
  private final Map<String, FlowSequence> customFlowSequences;
  private final Set<FlowPropagations> customFlowPropagations;

  private final List<ComponentComputation> componentComputations;
  private final List<VariableComputation> variableComputations;
  private final List<LayoutComputation> layoutComputations;

  /**
   * Holds one entry per flow that activates an intra-panel entry navigation or an exit navigation.
   * getNavFlowInfo returns null for any other flow.
   */
  private final Map<Element, NavFlowInfo> navFlowInfos;
  /**
   * Preserve info for the auto navigation flow. computeAutoFlowInfo throws when no such flow
   * exists, so construction fails for a panel without one.
   */
  private final NavFlowInfo autoNavFlowInfo;

  private final Set<PanelParam> parameters;

  private final boolean navFlowIdRequired;

  /**
   * Null unless debug output is enabled. It is read only by dumpDebugInfo.
   */
  private final List<EntryInfo> entryInfos;

  /**
   * Not final because releaseHelpers clears it. Code that reads it directly, such as
   * computePanelParameters, must run from the constructor.
   */
  private Analyzer panelAnalyzer;

  /**
   * Memoized, so the analyzer is scanned once. The first evaluation happens in the constructor,
   * which lets later calls work after releaseHelpers. The set starts with a null element that
   * stands for "no side effect".
   */
  private Supplier<Set<Datum>> sideEffectInputs = Suppliers.memoize(new SideEffectInputsSupplier());

  /**
   * Steps run in a fixed order because each reads what the one before produced: the entry and exit
   * maps feed the computations, and knownNavFlowsBuilder collects flows from both the entry and
   * the exit maps before navFlowInfos is built.
   */
  public AbstractPanelRunInfo(final Element panel, ModelProvider modelProvider) {
    super(panel, modelProvider);

    // This check runs only after super(panel, modelProvider) has already received the value.
    Preconditions.checkNotNull(panel);
    this.panel = panel;
    this.panelId = panel.attributeValue("id", null);
    this.panelModel = modelProvider.getPanelModel(panel);
    this.panelAnalyzer = modelProvider.getAnalyzer(panelModel);

    // Each hoisted component is inserted at index 0, which reverses the hoisted ones relative to
    // the model order. Hoisted A then hoisted B, with C not hoisted, gives [B, A, C].
    List<Element> panelCompsTemp = Lists.newArrayList();
    for (Element panelComp : xp.intModel().getPanelComponents(panel)) {
      if (xp.panelPropagation().isHoisted(panelComp)) {
        panelCompsTemp.add(0, panelComp);
      } else {
        panelCompsTemp.add(panelComp);
      }
    }
    final List<Element> panelComps = ImmutableList.copyOf(panelCompsTemp);

    ImmutableList.Builder<String> ids = ImmutableList.builder();
    for (Element panelComp : panelComps) {
      if (xp.panelPropagation().isContextInit(panelComp)) {
        ids.add(panelComp.attributeValue("id"));
      }
    }
    this.contextInitServiceIds = ids.build();

    final Flow defaultFlow = this.panelAnalyzer.getFlows().getSample();
    List<String> defaultFlowIds = Lists.newArrayList();
    // Only a change of flow adds an id. Nodes from flows f1, f1, f2, f1 give [f1, f2, f1].
    for (PropagationNode node : defaultFlow.nodesWithClusters(PropagationNode.class)) {
      String flowId = node.getFlow().attributeValue("id");
      if (defaultFlowIds.isEmpty() || !(defaultFlowIds.get(defaultFlowIds.size() - 1).equals(flowId))) {
        defaultFlowIds.add(flowId);
      }
    }
    // A null name marks the default sequence, and FlowSequence.compareTo orders it first.
    this.defaultFlowSequence = new FlowSequence(null, defaultFlowIds);

    ImmutableMap.Builder<String, FlowSequence> sequences = ImmutableMap.builder();
    for (Element seq : Elements.elements(this.panel, "LinkSequence")) {
      // StringUtils.split drops empty tokens, so "a  b" gives [a, b]. A missing links attribute
      // gives an empty sequence.
      String[] linkIds = StringUtils.split(seq.attributeValue("links", ""), ' ');
      FlowSequence seqence = new FlowSequence(seq.attributeValue("id"), ImmutableList.copyOf(linkIds));
      sequences.put(seqence.getName(), seqence);
    }
    this.customFlowSequences = sequences.build();

    ImmutableSet.Builder<FlowPropagations> propagations = ImmutableSet.builder();
    for (Element propag : Elements.elements(this.panel, "CustomLinkPropagations")) {
      String navigatedFlowId = propag.attributeValue("navigatedLink", null);
      // If linkSequence names no LinkSequence, the map returns null and the propagation holds a
      // null sequence. A missing navigatedLink gives a null navigated flow id.
      FlowSequence seq = this.customFlowSequences.get(propag.attributeValue("linkSequence"));
      propagations.add(new FlowPropagations(navigatedFlowId, seq));
    }
    this.customFlowPropagations = propagations.build();

    // Flow ids used for incoming navigations that carry no key links.
    List<String> nonContextualIncomingFlowIds = computeNonContextualIncomingFlows();

    // One computer serves both the entry and the exit computation. addPanelNodeExtraInputs is
    // called on it during entry computation, before computeExitInfos receives it.
    PanelModelComputer computer = new PanelModelComputer(panel, modelProvider);

    // Filled by both computeEntryInfosMaps and computeExitInfosMaps. ImmutableSet drops a flow
    // that appears as both an entry activation and an exit activation.
    ImmutableSet.Builder<Element> knownNavFlowsBuilder = ImmutableSet.builder();

    // Copies the memoized set before removing its null placeholder, so the supplier's own set
    // stays unchanged for groupEquivalentScenarios.
    Set<Datum> inputs = Sets.newHashSet(sideEffectInputs.get());
    inputs.remove(null);
    this.knownSideEffects = new SideEffects(inputs, inputs);

    final List<EntryInfo> entryInfosTemp = Lists.newArrayList();
    final List<EntryNavigation> entryNavsTemp = Lists.newArrayList();
    // Fills the two temporary lists in place. When this returns, the entry navigations are already
    // sorted and numbered.
    computeEntryInfos(computer, panel, nonContextualIncomingFlowIds, runtimeHelper.getPropagationMode(panel), entryNavsTemp, entryInfosTemp);
    final List<EntryInfo> entryInfos = ImmutableList.copyOf(entryInfosTemp);
    this.entryNavs = ImmutableList.copyOf(entryNavsTemp);

    // HashMultimaps, so a repeated key and value pair is stored once. For example, a component
    // executed by two plans of one scenario is listed once.
    Multimap<Element, EntryInfo> entryInfosByIntraPanelNavFlowTemp = HashMultimap.create();
    Multimap<Element, EntryScenario> entryScensByExecutedElementTemp = HashMultimap.create();
    Multimap<Datum, EntryScenario> entryScensByFreshDatumTemp = HashMultimap.create();
    computeEntryInfosMaps(entryInfos, knownNavFlowsBuilder, entryInfosByIntraPanelNavFlowTemp, entryScensByExecutedElementTemp, entryScensByFreshDatumTemp);
    final Multimap<Element, EntryInfo> entryInfosByIntraPanelNavFlow = Multimaps.unmodifiableMultimap(entryInfosByIntraPanelNavFlowTemp);
    final Multimap<Element, EntryScenario> entryScensByExecutedElement = Multimaps.unmodifiableMultimap(entryScensByExecutedElementTemp);
    final Multimap<Datum, EntryScenario> entryScensByFreshDatum = Multimaps.unmodifiableMultimap(entryScensByFreshDatumTemp);

    ImmutableList.Builder<ExitInfo> builder = ImmutableList.builder();
    computeExitInfos(computer, panel, builder);
    final List<ExitInfo> exitInfos = builder.build();

    // The set-multimap builder likewise keeps only one copy of a repeated flow and exit pair.
    ImmutableMultimap.Builder<Element, ExitInfo> exitInfosByNavFlowBuilder = ImmutableSetMultimap.builder();
    computeExitInfosMaps(exitInfos, knownNavFlowsBuilder, exitInfosByNavFlowBuilder);
    final Multimap<Element, ExitInfo> exitInfosByNavFlow = exitInfosByNavFlowBuilder.build();

    this.contextInits = computeContextInits(this.entryNavs);
    this.uselessPreserves = computeUselessPreserves(entryInfosByIntraPanelNavFlow, entryInfos);
    this.componentComputations = computeComponentComputations(panelComps, entryScensByExecutedElement, entryScensByFreshDatum, entryInfos);

    Collection<Element> panelVariables = this.xp.expressions().getAvailableVariables(panel);
    this.variableComputations = computeVariableComputations(panelVariables, entryScensByExecutedElement, entryInfos);

    // Walks the layout tree from the panel's root layout node. The result is nested the same way
    // the tree is.
    this.layoutComputations = computeLayoutComputation(LayoutNode.ofPanel(panel, modelProvider), entryScensByExecutedElement, entryInfos);

    // Plans are split by the refresh type of the entry navigation they belong to, not by anything
    // on the plan itself.
    ImmutableList.Builder<Plan> plansFull = ImmutableList.builder();
    ImmutableList.Builder<Plan> plansSelective = ImmutableList.builder();
    for (EntryInfo entryInfo : entryInfos) {
      for (Plan panelPlan : entryInfo.panelPlans.values()) {
        if (entryInfo.entryNav.isSelectiveRefresh()) {
          plansSelective.add(panelPlan);
        } else {
          plansFull.add(panelPlan);
        }
      }
    }
    final Collection<Plan> panelPlansFull = plansFull.build();
    final Collection<Plan> panelPlansSelective = plansSelective.build();

    final Set<Element> knownNavFlows = knownNavFlowsBuilder.build();
    this.navFlowInfos = computeNavFlowInfos(knownNavFlows, entryInfosByIntraPanelNavFlow, exitInfosByNavFlow);

    this.autoNavFlowInfo = computeAutoFlowInfo(entryInfosByIntraPanelNavFlow);

    this.navFlowIdRequired = computeNavFlowIdRequired(panelComps, panelPlansFull, panelPlansSelective);

    this.parameters = computePanelParameters(this.entryNavs, panelPlansSelective);

    // Any non-empty value of the property enables keeping entry infos for dumpDebugInfo.
    boolean keepDebugInfos = !Strings.isNullOrEmpty(System.getProperty("wr.runInfoDebugDir"));
    this.entryInfos = keepDebugInfos ? entryInfos : null;
  }

  @Override
  protected void releaseHelpers() {
    // After this call, anything that reads panelAnalyzer fails. The side-effect input set still
    // works because the constructor already forced the memoized supplier.
    super.releaseHelpers();
    panelAnalyzer = null;
  }

  /**
   * Returns the panel id, the panel id plus ".link", and the ids of the non-data flows entering
   * each ancestor Area. Panel "p1" in an area entered by flow "f9" gives [p1, p1.link, f9]. A null
   * panelId makes the builder throw, since ImmutableList rejects null elements.
   */
  private List<String> computeNonContextualIncomingFlows() {
    ImmutableList.Builder<String> flowIds = ImmutableList.builder();
    flowIds.add(panelId);
    flowIds.add(panelId + ".link");
    for (Element area : Elements.selectElements(panel, "ancestor::Area")) {
      for (Element flow : MElements.getIncomingFlows(area, FlowType.NOT_DATA)) {
        flowIds.add(flow.attributeValue("id"));
      }
    }
    return flowIds.build();
  }

  /**
   * Fills entryNavs and entryInfos, which it clears itself. It first indexes the layout nodes by
   * component and by (component, event) and seeds them with XOR page inputs. It then repeats the
   * navigation computation until the preserved inputs stop adding layout extra inputs, and finally
   * sorts and numbers the result.
   */
  private void computeEntryInfos(PanelModelComputer computer, Element panel, List<String> nonContextualIncomingFlowIds, RuntimeHelper.PropagationMode propagationMode, List<EntryNavigation> entryNavs, List<EntryInfo> entryInfos) {
    ListMultimap<String, LayoutNode> layoutCompNodesById = ArrayListMultimap.create();
    ListMultimap<Pair<String, String>, LayoutNode> layoutEventNodesByIds = ArrayListMultimap.create();
    // The XPath selects every descendant layout-component or layout-event element of the panel.
    for (Element cellElem : Elements.selectElements(panel, new StringBuilder()
        .append(".//*[self::")
        .append(ElementNames.LAYOUT_COMPONENT.getQualifiedName())
        .append(" or self::")
        .append(ElementNames.LAYOUT_EVENT.getQualifiedName())
        .append("]")
        .toString())) {
      // Several cells can resolve to the same closest independent layout element, so one node can
      // appear under several keys.
      LayoutNode node = LayoutNode.ofClosestIndependentLayoutElement(cellElem, modelProvider);
      String compId = cellElem.attributeValue("componentId");
      // Cells without a componentId are not indexed and so never receive extra inputs.
      if (compId != null) {
        if (ElementNames.LAYOUT_EVENT.equals(cellElem.getQName())) {
          String eventId = cellElem.attributeValue("event");
          layoutEventNodesByIds.put(Pair.of(compId, eventId), node);
        } else {
          layoutCompNodesById.put(compId, node);
        }
      }
    }

    // For each flow whose top panel is this panel, each reachable XOR subpage adds its XOR page
    // datum as an extra input, once for full and once for selective refresh.
    for (Element navFlow : this.xp.intModel().getNavigationFlowsByTopPanel(panel)) {
      for (Element subPage : this.xpn.getReachableXorSubPages(navFlow)) {
        Element xorPage = subPage.getParent();
        Set<Datum> inputs = ImmutableSet.of(WebappDatum.ofXorPage(xorPage));
        addNavFlowLayoutNodesExtraInputs(computer, navFlow, false, inputs, layoutCompNodesById, layoutEventNodesByIds);
        addNavFlowLayoutNodesExtraInputs(computer, navFlow, true, inputs, layoutCompNodesById, layoutEventNodesByIds);
      }
    }

    // Fixed-point loop. Each pass rebuilds the navigations from the computer's current extra
    // inputs and then pushes each intra-panel entry's preserved inputs onto the layout nodes of
    // its activating event. It ends only on a pass where no call reports a change.
    while (true) {
      // Cleared because doComputeEntryNavigations only appends, and a pass must not keep results
      // from the previous one.
      entryNavs.clear();
      entryInfos.clear();
      doComputeEntryNavigations(computer, panel, nonContextualIncomingFlowIds, entryNavs, entryInfos);
      boolean extraInputsChanged = false;
      for (EntryInfo entryInfo : entryInfos) {
        if (entryInfo.intrapanelActivationNavFlow.isPresent()) {
          if (entryInfo.entryNav.selectiveRefresh && propagationMode.hasLogicPreserveStore()) {
            // Skip generating a special set of needed inputs for selective
            // navigations, if we are going to preserve everything in logic
            // right away.
            continue;
          }
          ImmutableSetCollector<Datum> navFlowPreservedInputsColl = ImmutableSetCollector.create();
          // One collector receives both the full and the selective data, so both refresh modes
          // merge into a single set. The fake DataReasons discard the explanations.
          computeDataPreservedForEntry(entryInfo, navFlowPreservedInputsColl, navFlowPreservedInputsColl, DataReasons.<Datum>fake(), DataReasons.<Datum>fake());
          Set<Datum> navFlowPreservedInputs = navFlowPreservedInputsColl.build();
          extraInputsChanged |= addNavFlowLayoutNodesExtraInputs(computer, entryInfo.intrapanelActivationNavFlow.get(), entryInfo.entryNav.selectiveRefresh, navFlowPreservedInputs, layoutCompNodesById, layoutEventNodesByIds);
        }
      }
      if (!extraInputsChanged) {
        break;
      }
    }

    // Sorting and numbering happen only after the last pass. setId asserts it is called once, and
    // each EntryNavigation object gets its id here.
    sortEntryNavigations(entryNavs);
    identifyNavigations(entryNavs);
  }

  /**
   * Returns false when the flow's source event is a special event, or when its closest floating
   * element is not a panel component, because then no component id is found. Otherwise the inputs
   * go to every layout node of the component and of the (component, event) pair.
   */
  private boolean addNavFlowLayoutNodesExtraInputs(PanelModelComputer computer, Element navFlow, boolean selectiveRefresh, Set<Datum> inputs, ListMultimap<String, LayoutNode> layoutCompNodesById, ListMultimap<Pair<String, String>, LayoutNode> layoutEventNodesByIds) {
    Element event = FlowElements.getSource(navFlow);
    final String eventId = event.attributeValue("id");
    String compId = null;
    if (!ModelDOM.isSpecialEvent(event)) {
      if (PanelComponentElements.is(MElements.getClosestFloating(event))) {
        compId = MElements.getClosestFloating(event).attributeValue("id");
      }
    }
    boolean extraInputsChanged = false;
    if (compId != null) {
      List<LayoutNode> compNodes = layoutCompNodesById.get(compId);
      List<LayoutNode> flowNodes = layoutEventNodesByIds.get(Pair.of(compId, eventId));
      for (LayoutNode node : compNodes) {
        // |= does not short-circuit, so every node receives the inputs even after an earlier node
        // has reported a change.
        extraInputsChanged |= computer.addPanelNodeExtraInputs(node, selectiveRefresh, inputs);
      }
      for (LayoutNode node : flowNodes) {
        extraInputsChanged |= computer.addPanelNodeExtraInputs(node, selectiveRefresh, inputs);
      }
    }
    return extraInputsChanged;
  }

  /**
   * A LinkedHashMap keyed by [flowIds, navConds] keeps the first-seen order and detects
   * duplicates. A navigation with key links is identified by their "impl" compound ids. One
   * without key links is repeated once for each non-contextual incoming flow id.
   */
  private void doComputeEntryNavigations(PanelModelComputer computer, Element panel, List<String> nonContextualIncomingFlowIds, List<EntryNavigation> entryNavs, List<EntryInfo> entryInfos) {
    Map<List<Object>, EntryNavigation> entryNavsMap = Maps.newLinkedHashMap();
    for (Navigation nav : computer.computeIncomingNavigations()) {
      ImmutableList.Builder<String> builder = ImmutableList.builder();
      for (Link link : nav.keyLinks) {
        builder.add(link.getCompundId("impl"));
      }
      List<String> flowIds = builder.build();
      boolean singletonChain = nav.singletonChain;
      if (!flowIds.isEmpty()) {
        addEntryNavigations(flowIds, false, singletonChain, nav, panel, entryNavsMap, entryInfos);
      } else {
        for (String ncFlowId : nonContextualIncomingFlowIds) {
          addEntryNavigations(ImmutableList.of(ncFlowId), true, singletonChain, nav, panel, entryNavsMap, entryInfos);
        }
      }
    }
    entryNavs.addAll(entryNavsMap.values());
  }

  /**
   * Orders by these rules, stopping at the first difference. Non-contextual navigations come
   * first. Next comes a score: -10 when the first flow ends with ".auto-link", -5 when the last
   * flow is "validation-failed", and 0 otherwise, lowest first. Then come the flow ids joined with
   * "|" in string order, full refresh before selective, and fewer parameter conditions first. So
   * ["x.auto-link"] precedes ["a","validation-failed"], which precedes ["a"].
   */
  private void sortEntryNavigations(List<EntryNavigation> entryNavs) {
    Collections.sort(entryNavs, new Comparator<AbstractPanelRunInfo.EntryNavigation>() {
      @Override
      public int compare(EntryNavigation o1, EntryNavigation o2) {
        if (o1.nonContextual && !o2.nonContextual) {
          return -1;
        } else if (!o1.nonContextual && o2.nonContextual) {
          return 1;
        }
        int score1 = 0;
        if (!o1.flowIds.isEmpty()) {
          if (o1.flowIds.get(0).endsWith(".auto-link")) {
            score1 = -10;
          } else if (o1.flowIds.get(o1.flowIds.size() - 1).equals("validation-failed")) {
            score1 = -5;
          }
        }
        int score2 = 0;
        if (!o2.flowIds.isEmpty()) {
          if (o2.flowIds.get(0).endsWith(".auto-link")) {
            score2 = -10;
          } else if (o2.flowIds.get(o2.flowIds.size() - 1).equals("validation-failed")) {
            score2 = -5;
          }
        }
        if (score1 != score2) {
          // Scores are only -10, -5 or 0, so the subtraction stays small.
          return score1 - score2;
        }
        String flowPath1 = StringUtils.join(o1.flowIds, "|");
        String flowPath2 = StringUtils.join(o2.flowIds, "|");
        int c = flowPath1.compareTo(flowPath2);
        if (c != 0) {
          return c;
        }
        if (!o1.selectiveRefresh && o2.selectiveRefresh) {
          return -1;
        } else if (o1.selectiveRefresh && !o2.selectiveRefresh) {
          return 1;
        }
        int c1 = o1.parameterConditions.size() - o2.parameterConditions.size();
        if (c1 != 0) {
          return c1;
        }
        return 0;
      }
    });
  }

  /**
   * Assigns "0", "1", ... in list order. EntryNavigation.compareTo parses these back to integers,
   * so its ordering matches this list.
   */
  private void identifyNavigations(List<EntryNavigation> entryNavs) {
    int count = 0;
    for (EntryNavigation entryNav : entryNavs) {
      entryNav.setId(Integer.toString(count++));
    }
  }

  /**
   * Groups the navigation's panel plans by refresh type, assumed meta values and renewed meta
   * values. Each group becomes one EntryNavigation and one EntryInfo. Nothing is added when the
   * navigation has no panel plans. A key [flowIds, navConds] that was already produced, even by a
   * different navigation, raises AnalyzeException.
   */
  private void addEntryNavigations(List<String> flowIds, boolean nonContextual, boolean singletonChain, Navigation nav, Element panel, Map<List<Object>, EntryNavigation> entryNavs, List<EntryInfo> entryInfos) {
    assert nav.targetPanel.isPresent() : "Entry navigations require a navigation to a target panel";
    Map<PanelScenario, Plan> allPanelPlans = nav.panelPlans;
    if (allPanelPlans == null) {
      return;
    }
    // Local key class for table rows and for the second element of the entry map key. equals casts
    // directly, so it is only ever compared with other NavConds in those two places.
    class NavConds {
      final boolean selectiveRefresh;
      final Map<Datum, Set<String>> assumedMetaValues;
      final Map<Datum, String> renewedMetaValue;
      
      NavConds(boolean selectiveRefresh, Map<Datum, Set<String>> assumedMetaValues, Map<Datum, String> renewedMetaValue) {
        this.selectiveRefresh = selectiveRefresh;
        this.assumedMetaValues = assumedMetaValues;
        this.renewedMetaValue = renewedMetaValue;
      }
      
      @Override
      public boolean equals(Object obj) {
        NavConds that = (NavConds) obj;
        if (this.selectiveRefresh == that.selectiveRefresh
          && this.assumedMetaValues.equals(that.assumedMetaValues)
          && this.renewedMetaValue.equals(that.renewedMetaValue)) {
          return true;
        }
        return false;
      }
      
      @Override
      public int hashCode() {
        // Hashes the assumed map only. This agrees with equals, since equal objects always have
        // equal assumed maps.
        return ObjectUtils.hashCode(this.assumedMetaValues);
      }
    }
    
    // Rows are the distinct navigation conditions and columns the panel scenarios, so table.row
    // gives each group's plans.
    HashBasedTable<NavConds, PanelScenario, Plan> table = HashBasedTable.create();
    for (Map.Entry<PanelScenario, Plan> entry : allPanelPlans.entrySet()) {
      PanelScenario panelScenario = entry.getKey();
      Plan plan = entry.getValue();
      NavConds navConds = new NavConds(panelScenario.selectiveRefresh, panelScenario.assumedMeta, plan.getRenewedMetaValues());
      table.put(navConds, panelScenario, plan);
    }
    
    Collection<Element> xorPages = this.xpn.getXorPages(panel);
    for (NavConds navConds : table.rowKeySet()) {
      Map<PanelScenario, Plan> plans = table.row(navConds);
      ImmutableList.Builder<ParameterCondition> parameterConditions = ImmutableList.builder();
      // Only external inputs become parameter conditions. If the datum is renewed, values holds
      // the single renewed value and prevValues the assumed values. Otherwise values holds the
      // assumed values and prevValues is null. Assumed {p: {a, b}} with p renewed to c gives
      // values {c} and prevValues {a, b}.
      for (Datum d : navConds.assumedMetaValues.keySet()) {
        if (WebappDatum.isExternalInput(d)) {
          Set<String> values, prevValues;
          if (navConds.renewedMetaValue.containsKey(d)) {
            values = ImmutableSet.of(navConds.renewedMetaValue.get(d));
            prevValues = navConds.assumedMetaValues.get(d);
          } else {
            values = navConds.assumedMetaValues.get(d);
            prevValues = null;
          }
          parameterConditions.add(new ParameterCondition(d.getId(), values, prevValues));
        }
      }
      boolean selectiveRefresh = navConds.selectiveRefresh;
      Optional<Element> intrapanelActivationNavFlow = Optional.absent();
      RuntimeHelper.RuntimeViewChange viewChange;
      // A navigation without a source panel is always treated as a view change.
      if (!nav.sourcePanel.isPresent()) {
        viewChange = RuntimeHelper.RuntimeViewChange.CHANGED;
      }
      else {
        viewChange = runtimeHelper.getRuntimeViewChange(nav.sourcePanel.get(), nav.targetPanel.get());
      }
      // An activation link counts as intra-panel only when the view stays the same, the target is
      // exactly this panel element (compared by reference), and the navigation has an activation
      // link.
      if (viewChange == RuntimeHelper.RuntimeViewChange.SAME && nav.targetPanel.get() == panel && nav.activationLink.isPresent()) {
        intrapanelActivationNavFlow = Optional.of(nav.activationLink.get().getElem());
      }
      boolean interView = viewChange != RuntimeHelper.RuntimeViewChange.SAME;
      boolean interViewDynamic = viewChange == RuntimeHelper.RuntimeViewChange.MAYBE_CHANGED;
      // Needed inputs are kept only for intra-panel activations, which is the rule the EntryInfo
      // constructor checks.
      Set<Datum> intrapanelNavFlowNeededInputs = intrapanelActivationNavFlow.isPresent() ? nav.linkNeededInputs : ImmutableSet.<Datum>of();
      // A flow is post-propagated only for a singleton-chain intra-panel activation. Its id is
      // that activation flow's id.
      String postPropagatedFlowId = singletonChain && intrapanelActivationNavFlow.isPresent() ? intrapanelActivationNavFlow.get().attributeValue("id") : null;
      Set<Datum> postPropagatedFlowInputs = computePostPropagatedFlowInputs(postPropagatedFlowId);
      // isAll() comes out true when the navigation's outgoing side effects equal the full known
      // set or are null.
      SideEffects sideEffects = new SideEffects(nav.outSideEffects, sideEffectInputs.get());
      EntryNavigation entryNav = new AbstractPanelRunInfo.EntryNavigation(flowIds, selectiveRefresh, nonContextual, interView, interViewDynamic, parameterConditions.build(), postPropagatedFlowId, postPropagatedFlowInputs, sideEffects);
      // Within one call the table rows are distinct, so a collision here comes from another
      // navigation with the same flow ids and the same conditions.
      List<Object> entryNavKey = ImmutableList.of(flowIds, navConds);
      EntryNavigation oldEntryNav = entryNavs.put(entryNavKey, entryNav);
      if (oldEntryNav != null) {
        throw new AnalyzeException("Found multiple entry navigations for flows " + flowIds + ", "
            + (selectiveRefresh ? "selective" : "full") + " refresh "
            + "and same navigation conditions");
      }
      // Receives only this group's row of plans. EntryInfo rekeys them by EntryScenario.
      entryInfos.add(new EntryInfo(panel, xorPages, entryNav, intrapanelActivationNavFlow, intrapanelNavFlowNeededInputs, nav.hasChain, plans, nav.linkPlan, nav.chainPlan));
    }
  }

  /**
   * Returns an empty set when there is no post-propagated flow. Otherwise it returns the flow's
   * targets that are bound to session parameters.
   */
  private Set<Datum> computePostPropagatedFlowInputs(String postPropagatedFlowId) {
    if (postPropagatedFlowId == null) {
      return ImmutableSet.<Datum>of();
    }
    Element navFlow = this.xp.getById(postPropagatedFlowId);
    return ImmutableSet.copyOf(WebappDatum.ofFlowTargets(navFlow, WebappDatum.BindingDestinationType.TARGET, WebappDatum.Target.SESSION_PARAMETER, modelProvider));
  }

  /**
   * Builds the three lookup maps and collects intra-panel activation flows. Propagation and
   * operation nodes map to their component, variable nodes to their variable element, and layout
   * nodes to their layout element. Other node types are not indexed.
   */
  private void computeEntryInfosMaps(Collection<EntryInfo> entryInfos, ImmutableCollection.Builder<Element> intraPanelNavFlows, Multimap<Element, EntryInfo> byIntraPanelNavFlow, Multimap<Element, EntryScenario> byExecutedElement, Multimap<Datum, EntryScenario> byFreshDatum) {
    for (EntryInfo entryInfo : entryInfos) {
      if (entryInfo.intrapanelActivationNavFlow.isPresent()) {
        byIntraPanelNavFlow.put(entryInfo.intrapanelActivationNavFlow.get(), entryInfo);
        intraPanelNavFlows.add(entryInfo.intrapanelActivationNavFlow.get());
      }
      for (Map.Entry<EntryScenario, Plan> planEntry : entryInfo.panelPlans.entrySet()) {
        EntryScenario entryScen = planEntry.getKey();
        Plan panelPlan = planEntry.getValue();
        for (Node node : panelPlan.getExecutedNodes()) {
          if (node instanceof PropagationNode) {
            byExecutedElement.put(((PropagationNode) node).getIFComponent(), entryScen);
          } else if (node instanceof OperationNode) {
            byExecutedElement.put(((OperationNode) node).getIFComponent(), entryScen);
          } else if (node instanceof VariableNode) {
            byExecutedElement.put(((VariableNode) node).getVariable(), entryScen);
          } else if (node instanceof LayoutNode) {
            byExecutedElement.put(((LayoutNode) node).getLayoutElement(), entryScen);
          }
        }
        // Every datum that the plan's nodes produce fresh maps back to the scenario that produced
        // it.
        for (Datum d : panelPlan.getNodeFreshData()) {
          byFreshDatum.put(d, entryScen);
        }
      }
    }
  }

  /**
   * activationLink.get() requires every outgoing navigation to carry an activation link;
   * Optional.get throws otherwise.
   */
  private void computeExitInfos(PanelModelComputer computer, Element panel, ImmutableList.Builder<ExitInfo> exitInfos) {
    for (Navigation nav : computer.computeOutgoingNavigations()) {
      ExitNavigation exitNav = new ExitNavigation(nav.activationLink.get().getElem(), nav.linkNeededInputs);
      exitInfos.add(new ExitInfo(panel, exitNav));
    }
  }

  /**
   * Each exit is registered under its activation flow, and that flow is also added to the set of
   * known flows.
   */
  private void computeExitInfosMaps(Collection<ExitInfo> exitInfos, ImmutableCollection.Builder<Element> navFlows, ImmutableMultimap.Builder<Element, ExitInfo> byNavFlow) {
    for (ExitInfo exitInfo : exitInfos) {
      ExitNavigation exitNav = exitInfo.exitNav;
      byNavFlow.put(exitNav.activationNavFlow, exitInfo);
      navFlows.add(exitNav.activationNavFlow);
    }
  }

  /**
   * Returns one ContextInit for each XOR page of the panel with a non-empty default attribute,
   * pairing the page id with that default value.
   */
  private List<ContextInit> computeContextInits(Collection<EntryNavigation> entryNavs) {
    ImmutableList.Builder<ContextInit> contextInits = ImmutableList.builder();
    for (Element xorPage : this.xpn.getXorPages(panel)) {
      String xorPageDefaultValue = xorPage.attributeValue("default", "");
      if (!Strings.isNullOrEmpty(xorPageDefaultValue)) {
        contextInits.add(new ContextInit(xorPage.attributeValue("id"), xorPageDefaultValue));
      }
    }

    return contextInits.build();
  }

  /**
   * For each intra-panel flow, takes the union of inputs preserved across all its entries and
   * subtracts what one scenario itself preserves. The rest is split into renewed inputs (renewed
   * by plan nodes but not plan inputs) and futile inputs (the remainder, only when the flow has
   * several entries). Preserved {a, b, c}, scenario {a} and node-renewed {b} give renewed {b} and
   * futile {c}. Scenarios are then grouped by the (renewed, futile) pair.
   */
  private List<UselessPreserve> computeUselessPreserves(Multimap<Element, EntryInfo> entryInfosByIntraPanelNavFlow, Collection<EntryInfo> entryInfos) {
    // Local grouping key. hashCode uses only the futile set, which stays consistent with equals.
    class UPParams {
      final Set<Datum> renewed;
      final Set<Datum> futile;
      UPParams(Set<Datum> renewed, Set<Datum> futils) {
        this.renewed = renewed;
        this.futile = futils;
      }

      @Override
      public boolean equals(Object obj) {
        if (!(obj instanceof UPParams)) {
          return false;
        }
        UPParams that = (UPParams) obj;
        if (this.renewed.equals(that.renewed) && this.futile.equals(that.futile)) {
          return true;
        }
        return false;
      }

      @Override
      public int hashCode() {
        return this.futile.hashCode();
      }
    }

    SetMultimap<UPParams, EntryScenario> scenariosByParams = HashMultimap.create();
    for (Collection<EntryInfo> navFlowEntryInfos : entryInfosByIntraPanelNavFlow.asMap().values()) {
      ImmutableSetCollector<Datum> navFlowPreservedInputsColl = ImmutableSetCollector.create();
      // Computes the union for the whole flow once; each scenario below is compared against it.
      computeDataPreservedForEntry(navFlowEntryInfos, navFlowPreservedInputsColl, navFlowPreservedInputsColl, DataReasons.<Datum>fake(), DataReasons.<Datum>fake());
      Set<Datum> navFlowPreservedInputs = navFlowPreservedInputsColl.build();
      for (EntryInfo entryInfo : navFlowEntryInfos) {
        for (EntryScenario scenario : entryInfo.panelPlans.keySet()) {
          Plan panelPlan = entryInfo.panelPlans.get(scenario);
          ImmutableSetCollector<Datum> actualPreservedInputsColl = ImmutableSetCollector.create();
          computeDataPreservedForEntry(scenario, actualPreservedInputsColl, actualPreservedInputsColl, DataReasons.<Datum>fake(), DataReasons.<Datum>fake());
          Set<Datum> actualPreservedInputs = actualPreservedInputsColl.build();
          Set<Datum> uselessPreservedInputs = Sets.newHashSet(navFlowPreservedInputs);
          uselessPreservedInputs.removeAll(actualPreservedInputs);
          // The module context is never reported as a useless preserve
          uselessPreservedInputs.remove(WebappDatum.ofModuleContext());

          Set<Datum> renewedPreservedInputs = Sets.newHashSet(uselessPreservedInputs);
          renewedPreservedInputs.retainAll(panelPlan.getNodeRenewedData());
          renewedPreservedInputs.removeAll(panelPlan.getRenewedInputs());

          Set<Datum> futilePreservedInputs;
          // With a single entry for the flow, nothing is reported as futile and only renewed
          // inputs remain.
          if (navFlowEntryInfos.size() > 1) {
            futilePreservedInputs  = Sets.newHashSet(uselessPreservedInputs);
            futilePreservedInputs.removeAll(renewedPreservedInputs);
          } else {
            futilePreservedInputs = ImmutableSet.of();
          }
          // Scenarios with both sets empty are still recorded, so they produce a UselessPreserve
          // with empty name lists.
          scenariosByParams.put(new UPParams(renewedPreservedInputs, futilePreservedInputs), scenario);
        }
      }
    }

    ImmutableList.Builder<UselessPreserve> uselessPreserves = ImmutableList.builder();
    for (Map.Entry<UPParams, Collection<EntryScenario>> entry : scenariosByParams.asMap().entrySet()) {
      ImmutableList.Builder<String> renewedParamNames = ImmutableList.builder();
      for (Datum datum : entry.getKey().renewed) {
        renewedParamNames.add(datum.getId());
      }
      ImmutableList.Builder<String> futileParamNames = ImmutableList.builder();
      for (Datum datum : entry.getKey().futile) {
        futileParamNames.add(datum.getId());
      }
      Collection<EntryScenario> scenarios = entry.getValue();
      // No split by refresh type here, so each group carries a null selectiveRefresh set.
      for (GroupedEntryScenarios ges : groupEquivalentScenarios(scenarios, entryInfos, false)) {
        SideEffects sideEffects = new SideEffects(ges.sideEffectData, sideEffectInputs.get());
        uselessPreserves.add(new UselessPreserve(ges.entryNavs, sideEffects, futileParamNames.build(), renewedParamNames.build()));
      }
    }
    return uselessPreserves.build();
  }

  /**
   * Produces one computation per panel component, in panelComps order. Navigation conditions come
   * from the scenarios that execute the component, split by refresh type. Form-based components
   * also get refresh-form infos, grouped by refresh type, refresh-all flag and set of fresh
   * external inputs.
   */
  private List<ComponentComputation> computeComponentComputations(List<Element> panelComps, Multimap<Element, EntryScenario> entryScensByExecutedElement, Multimap<Datum, EntryScenario> entryScensByFreshDatum, Collection<EntryInfo> entryInfos) {
    ImmutableList.Builder<ComponentComputation> computations = ImmutableList.builder();
    for (Element panelComp : panelComps) {
      // Only view components can be form-based or support layout. Other panel components get false
      // for both.
      final boolean formBased = ViewComponentElements.is(panelComp) && this.xp.viewComponentTypes().isFormBased(panelComp.getName());
      final boolean layoutSupported = ViewComponentElements.is(panelComp) && this.xp.viewComponentTypes().hasLayout(panelComp.getName());

      Collection<EntryScenario> condEntryScens = entryScensByExecutedElement.get(panelComp);
      ImmutableList.Builder<NavigationCondition> navConds = ImmutableList.builder();
      if (!condEntryScens.isEmpty()) {
        for (GroupedEntryScenarios ges : groupEquivalentScenarios(condEntryScens, entryInfos, true)) {
          SideEffects sideEffects = new SideEffects(ges.sideEffectData, sideEffectInputs.get());
          // With splitByRefreshType true, each group's selectiveRefresh set holds exactly one
          // value.
          navConds.add(new NavigationCondition(ges.selectiveRefresh.iterator().next(), ges.entryNavs, sideEffects));
        }
      }
      ImmutableList.Builder<RefreshFormInfo> refreshFormInfos = ImmutableList.builder();

      if (formBased) {
        // Maps each scenario to the component's external operation inputs that are produced fresh
        // in that scenario.
        ImmutableSetMultimap.Builder<EntryScenario, Datum> builder = ImmutableSetMultimap.builder();
        for (Datum input : OperationNode.ofPanelComponent(panelComp, modelProvider).getInputs()) {
          if (!WebappDatum.isExternalInput(input)) {
            continue;
          }
          Collection<EntryScenario> scens = entryScensByFreshDatum.get(input);
          for (EntryScenario scen : scens) {
            builder.put(scen, input);
          }
        }
        SetMultimap<EntryScenario,Datum> freshEntryScens = builder.build();

        // Local grouping key. equals casts directly since only RefreshConds keys are compared, and
        // hashCode uses only the fresh inputs.
        class RefreshConds {
          final boolean selectiveRefresh;
          final boolean allFormProps;
          final Set<Datum> freshInputs;

          RefreshConds(boolean selectiveRefresh, boolean allFormProps, Set<Datum> freshInputs) {
            this.selectiveRefresh = selectiveRefresh;
            this.allFormProps = allFormProps;
            this.freshInputs = freshInputs;
          }

          @Override
          public boolean equals(Object obj) {
            RefreshConds that = (RefreshConds) obj;
            if (this.selectiveRefresh == that.selectiveRefresh
                && this.allFormProps == that.allFormProps
                && this.freshInputs.equals(that.freshInputs)) {
              return true;
            }
            return false;
          }

          @Override
          public int hashCode() {
            return ObjectUtils.hashCode(this.freshInputs);
          }
        }

        // Group by refresh conditions
        ImmutableSetMultimap.Builder<RefreshConds, EntryScenario> refreshScensBuilder = ImmutableSetMultimap.builder();
        for (EntryInfo entryInfo : entryInfos) {
          for (EntryScenario scen : entryInfo.panelPlans.keySet()) {
            Set<Datum> freshInputs = freshEntryScens.get(scen);
            freshInputs = freshInputs != null ? ImmutableSet.copyOf(freshInputs) : ImmutableSet.<Datum>of();
            boolean refreshFormAll = isRefreshFormAllScenario(panelComp, scen);
            // A scenario needs a refresh-form entry only if it refreshes the whole form or renews
            // at least one of the component's inputs.
            if (!refreshFormAll && freshInputs.isEmpty()) {
              continue;
            }
            RefreshConds conds = new RefreshConds(entryInfo.entryNav.selectiveRefresh, refreshFormAll, freshInputs);
            refreshScensBuilder.put(conds, scen);
          }
        }
        SetMultimap<RefreshConds, EntryScenario> refreshScensByConds = refreshScensBuilder.build();

        // Build a refresh form info for each group of equivalent scenarios
        for (Map.Entry<RefreshConds, Collection<EntryScenario>> entry : refreshScensByConds.asMap().entrySet()) {
          RefreshConds conds = entry.getKey();
          Collection<EntryScenario> scens = entry.getValue();
          ImmutableSet.Builder<String> freshInputs = ImmutableSet.builder();
          for (Datum freshInput : conds.freshInputs) {
            freshInputs.add(freshInput.getId());
          }
          for (GroupedEntryScenarios ges : groupEquivalentScenarios(scens, entryInfos, false)) {
            SideEffects sideEffects = new SideEffects(ges.sideEffectData, sideEffectInputs.get());
            refreshFormInfos.add(new RefreshFormInfo(conds.selectiveRefresh, ges.entryNavs, sideEffects, conds.allFormProps, freshInputs.build()));
          }
        }
      }

      computations.add(new ComponentComputation(panelComp.attributeValue("id"), formBased, layoutSupported, navConds.build(), refreshFormInfos.build()));
    }

    return computations.build();
  }

  /**
   * Returns one computation per available variable. Empty attributes become null through
   * emptyToNull. The source session parameter is looked up only when both componentId and
   * parameter are set. Navigation conditions are built as they are for components.
   */
  private List<VariableComputation> computeVariableComputations(Collection<Element> variables, Multimap<Element, EntryScenario> entryScensByExecutedElement, Collection<EntryInfo> entryInfos) {
    ImmutableList.Builder<VariableComputation> computations = ImmutableList.builder();

    for (Element variable : variables) {
      String variableId = variable.attributeValue("id");
      String variableName = variable.attributeValue("name");
      String variableType = Strings.emptyToNull(variable.attributeValue("type"));
      String panelCompId = Strings.emptyToNull(variable.attributeValue("componentId"));
      String sourceParam = Strings.emptyToNull(variable.attributeValue("parameter"));
      String sourceSessionParam;
      if (panelCompId != null && sourceParam != null) {
        Element panelComp = this.xp.getById(panelCompId);
        // orNull turns an absent session parameter into null.
        sourceSessionParam = this.xp.intModel().getOutputSourceSessionParameter(panelComp, sourceParam).orNull();
      } else {
        sourceSessionParam = null;
      }
      String value = Strings.emptyToNull(variable.attributeValue("value"));

      Collection<EntryScenario> condEntryScens = entryScensByExecutedElement.get(variable);
      ImmutableList.Builder<NavigationCondition> navConds = ImmutableList.builder();
      if (!condEntryScens.isEmpty()) {
        for (GroupedEntryScenarios ges : groupEquivalentScenarios(condEntryScens, entryInfos, true)) {
          SideEffects sideEffects = new SideEffects(ges.sideEffectData, sideEffectInputs.get());
          navConds.add(new NavigationCondition(ges.selectiveRefresh.iterator().next(), ges.entryNavs, sideEffects));
        }
      }

      computations.add(new VariableComputation(variableId, variableName, variableType, panelCompId, sourceParam, sourceSessionParam, value, navConds.build()));
    }

    return computations.build();
  }

  /**
   * Recurses depth-first over the layout tree, building each node's conditions and then its
   * children. Every child node is cast to LayoutNode, which fails with ClassCastException for any
   * other node type.
   */
  private List<LayoutComputation> computeLayoutComputation(LayoutNode parentLayout, Multimap<Element, EntryScenario> entryScensByExecutedElement, Collection<EntryInfo> entryInfos) {
    ImmutableList.Builder<LayoutComputation> computations = ImmutableList.builder();

    for (Node childNode : parentLayout.getNodes()) {
      LayoutNode layout = (LayoutNode) childNode;
      Element layoutElement = layout.getLayoutElement();
      String layoutId = LayoutElementLogic.getId(layoutElement, this.xp);
      String compId = layoutElement.attributeValue("componentId");

      Collection<EntryScenario> condEntryScens = entryScensByExecutedElement.get(layout.getLayoutElement());
      ImmutableList.Builder<NavigationCondition> navConds = ImmutableList.builder();
      if (!condEntryScens.isEmpty()) {
        for (GroupedEntryScenarios ges : groupEquivalentScenarios(condEntryScens, entryInfos, true)) {
          SideEffects sideEffects = new SideEffects(ges.sideEffectData, sideEffectInputs.get());
          navConds.add(new NavigationCondition(ges.selectiveRefresh.iterator().next(), ges.entryNavs, sideEffects));
        }
      }

      List<LayoutComputation> childComputations = computeLayoutComputation(layout, entryScensByExecutedElement, entryInfos);

      computations.add(new LayoutComputation(layoutId, compId, navConds.build(), childComputations));
    }

    return computations.build();
  }

  /**
   * Checks the conditions below in order and stops at the first that holds. They are custom
   * propagations, a landmark panel with entering non-data flows, a form-based component, ensemble
   * member actions on an entering flow, and any selective plan that is not an auto-access
   * redirect. Then come differing post-propagated flows, and differing executed nodes among full
   * plans or among selective plans.
   */
  private boolean computeNavFlowIdRequired(List<Element> panelComps, Collection<Plan> panelPlansFull, Collection<Plan> panelPlansSelective) {
    boolean required = false;

    // Required if there are custom flow propagation directives
    if (!this.customFlowPropagations.isEmpty()) {
      required = true;
    }
    // Required if the panel is a landmark with entering non-data flows
    if (!required && "true".equals(panel.attributeValue("landmark")) && !Iterables.isEmpty(this.xp.intModel().getEnteringFlows(panel, FlowType.NOT_DATA))) {
      required = true;
    }
    // Required if the panel has form based components
    catchForms : if (!required) {
      for (Element panelComp : panelComps) {
        if (ViewComponentElements.is(panelComp) && this.xp.viewComponentTypes().isFormBased(panelComp.getName())) {
          required = true;
          break catchForms;
        }
      }
    }
    // Required if an entering flow has ensemble member actions
    catchEnsembleRequirements : if (!required) {
      EnsembleRunInfo ensembleRunInfo = runtimeHelper.getEnsembleRunInfo(panel);
      for (Element enteringFlow : this.xp.intModel().getEnteringFlows(panel)) {
        EnsembleRunInfo.MemberActions memberActions = ensembleRunInfo.getMemberActions(enteringFlow);
        if (memberActions != null) {
          required = true;
          break catchEnsembleRequirements;
        }
      }
    }
    // Required for selective navigations to accessible pages
    if (!required) {
      for (Plan plan : panelPlansSelective) {
        if (plan.getEntryGate() instanceof WebappGate && ((WebappGate) plan.getEntryGate()).isAutoAccess()) {
          // Ignore automatic access redirects
          continue;
        }
        required = true;
        break;
      }
    }
    // Required for navigations followed by different post-propagated navigations
    if (!required) {
      String postPropagatedFlowId = null;
      for (EntryNavigation entryNav : this.entryNavs) {
        // nullToEmpty makes "no post-propagated flow" compare as "". Navigations with ids null and
        // "f2" differ, so flow ids become required.
        String id = Strings.nullToEmpty(entryNav.postPropagatedFlowId);
        if (postPropagatedFlowId == null) {
          postPropagatedFlowId = id;
        } else if (!postPropagatedFlowId.equals(id)) {
          required = true;
          break;
        }
      }
    }
    // Required for full navigations to accessible pages with differently executed nodes
    if (!required) {
      // The first non-auto-access plan's executed nodes, with gates removed, become the reference.
      // Any later plan with a different set makes flow ids required.
      Set<Node> executedNodes = null;
      for (Plan plan : panelPlansFull) {
        if (plan.getEntryGate() instanceof WebappGate && ((WebappGate) plan.getEntryGate()).isAutoAccess()) {
          // Ignore automatic access redirects
          continue;
        }
        Set<Node> planExecutedNodes = getExecutedNodesNoGates(plan, plan.getEntryGate().getModel());
        if (planExecutedNodes != null) {
          if (executedNodes == null) {
            executedNodes = planExecutedNodes;
          } else {
            if (!planExecutedNodes.equals(executedNodes)) {
              required = true;
              break;
            }
          }
        }
      }
    }
    // Required for selective navigations to accessible pages with differently executed nodes
    if (!required) {
      Set<Node> executedNodes = null;
      for (Plan plan : panelPlansSelective) {
        if (plan.getEntryGate() instanceof WebappGate && ((WebappGate) plan.getEntryGate()).isAutoAccess()) {
          // Ignore automatic access redirects
          continue;
        }
        Set<Node> planExecutedNodes = getExecutedNodesNoGates(plan, plan.getEntryGate().getModel());
        if (planExecutedNodes != null) {
          if (executedNodes == null) {
            executedNodes = planExecutedNodes;
          } else {
            if (!planExecutedNodes.equals(executedNodes)) {
              required = true;
              break;
            }
          }
        }
      }
    }

    return required;
  }

  /**
   * Computes one NavFlowInfo for each known flow, whether it activates an entry, an exit, or both.
   */
  private Map<Element, NavFlowInfo> computeNavFlowInfos(Collection<Element> navFlows, Multimap<Element, EntryInfo> entryInfosByIntraPanelNavFlow, Multimap<Element, ExitInfo> exitInfosByNavFlow) {
    ImmutableMap.Builder<Element, NavFlowInfo> navFlowInfosByNavFlow = ImmutableMap.builder();
    for (Element navFlow : navFlows) {
      NavFlowInfo navFlowInfo = computeNavFlowInfo(navFlow, entryInfosByIntraPanelNavFlow, exitInfosByNavFlow);
      navFlowInfosByNavFlow.put(navFlow, navFlowInfo);
    }

    return navFlowInfosByNavFlow.build();
  }

  /**
   * Entry data goes to the full or selective collector according to each entry's refresh type.
   * Exit data goes to both through a fork. Both refresh flags are set by the flow's entries, and
   * with no entries only full refresh is set. Entries [full, selective] set both, and only
   * selective entries leave full false.
   */
  private NavFlowInfo computeNavFlowInfo(Element navFlow, Multimap<Element, EntryInfo> entryInfosByIntraPanelNavFlow, Multimap<Element, ExitInfo> exitInfosByNavFlow) {
    boolean keepDebugInfos = !Strings.isNullOrEmpty(System.getProperty("wr.runInfoDebugDir"));
    // Real reasons are recorded only when debugging is on. Otherwise the fake DataReasons accept
    // and discard them.
    DataReasons paramsReasons = keepDebugInfos ? DataReasons.create("Full", "Selective") : DataReasons.<Datum>fake();
    Function<Datum, String> datumToId = new Function<Datum, String>() {
      public String apply(Datum d) {
        return d.getId();
      }
    };
    ImmutableSetCollector<String> fullParamsIdsColl = ImmutableSetCollector.create();
    ImmutableSetCollector<String> selectiveParamsIdsColl = ImmutableSetCollector.create();
    boolean[] refreshModes = new boolean[2]; // [0] is full, [1] is selective
    // The collectors turn each datum into its id before storing it, so the stored results are
    // parameter ids.
    Collector<Datum> fullParamsColl = Collectors.transform(datumToId, fullParamsIdsColl);
    Collector<Datum> selectiveParamsColl = Collectors.transform(datumToId, selectiveParamsIdsColl);
    DataReasons fullParamsReasons = paramsReasons.filteredTo("Full");
    DataReasons selectiveParamsReasons = paramsReasons.filteredTo("Selective");
    
    Collection<EntryInfo> entryInfos = entryInfosByIntraPanelNavFlow.get(navFlow);
    if (!entryInfos.isEmpty()) {
      computeDataPreservedForEntry(entryInfos, fullParamsColl, selectiveParamsColl, fullParamsReasons, selectiveParamsReasons);
    }

    Collection<ExitInfo> exitInfos = exitInfosByNavFlow.get(navFlow);
    if (!exitInfos.isEmpty()) {
      // fork passes each exit datum to both collectors, so exit needs are preserved in both
      // refresh modes.
      computeDataPreservedForExit(exitInfos, Collectors.fork(fullParamsColl, selectiveParamsColl), paramsReasons);
    }

    if (!entryInfos.isEmpty()) {
      // Stops as soon as both flags are set.
      for (EntryInfo entryInfo : entryInfos) {
        if (entryInfo.entryNav.isSelectiveRefresh()) {
          refreshModes[1] = true;
          if (refreshModes[0]) {
            break;
          }
        } else {
          refreshModes[0] = true;
          if (refreshModes[1]) {
            break;
          }
        }
      }
    } else {
      refreshModes[0] = true;
    }

    
    return new NavFlowInfo(refreshModes[0], refreshModes[1], fullParamsIdsColl.build(), selectiveParamsIdsColl.build(), Optional.of(paramsReasons));
  }

  /**
   * Works like computeNavFlowInfo but for the auto navigation flow, and it does not consult exits.
   * It also adds the external post-propagated inputs of every intra-panel entry, the auto flow's
   * own included. It throws when no intra-panel flow is an auto flow. If several are, the one
   * picked depends on the multimap's key order.
   */
  private NavFlowInfo computeAutoFlowInfo(Multimap<Element, EntryInfo> entryInfosByIntraPanelNavFlow) {
    boolean keepDebugInfos = !Strings.isNullOrEmpty(System.getProperty("wr.runInfoDebugDir"));
    DataReasons paramsReasons = keepDebugInfos ? DataReasons.create("Full", "Selective") : DataReasons.<Datum>fake();

    Element autoNavFlow = null;
    for (Element intraPanelNavFlow : entryInfosByIntraPanelNavFlow.keySet()) {
      if (ModelDOM.isAutoFlow(intraPanelNavFlow)) {
        autoNavFlow = intraPanelNavFlow;
        break;
      }
    }
    if (autoNavFlow == null) {
      throw new AnalyzeException("Unable to find auto-navigation-flow navigations");
    }
    
    Function<Datum, String> datumToId = new Function<Datum, String>() {
      public String apply(Datum d) {
        return d.getId();
      }
    };
    ImmutableSetCollector<String> fullParamsIdsColl = ImmutableSetCollector.create();
    ImmutableSetCollector<String> selectiveParamsIdsColl = ImmutableSetCollector.create();
    boolean[] refreshModes = new boolean[2]; // [0] is full, [1] is selective
    Collector<Datum> fullParamsColl = Collectors.transform(datumToId, fullParamsIdsColl);
    Collector<Datum> selectiveParamsColl = Collectors.transform(datumToId, selectiveParamsIdsColl);
    DataReasons fullParamsReasons = paramsReasons.filteredTo("Full");
    DataReasons selectiveParamsReasons = paramsReasons.filteredTo("Selective");

    Collection<EntryInfo> entryInfos = entryInfosByIntraPanelNavFlow.get(autoNavFlow);
    if (!entryInfos.isEmpty()) {
      computeDataPreservedForEntry(entryInfos, fullParamsColl, selectiveParamsColl, fullParamsReasons, selectiveParamsReasons);
    }
    // Add the external inputs post-propagated by the other intra-panel navigations
    for (EntryInfo otherEntryInfo : entryInfosByIntraPanelNavFlow.values()) {
      for (Datum d : otherEntryInfo.entryNav.postPropagatedFlowInputs) {
        if (WebappDatum.isExternalInput(d)) {
          if (otherEntryInfo.entryNav.isSelectiveRefresh()) {
            selectiveParamsColl.add(d);
            selectiveParamsReasons.add(d, "post-propagation of %s", otherEntryInfo);
          } else {
            fullParamsColl.add(d);
            fullParamsReasons.add(d, "post-propagation of %s", otherEntryInfo);
          }
        }
      }
    }
    
    if (!entryInfos.isEmpty()) {
      for (EntryInfo entryInfo : entryInfos) {
        if (entryInfo.entryNav.isSelectiveRefresh()) {
          refreshModes[1] = true;
          if (refreshModes[0]) {
            break;
          }
        } else {
          refreshModes[0] = true;
          if (refreshModes[1]) {
            break;
          }
        }
      }
    } else {
      refreshModes[0] = true;
    }

    return new NavFlowInfo(refreshModes[0], refreshModes[1], fullParamsIdsColl.build(), selectiveParamsIdsColl.build(), Optional.of(paramsReasons));
  }

  /**
   * Indexes which components read each datum through propagation or operation nodes. Panel data is
   * the computer's panel inputs plus the external outputs of the interaction tied to each
   * post-propagated flow. Each datum becomes a PanelParam. Url fragments and the fixed names link,
   * nav, so, ajax and ajaxRefresh follow, plus mc when the panel sits in a hybrid module without a
   * content page.
   */
  private Set<PanelParam> computePanelParameters(Collection<EntryNavigation> entryNavs, Collection<Plan> panelPlansSelective) {
    Multimap<Datum, Element> compsByInputDatum;
    ImmutableMultimap.Builder<Datum, Element> builder = ImmutableSetMultimap.builder();
    for (Node node : panelAnalyzer.getAllNodes()) {
      Element panelComp;
      if (node instanceof PropagationNode) {
        panelComp = ((PropagationNode) node).getIFComponent();
      } else if (node instanceof OperationNode) {
        panelComp = ((OperationNode) node).getIFComponent();
      } else {
        continue;
      }

      for (Datum input : node.getInputs()) {
        builder.put(input, panelComp);
      }
    }

    compsByInputDatum = builder.build();

    ImmutableSet.Builder<PanelParam> parameters = ImmutableSet.builder();

    ImmutableSet.Builder<Datum> panelDataBuilder = ImmutableSet.builder();
    // A new computer instance, separate from the one the constructor used for navigations.
    PanelModelComputer computer = new PanelModelComputer(panel, modelProvider);
    panelDataBuilder.addAll(computer.computePanelInputs());

    for (EntryNavigation entryNav : entryNavs) {
      if (entryNav.postPropagatedFlowId != null) {
        Element postPropagatedFlow = this.xp.getById(entryNav.postPropagatedFlowId);
        for (Datum datum : getManualPropagatedData(this.panelAnalyzer, postPropagatedFlow)) {
          panelDataBuilder.add(datum);
        }
      }
    }

    Set<Datum> panelData = panelDataBuilder.build();
    Set<Datum> confidentialData = computer.filterConfidentialInputs(panelData);

    for (Datum datum : panelData) {
      // The flag is set only when the datum's storage is the local-context copy of the form.
      boolean preservedByForm = WebappStorage.LOCAL_CONTEXT_COPY_OF_FORM.equals(datum.getStorage());
      String formPreserveGroup = datum instanceof WebappDatum ? ((WebappDatum) datum).getFormPreserveGroup() : null;
      boolean confidential = confidentialData.contains(datum);

      Collection<Element> panelComps = compsByInputDatum.get(datum);
      String panelCompId;
      // No reading component gives a null component id, and exactly one gives that component's id.
      // More than one trips the assertion and otherwise falls back to null.
      if (panelComps.isEmpty()) {
        panelCompId = null;
      }
      else if (panelComps.size() == 1) {
        panelCompId = panelComps.iterator().next().attributeValue("id");
      } else {
        assert false : "Panel parameter " + datum + " is used by multiple components (" + panelComps + ")";
        panelCompId = null;
      }
      parameters.add(new PanelParam(datum.getId(), preservedByForm, formPreserveGroup, confidential, panelCompId));
    }

    // The single-argument split breaks on whitespace. A missing attribute adds nothing.
    for (String urlFragment : StringUtils.split(panel.attributeValue("urlFragment", ""))) {
      parameters.add(new PanelParam(urlFragment));
    }

    // ImmutableSet uses PanelParam.equals, which ignores the confidential flag, so these fixed
    // names are dropped only if an identical parameter is already present.
    parameters.add(new PanelParam("link"));
    parameters.add(new PanelParam("nav"));
    parameters.add(new PanelParam("so"));
    Element parentHybridModuleDef = Elements.selectSingleElement(panel, "ancestor::HybridModuleDefinition");
    if (parentHybridModuleDef != null) {
      if (Strings.isNullOrEmpty(parentHybridModuleDef.attributeValue("contentPage", ""))) {
        parameters.add(new PanelParam("mc"));
      }
    }
    parameters.add(new PanelParam("ajax"));
    parameters.add(new PanelParam("ajaxRefresh"));

    return parameters.build();
  }

  /**
   * Label that toString puts before the panel id.
   */
  protected abstract String getLabel();

  public Element getPanel() {
    return panel;
  }

  public SideEffects getKnownSideEffects() {
    return knownSideEffects;
  }

  public List<EntryNavigation> getEntryNavigations() {
    return entryNavs;
  }

  /**
   * Package-private. Returns null for a flow that activates neither an entry nor an exit.
   */
  NavFlowInfo getNavFlowInfo(Element navFlow) {
    return navFlowInfos.get(navFlow);
  }

  public List<String> getContextInitServiceIds() {
    return contextInitServiceIds;
  }

  public List<ContextInit> getContextInits() {
    return contextInits;
  }

  public List<UselessPreserve> getUselessPreserves() {
    return uselessPreserves;
  }

  public FlowSequence getDefaultFlowSequence() {
    return defaultFlowSequence;
  }

  /**
   * Values come in LinkSequence document order, since ImmutableMap keeps insertion order.
   */
  public Collection<FlowSequence> getCustomFlowSequences() {
    return customFlowSequences.values();
  }

  public Collection<FlowPropagations> getCustomFlowPropagations() {
    return customFlowPropagations;
  }

  public List<ComponentComputation> getComponentComputations() {
    return componentComputations;
  }

  public List<VariableComputation> getVariableComputations() {
    return variableComputations;
  }

  public List<LayoutComputation> getLayoutComputations() {
    return layoutComputations;
  }

  public boolean isFlowIdsRequired() {
    return navFlowIdRequired;
  }

  public NavFlowInfo getAutoFlowInfo() {
    return autoNavFlowInfo;
  }

  public Set<PanelParam> getParameters() {
    return parameters;
  }

  /**
   * One group of panel plans for one entry navigation. Equality and hashing follow the identity of
   * entryNav, so two infos are equal only when they share the same EntryNavigation object.
   */
  private final static class EntryInfo {

    private final Element panel;
    private final Collection<Element> xorPages;
    private final EntryNavigation entryNav;

    private final Optional<Element> intrapanelActivationNavFlow;
    private final Set<Datum> navFlowNeededInputs;
    private final boolean hasChain;

    private final Map<EntryScenario, Plan> panelPlans;

    private final Optional<Plan> linkPlan;
    private final Optional<Plan> chainPlan;

    private EntryInfo(Element panel, Collection<Element> xorPages, EntryNavigation entryNav, Optional<Element> intrapanelActivationNavFlow, Set<Datum> navFlowNeededInputs, boolean hasChain, Map<PanelScenario, Plan> panelPlans, Optional<Plan> linkPlan, Optional<Plan> chainPlan) {
      this.panel = panel;
      this.xorPages = ImmutableList.copyOf(xorPages);
      this.entryNav = entryNav;
      // Throws IllegalArgumentException when needed inputs are given for an entry that is not an
      // intra-panel activation.
      Preconditions.checkArgument(navFlowNeededInputs.isEmpty() || intrapanelActivationNavFlow.isPresent(), "Intra-panel activating navigation flow must be present when there are needed inputs");
      this.intrapanelActivationNavFlow = intrapanelActivationNavFlow;
      this.navFlowNeededInputs = ImmutableSet.copyOf(navFlowNeededInputs);
      this.hasChain = hasChain;

      // entryNav is assigned before this loop, which matters because EntryScenario equality goes
      // through EntryInfo.equals on entryNav. ImmutableMap rejects duplicate keys, so the given
      // scenarios must have distinct side effects.
      ImmutableMap.Builder<EntryScenario, Plan> map = ImmutableMap.builder();
      for (Map.Entry<PanelScenario, Plan> entry : panelPlans.entrySet()) {
        PanelScenario panelScenario = entry.getKey();
        Plan plan = entry.getValue();
        map.put(new EntryScenario(this, panelScenario.sideEffect), plan);
      }
      this.panelPlans = map.build();
      this.linkPlan = linkPlan;
      this.chainPlan = chainPlan;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof EntryInfo)) {
        return false;
      }
      EntryInfo that = (EntryInfo) obj;
      if (this.entryNav == that.entryNav) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(this.entryNav);
    }

    @Override
    public String toString() {
      return "EntryNavigation: " + this.entryNav;
    }
  }

  /**
   * Map key for one plan of an entry. It pairs the owning EntryInfo with the scenario's side
   * effect, which may be absent.
   */
  private final static class EntryScenario {
    private final EntryInfo entryInfo;
    private final OptionalDatum sideEffect;

    private EntryScenario(EntryInfo entryInfo, OptionalDatum sideEffect) {
      this.entryInfo = entryInfo;
      this.sideEffect = sideEffect;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof EntryScenario)) {
        return false;
      }
      EntryScenario that = (EntryScenario) obj;
      if (ObjectUtils.equals(this.entryInfo, that.entryInfo) && ObjectUtils.equals(this.sideEffect, that.sideEffect)) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(this.entryInfo) ^ ObjectUtils.hashCode(this.sideEffect);
    }

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append(entryInfo.toString());
      s.append(SystemUtils.LINE_SEPARATOR);
      s.append("Side effect: " + this.sideEffect);
      s.append(SystemUtils.LINE_SEPARATOR);
      return s.toString();
    }
  }

  /**
   * An exit navigation seen from this panel. Equality and hashing follow the identity of exitNav.
   */
  private final static class ExitInfo {
    private final Element panel;
    private final ExitNavigation exitNav;

    private ExitInfo(Element panel, ExitNavigation exitNav) {
      this.panel = panel;
      this.exitNav = exitNav;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof ExitInfo)) {
        return false;
      }
      ExitInfo that = (ExitInfo) obj;
      if (this.exitNav == that.exitNav) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(this.exitNav);
    }

    @Override
    public String toString() {
      return "ExitNavigation: " + this.exitNav;
    }
  }

  /**
   * An outgoing navigation's activating flow and the inputs that flow needs. toString shows the
   * flow id.
   */
  public static final class ExitNavigation {
    private final Element activationNavFlow;
    private final Set<Datum> navFlowNeededInputs;

    private ExitNavigation(Element activationNavFlow, Set<Datum> linkNeededInputs) {
      this.activationNavFlow = activationNavFlow;
      this.navFlowNeededInputs = ImmutableSet.copyOf(linkNeededInputs);
    }

    @Override
    public String toString() {
      return String.valueOf(this.activationNavFlow.attributeValue("id"));
    }
  }

  /**
   * One entry navigation. Its id is set once after sorting. compareTo and hashCode both use the
   * id, so neither may be called before identifyNavigations has run.
   */
  public final static class EntryNavigation implements Comparable<EntryNavigation> {
    private String id = null;
    private final List<String> flowIds;

    private final boolean selectiveRefresh;
    private final boolean nonContextual;
    private final boolean interView;
    private final boolean interViewDynamic;
    private final List<ParameterCondition> parameterConditions;

    private final String postPropagatedFlowId;
    private final Set<Datum> postPropagatedFlowInputs;

    private final SideEffects sideEffects;

    private EntryNavigation(List<String> flowIds, boolean selectiveRefresh, boolean nonContextual, boolean interView, boolean interViewDynamic, List<ParameterCondition> parameterConditions, String postPropagatedFlowId, Set<Datum> postPropagatedFlowInputs, SideEffects sideEffects) {
      this.flowIds = ImmutableList.copyOf(flowIds);
      this.selectiveRefresh = selectiveRefresh;
      this.nonContextual = nonContextual;
      this.interView = interView;
      this.interViewDynamic = interViewDynamic;
      this.parameterConditions = parameterConditions != null ? ImmutableList.copyOf(parameterConditions) : ImmutableList.<ParameterCondition>of();
      this.postPropagatedFlowId = postPropagatedFlowId;
      this.postPropagatedFlowInputs = postPropagatedFlowInputs;
      this.sideEffects = sideEffects;
    }

    void setId(String id) {
      assert id != null;
      assert this.id == null : "Cannot set id more than once";
      this.id = id;
    }

    public String getId() {
      assert this.id != null : "Id not available";
      return this.id;
    }

    @SemanticSorted
    public List<String> getFlowIds() {
      return flowIds;
    }

    public boolean isSelectiveRefresh() {
      return selectiveRefresh;
    }

    public boolean isNonContextual() {
      return nonContextual;
    }

    public boolean isInterView() {
      return interView;
    }

    public boolean isInterViewDynamic() {
      return interViewDynamic;
    }

    public List<ParameterCondition> getParameterConditions() {
      return parameterConditions;
    }

    public String getPostPropagatedFlowId() {
      return postPropagatedFlowId;
    }

    public SideEffects getSideEffects() {
      return sideEffects;
    }

    @Override
    public int compareTo(EntryNavigation o) {
      // Numeric comparison, so "10" sorts after "9", which plain string order would not do.
      return Integer.valueOf(this.id).compareTo(Integer.valueOf(o.id));
    }

    @Override
    public int hashCode() {
      return this.id.hashCode();
    }

    @Override
    public String toString() {
      return this.id != null ? this.id : "<no id>";
    }
  }

  /**
   * A condition that one external parameter must take one of a set of values, optionally with the
   * previous values it must have come from. A null prevValues means there is no previous-value
   * condition.
   */
  public final static class ParameterCondition implements Comparable<ParameterCondition> {
    private final String paramName;
    private final Set<String> paramValues;
    private final Set<String> paramPrevValues;

    private ParameterCondition(String paramName, Set<String> paramValues, Set<String> paramPrevValues) {
      this.paramName = paramName;
      this.paramValues = ImmutableSet.copyOf(paramValues);
      this.paramPrevValues = paramPrevValues != null ? ImmutableSet.copyOf(paramPrevValues) : null;
    }

    public String getParamName() {
      return paramName;
    }

    public Set<String> getParamValues() {
      return paramValues;
    }

    public Set<String> getParamPrevValues() {
      return paramPrevValues;
    }

    @Override
    public int compareTo(ParameterCondition o) {
      // Orders by a text key of name, sorted values and sorted previous values. A null set becomes
      // "null" through concatenation, so name p, values {b, a} and no previous values give
      // "p|a,b|null".
      String key1 = this.paramName + '|' + toSortedSetString(this.paramValues) + '|' + toSortedSetString(this.paramPrevValues);
      String key2 = o.paramName + '|' + toSortedSetString(o.paramValues) + '|' + toSortedSetString(o.paramPrevValues);
      return key1.compareTo(key2);
    }

    /**
     * Returns null for a null set. Otherwise the set's elements are sorted and joined with commas.
     */
    private static String toSortedSetString(Set<String> set) {
      if (set == null) {
        return null;
      }
      List<String> strings = Lists.newArrayList(set);
      Collections.sort(strings);
      return Joiner.on(",").join(strings);
    }
  }

  /**
   * Links a navigated flow id to a custom flow sequence. compareTo orders by the flow id and then
   * by sequence name.
   */
  public static final class FlowPropagations implements Comparable<FlowPropagations> {
    private final String navigatedFlowId;
    private final FlowSequence flowSequence;

    private FlowPropagations(String navigatedFlowId, FlowSequence flowSequence) {
      this.navigatedFlowId = navigatedFlowId;
      this.flowSequence = flowSequence;
    }

    public String getNavigatedFlowId() {
      return navigatedFlowId;
    }

    public FlowSequence getFlowSequence() {
      return flowSequence;
    }

    @Override
    public int compareTo(FlowPropagations o) {
      int c = this.navigatedFlowId.compareTo(o.navigatedFlowId);
      if (c == 0) {
        return this.flowSequence.compareTo(o.flowSequence);
      }
      return c;
    }
  }

  /**
   * A named or default ordered list of flow ids. Ordering looks only at the name, with the unnamed
   * default first.
   */
  public final static class FlowSequence implements Comparable<FlowSequence> {
    private final String name;
    private final List<String> flowIds;

    private FlowSequence(String name, List<String> linkIds) {
      this.name = name;
      this.flowIds = ImmutableList.copyOf(linkIds);
    }

    public String getName() {
      return name;
    }

    @SemanticSorted
    public List<String> getFlowIds() {
      return flowIds;
    }

    @Override
    public int compareTo(FlowSequence o) {
      // The default sequence has no name
      return Ordering.<String>natural().nullsFirst().compare(this.name, o.name);
    }
  }

  /**
   * Shared base for conditions tied to a set of entry navigations. A SideEffects that covers every
   * known side effect is stored as null, so null means the condition does not depend on side
   * effects. compareTo orders by the difference of the navigation sets' hash codes and treats a
   * missing set as equal to anything.
   */
  private abstract static class AbstractScenarioCondition implements Comparable<AbstractScenarioCondition> {
    private final Set<EntryNavigation> entryNavigations;
    private final SideEffects sideEffects;

    protected AbstractScenarioCondition(Set<EntryNavigation> entryNavigations, SideEffects sideEffects) {
      this.entryNavigations = entryNavigations != null ? ImmutableSet.copyOf(entryNavigations) : null;
      // sideEffects must not be null, because isAll() is called on it.
      this.sideEffects = !sideEffects.isAll() ? sideEffects : null;
    }

    public Set<EntryNavigation> getEntryNavigations() {
      return entryNavigations;
    }

    public SideEffects getSideEffects() {
      return sideEffects;
    }

    @Override
    public int compareTo(AbstractScenarioCondition o) {
      // Conditions lacking entry navigations are treated as equal to any other
      if (this.entryNavigations != null && o.entryNavigations != null) {
        return this.entryNavigations.hashCode() - o.entryNavigations.hashCode();
      } else {
        return 0;
      }
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof AbstractScenarioCondition)) {
        return false;
      }
      AbstractScenarioCondition that = (AbstractScenarioCondition) obj;
      if (Objects.equal(this.entryNavigations, that.entryNavigations)
          && Objects.equal(this.sideEffects, that.sideEffects)) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Hashes only the navigation set. This agrees with equals, since equal conditions always
      // have equal sets.
      return Objects.hashCode(this.entryNavigations);
    }
  }

  public final static class NavigationCondition extends AbstractScenarioCondition {
    private final boolean selectiveRefresh;

    private NavigationCondition(boolean selectiveRefresh, Set<EntryNavigation> entryNavigations, SideEffects sideEffects) {
      super(entryNavigations, sideEffects);
      this.selectiveRefresh = selectiveRefresh;
    }

    public boolean isSelectiveRefresh() {
      return selectiveRefresh;
    }

    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      if (!(obj instanceof NavigationCondition)) {
        return false;
      }
      NavigationCondition that = (NavigationCondition) obj;
      if (this.selectiveRefresh == that.selectiveRefresh) {
        return true;
      }
      return false;
    }
  }

  /**
   * A condition under which a form component's properties are refreshed. refreshAll comes from
   * isRefreshFormAllScenario, and renewedInputs holds the ids of the fresh external inputs.
   */
  public final static class RefreshFormInfo extends AbstractScenarioCondition {
    private final boolean selectiveRefresh;
    private final boolean refreshAll;
    private final Set<String> renewedInputs;

    private RefreshFormInfo(boolean selectiveRefresh, Set<EntryNavigation> entryNavigations, SideEffects sideEffects, boolean refreshAll, Set<String> renewedInputs) {
      super(entryNavigations, sideEffects);
      this.selectiveRefresh = selectiveRefresh;
      this.refreshAll = refreshAll;
      this.renewedInputs = renewedInputs;
    }

    public boolean isSelectiveRefresh() {
      return selectiveRefresh;
    }

    public boolean isRefreshAll() {
      return refreshAll;
    }

    public Set<String> getRenewedInputs() {
      return renewedInputs;
    }

    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      if (!(obj instanceof RefreshFormInfo)) {
        return false;
      }
      RefreshFormInfo that = (RefreshFormInfo) obj;
      if (this.selectiveRefresh == that.selectiveRefresh
          && this.refreshAll == that.refreshAll
          && Objects.equal(this.renewedInputs, that.renewedInputs)) {
        return true;
      }
      return false;
    }
  }

  /**
   * Navigations for which some preserved parameters are unneeded. The futile names hold parameters
   * with no use, and the renewed names hold parameters that plan nodes produce again.
   */
  public final static class UselessPreserve extends AbstractScenarioCondition {
    private final List<String> futileParamNames;
    private final List<String> renewedParamNames;

    private UselessPreserve(Set<EntryNavigation> entryNavigations, SideEffects sideEffects, List<String> futileParamNames, List<String> renewedParamNames) {
      super(entryNavigations, sideEffects);
      this.futileParamNames = ImmutableList.copyOf(futileParamNames);
      this.renewedParamNames = ImmutableList.copyOf(renewedParamNames);
    }

    public List<String> getFutileParamNames() {
      return futileParamNames;
    }

    public List<String> getRenewedParamNames() {
      return renewedParamNames;
    }

    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      if (!(obj instanceof UselessPreserve)) {
        return false;
      }
      UselessPreserve that = (UselessPreserve) obj;
      if (Objects.equal(this.futileParamNames, that.futileParamNames)
          && Objects.equal(this.renewedParamNames, that.renewedParamNames)) {
        return true;
      }
      return false;
    }
  }

  /**
   * Initial value for an XOR page parameter. compareTo orders by "param|value".
   */
  public final static class ContextInit implements Comparable<ContextInit> {
    private final String targetParam;
    private final String value;

    private ContextInit(String targetParam, String value) {
      this.targetParam = targetParam;
      this.value = value;
    }

    public String getTargetParam() {
      return targetParam;
    }

    public String getValue() {
      return value;
    }

    @Override
    public int compareTo(ContextInit o) {
      String key1 = new StringBuilder().append(this.targetParam).append('|').append(this.value).toString();
      String key2 = new StringBuilder().append(o.targetParam).append('|').append(o.value).toString();
      return key1.compareTo(key2);
    }
  }

  /**
   * Per-component run info, ordered by component id.
   */
  public final static class ComponentComputation implements Comparable<ComponentComputation> {
    private final String compId;
    private final boolean formBased;
    private final boolean layoutSupported;

    private final List<NavigationCondition> navigationConditions;
    private final List<RefreshFormInfo> refreshFormInfos;

    private ComponentComputation(String compId, boolean formBased, boolean layoutSupported, List<NavigationCondition> navigationConditions, List<RefreshFormInfo> refreshFormInfos) {
      this.compId = compId;
      this.formBased = formBased;
      this.layoutSupported = layoutSupported;
      this.navigationConditions = navigationConditions != null ? ImmutableList.copyOf(navigationConditions) : ImmutableList.<NavigationCondition>of();
      this.refreshFormInfos = refreshFormInfos != null ? ImmutableList.copyOf(refreshFormInfos) : ImmutableList.<RefreshFormInfo>of();
    }

    public String getComponentId() {
      return compId;
    }

    public boolean isFormBased() {
      return formBased;
    }

    public boolean isLayoutSupported() {
      return layoutSupported;
    }

    public List<NavigationCondition> getNavigationConditions() {
      return navigationConditions;
    }

    public List<RefreshFormInfo> getRefreshFormInfos() {
      return refreshFormInfos;
    }

    @Override
    public int compareTo(ComponentComputation o) {
      return compId.compareTo(o.compId);
    }
  }

  public final static class VariableComputation implements Comparable<VariableComputation> {
    private final String variableId;
    private final String variableName;
    private final String variableType;
    private final String compId;
    private final String sourceParam;
    private final String sourceSessionParam;
    private final String value;

    private final List<NavigationCondition> navigationConditions;

    private VariableComputation(String variableId, String variableName, String variableType, String compId, String sourceParam, String sourceSessionParam, String value, List<NavigationCondition> navigationConditions) {
      this.variableId = variableId;
      this.variableName = variableName;
      this.variableType = variableType;
      // Source component, parameter and session parameter are kept only when a component id is
      // given. Otherwise all three are null.
      if (compId != null) {
        this.compId = compId;
        this.sourceParam = sourceParam;
        this.sourceSessionParam = sourceSessionParam;
      } else {
        this.compId = null;
        this.sourceParam = null;
        this.sourceSessionParam = null;
      }
      this.value = value;
      this.navigationConditions = navigationConditions != null ? ImmutableList.copyOf(navigationConditions) : ImmutableList.<NavigationCondition>of();
    }

    public String getVariableId() {
      return variableId;
    }

    public String getVariableName() {
      return variableName;
    }

    public String getVariableType() {
      return variableType;
    }

    public String getComponentId() {
      return compId;
    }

    public String getSourceParam() {
      return sourceParam;
    }

    public String getSourceSessionParam() {
      return sourceSessionParam;
    }

    public String getValue() {
      return value;
    }

    public List<NavigationCondition> getNavigationConditions() {
      return navigationConditions;
    }

    @Override
    public int compareTo(VariableComputation o) {
      return this.variableId.compareTo(o.variableId);
    }
  }

  /**
   * Per-layout-element run info nested like the layout tree, ordered by layout id with null ids
   * first.
   */
  public static final class LayoutComputation implements Comparable<LayoutComputation> {
    private final String layoutId;
    private final String compId;
    private final List<NavigationCondition> navigationConditions;
    private final List<LayoutComputation> layoutComputations;

    private LayoutComputation(String layoutId, String compId, List<NavigationCondition> navigationConditions, List<LayoutComputation> layoutComputations) {
      this.layoutId = layoutId;
      this.compId = compId;
      this.navigationConditions = navigationConditions != null ? ImmutableList.copyOf(navigationConditions) : ImmutableList.<NavigationCondition>of();
      this.layoutComputations = layoutComputations != null ? ImmutableList.copyOf(layoutComputations) : ImmutableList.<LayoutComputation>of();
    }

    public String getLayoutId() {
      return layoutId;
    }

    public String getComponentId() {
      return compId;
    }

    public List<NavigationCondition> getNavigationConditions() {
      return navigationConditions;
    }

    public List<LayoutComputation> getLayoutComputations() {
      return layoutComputations;
    }

    @Override
    public int compareTo(LayoutComputation o) {
      return Ordering.<String>natural().nullsFirst().compare(layoutId, o.layoutId);
    }
  }

  /**
   * A parameter the panel accepts. The one-argument constructor makes a plain named parameter with
   * no form or component data.
   */
  public final static class PanelParam implements Comparable<PanelParam> {
    private final String id;
    private final boolean preservedByForm;
    private final String formPreserveGroup;
    private final boolean confidential;
    private final String compId;

    private PanelParam(String id) {
      this(id, false, null, false, null);
    }

    private PanelParam(String id, boolean preservedByForm, String formPreserveGroup, boolean confidential, String compId) {
      this.id = id;
      this.preservedByForm = preservedByForm;
      this.formPreserveGroup = formPreserveGroup;
      this.confidential = confidential;
      this.compId = compId;
    }

    public String getId() {
      return id;
    }

    public boolean isPreservedByForm() {
      return preservedByForm;
    }

    public String getFormPreserveGroup() {
      return formPreserveGroup;
    }

    public boolean isConfidential() {
      return confidential;
    }

    public String getComponentId() {
      return compId;
    }

    @Override
    public int compareTo(PanelParam o) {
      // Ties on id are broken by component id, with null treated as "".
      int c = this.id.compareTo(o.id);
      if (c == 0) {
        String key1 = this.compId != null ? this.compId : "";
        String key2 = o.compId != null ? o.compId : "";
        return key1.compareTo(key2);
      }
      return c;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof PanelParam)) {
        return false;
      }
      PanelParam that = (PanelParam) obj;
      if (this.id.equals(that.id)
          && this.preservedByForm == that.preservedByForm
          && Objects.equal(this.formPreserveGroup, that.formPreserveGroup)
          && Objects.equal(this.compId, that.compId)) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Hashes only the id. This agrees with equals, since equal parameters always share an id.
      return this.id.hashCode();
    }
  }

  /**
   * Finds the one entry gate shared by every plan of the scenario's entry; the assertions expect
   * exactly one. Form properties count as preserved when the gate is a WebappGate that does not
   * discard them. If the component is activated, the whole form refreshes unless the form is
   * preserved. If not, it refreshes only for a full-refresh entry with a chain whose form is not
   * preserved.
   */
  private boolean isRefreshFormAllScenario(final Element panelComp, final EntryScenario scen) {
    final EntryInfo entryInfo = scen.entryInfo;

    Gate panelEntryGate = null;
    for (Plan panelPlan : entryInfo.panelPlans.values()) {
      Gate gate = panelPlan.getEntryGate();
      if (panelEntryGate == null) {
        panelEntryGate = gate;
      } else {
        assert panelEntryGate == gate : "Navigation includes a set of plans with different entry gates";
      }
    }
    assert panelEntryGate != null : "No entry gate found for navigation";

    final boolean preserveForm = panelEntryGate instanceof WebappGate && !((WebappGate) panelEntryGate).isDiscardFormProperties();
    final boolean activates = startsMachingMetaConditions(OperationNode.ofPanelComponent(panelComp, modelProvider), scen);

    if (!activates) {
      if (!entryInfo.entryNav.selectiveRefresh && !preserveForm && entryInfo.hasChain) {
        return true;
      }
    } else {
      if (!preserveForm) {
        return true;
      }
    }
    return false;
  }

  /**
   * True for non-intra-panel entries and for plans that renew the panel-refresh datum. False when
   * the node has no meta conditions. Otherwise true only if every expected value is among the
   * possible values and at least one datum was renewed. With condition m = "x": renewing m to "x"
   * gives true, while assumed m in {x, y} without renewal gives false.
   */
  private boolean startsMachingMetaConditions(Node node, EntryScenario scen) {
    assert node != null;
    if (!scen.entryInfo.intrapanelActivationNavFlow.isPresent()) {
      return true; // Not an intra-panel navigation
    }
    final Plan panelPlan = scen.entryInfo.panelPlans.get(scen);
    if (panelPlan.getRenewedInputs().contains(WebappDatum.ofPanelRefresh())) {
      return true; // No conditions when doing a refresh operation
    }
    if (node.getMetaConditions().isEmpty()) {
      return false; // No conditions at all
    }

    boolean conditionsMatch = true;
    boolean oneMetumChanged = false;
    for (Map.Entry<Datum, String> cond : node.getMetaConditions().entrySet()) {
      Datum d = cond.getKey();
      final String expectedValue = cond.getValue();
      final Set<String> possibleActualValues;
      final boolean changed;
      if (panelPlan.getRenewedMetaValues().containsKey(d)) {
        possibleActualValues = ImmutableSet.of(panelPlan.getRenewedMetaValues().get(d));
        changed = true;
      } else if (panelPlan.getAssumedMetaValues().containsKey(d)) {
        possibleActualValues = panelPlan.getAssumedMetaValues().get(d);
        changed = false;
      } else {
        possibleActualValues = ImmutableSet.of();
        changed = false;
      }
      // The loop keeps running after a mismatch so that the changed flag is still collected for
      // every condition.
      if (conditionsMatch && !possibleActualValues.contains(expectedValue)) {
        conditionsMatch = false;
      }
      if (!oneMetumChanged && changed) {
        oneMetumChanged = true;
      }
    }
    return conditionsMatch && oneMetumChanged;
  }

  /**
   * Returns a live Sets.difference view of the executed nodes without the entry and exit gates of
   * the given model. The callers compare these views with equals.
   */
  private Set<Node> getExecutedNodesNoGates(Plan plan, Model gatesModel) {
    assert plan != null;
    Set<Gate> gates = Sets.union(gatesModel.getEntryGates(), gatesModel.getExitGates());
    return Sets.difference(plan.getExecutedNodes(), gates);
  }

  /**
   * Collects the external inputs read by every non-gate node, plus each external meta-condition
   * datum together with the datum for its previous value.
   */
  static final Set<Datum> getAllEntranceInputData(Analyzer panelAnalyzer) {
    ImmutableSet.Builder<Datum> data = ImmutableSet.builder();
    for (Node node : panelAnalyzer.getAllNodes()) {
      if (node instanceof Gate) {
        continue;
      }
      for (Datum datum : node.getInputs()) {
        if (WebappDatum.isExternalInput(datum)) {
          data.add(datum);
        }
      }
      for (Datum datum : node.getMetaConditions().keySet()) {
        if (WebappDatum.isExternalInput(datum)) {
          data.add(datum);
          data.add(WebappDatum.ofPreviousDatumValue(datum));
        }
      }
    }

    return data.build();
  }

  /**
   * Uses the first interaction node whose navigation flow is the same element instance and returns
   * that node's external outputs. Returns an empty set when no interaction matches.
   */
  private static final Set<Datum> getManualPropagatedData(Analyzer panelAnalyzer, Element navFlow) {
    for (InteractionNode interaction : panelAnalyzer.getAllNodes(InteractionNode.class)) {
      if (interaction.getNavigationFlow() == navFlow) {
        final ImmutableSet.Builder<Datum> data = ImmutableSet.builder();
        for (final Datum datum : interaction.getOutputs()) {
          if (WebappDatum.isExternalInput(datum)) {
            data.add(datum);
          }
        }
        return data.build();
      }
    }
    return ImmutableSet.of();
  }

  /**
   * Entry point for a group of entries. It delegates down to each scenario, and a null or empty
   * collection adds nothing.
   */
  private static final void computeDataPreservedForEntry(Collection<EntryInfo> entryInfos, Collector<Datum> fullData, Collector<Datum> selectiveData, DataReasons fullReasons, DataReasons selectiveReasons) {
    if (entryInfos == null || entryInfos.isEmpty()) {
      return;
    }
    for (EntryInfo entryInfo : entryInfos) {
      computeDataPreservedForEntry(entryInfo, fullData, selectiveData, fullReasons, selectiveReasons);
    }
  }

  private static final void computeDataPreservedForEntry(EntryInfo entryInfo, Collector<Datum> fullData, Collector<Datum> selectiveData, DataReasons fullReasons, DataReasons selectiveReasons) {
    for (EntryScenario scenario : entryInfo.panelPlans.keySet()) {
      computeDataPreservedForEntry(scenario, fullData, selectiveData, fullReasons, selectiveReasons);
    }
  }

  /**
   * Adds to the collector that matches the entry's refresh type. Non-contextual entries add
   * nothing. Otherwise it adds the external inputs the activation needs, external assumed and
   * fixed meta parameters, every XOR page datum, the plan's needed inputs, external renewed
   * inputs, and the module context when the panel sits in a hybrid module without a content page.
   */
  private static final void computeDataPreservedForEntry(EntryScenario scenario, Collector<Datum> fullData, Collector<Datum> selectiveData, DataReasons fullReasons, DataReasons selectiveReasons) {

    final EntryInfo entryInfo = scenario.entryInfo;
    final Plan panelPlan = entryInfo.panelPlans.get(scenario);
    final Element panel = entryInfo.panel;

    if (entryInfo.entryNav.isNonContextual()) {
      return; // Non-contextual navigations do not require preservation
    }

    if (entryInfo.intrapanelActivationNavFlow.isPresent()) {
      for (Datum d : entryInfo.navFlowNeededInputs) {
        if (WebappDatum.isExternalInput(d)) {
          if (entryInfo.entryNav.isSelectiveRefresh()) {
            selectiveData.add(d);
            selectiveReasons.add(d, "activation of %s", entryInfo);
          } else {
            fullData.add(d);
            fullReasons.add(d, "activation of %s", entryInfo);
          }
        }
      }
    }

    Set<Datum> metaParameters = ImmutableSet.<Datum>builder().addAll(panelPlan.getAssumedMetaValues().keySet()).addAll(panelPlan.getFixedMetaValues().keySet()).build();
    for (Datum d : metaParameters) {
      if (WebappDatum.isExternalInput(d)) {
        if (entryInfo.entryNav.isSelectiveRefresh()) {
          selectiveData.add(d);
          selectiveReasons.add(d, "unchanged meta-parameter after %s", entryInfo);
        } else {
          fullData.add(d);
          fullReasons.add(d, "unchanged meta-parameter after %s", entryInfo);
        }
      }
    }

    for (Element xorPage : entryInfo.xorPages) {
      Datum d = WebappDatum.ofXorPage(xorPage);
      if (entryInfo.entryNav.isSelectiveRefresh()) {
        selectiveData.add(d);
        selectiveReasons.add(d, "XOR page value of %s", entryInfo);
      } else {
        fullData.add(d);
        fullReasons.add(d, "XOR page value of %s", entryInfo);
      }
    }

    // Every needed input must be an external input. An internal one produces an error naming the
    // navigated flows, and any other kind produces a generic error.
    for (Datum d : panelPlan.getNeededInputs()) {
      if (!WebappDatum.isExternalInput(d)) {
        if (d instanceof WebappDatum && ((WebappDatum) d).isInternal()) {
          String meaning = ((WebappDatum) d).getMeaningMessage();
          throw new AnalyzeException(meaning + " is required for rendering the panel, but the component supplying it is being skipped when navigating " + Joiner.on(", ").join(entryInfo.entryNav.getFlowIds()));
        } else {
          throw new AnalyzeException("Input " + d + " should be preserved, however it not a webapp external input");
        }
      } else {
        if (entryInfo.entryNav.isSelectiveRefresh()) {
          selectiveData.add(d);
          selectiveReasons.add(d, "input needed for refresh after %s", entryInfo);
        } else {
          fullData.add(d);
          fullReasons.add(d, "input needed for refresh after %s", entryInfo);
        }
      }
    }
    for (Datum renewedInput : panelPlan.getRenewedInputs()) {
      if (WebappDatum.isExternalInput(renewedInput)) {
        if (entryInfo.entryNav.isSelectiveRefresh()) {
          selectiveData.add(renewedInput);
          selectiveReasons.add(renewedInput, "renewed input after %s", entryInfo);
        } else {
          fullData.add(renewedInput);
          fullReasons.add(renewedInput, "renewed input after %s", entryInfo);
        }
      }
    }

    // Must also add all the "special" parameters
    Element parentHybridModuleDef = Elements.selectSingleElement(panel, "ancestor::HybridModuleDefinition");
    if (parentHybridModuleDef != null) {
      if (Strings.isNullOrEmpty(parentHybridModuleDef.attributeValue("contentPage", ""))) {
        Datum moduleContext = WebappDatum.ofModuleContext();
        if (entryInfo.entryNav.isSelectiveRefresh()) {
          selectiveData.add(moduleContext);
          selectiveReasons.add(moduleContext, "module context of parent module definition");
        } else {
          fullData.add(moduleContext);
          fullReasons.add(moduleContext, "module context of parent module definition");
        }
      }
    }
  }

  /**
   * Exit counterpart with a single target collector, which computeNavFlowInfo forks into both
   * refresh modes. A null or empty collection adds nothing.
   */
  private static final void computeDataPreservedForExit(Collection<ExitInfo> exitInfos, Collector<Datum> data, DataReasons reasons) {
    if (exitInfos == null || exitInfos.isEmpty()) {
      return;
    }
    for (ExitInfo exitInfo : exitInfos) {
      computeDataPreservedForExit(exitInfo, data, reasons);
    }
  }

  /**
   * Adds the activation flow's external needed inputs and the module context when the panel sits
   * in a hybrid module without a content page.
   */
  private static final void computeDataPreservedForExit(ExitInfo exitInfo, Collector<Datum> data, DataReasons reasons) {
    Element panel = exitInfo.panel;

    for (Datum d : exitInfo.exitNav.navFlowNeededInputs) {
      if (WebappDatum.isExternalInput(d)) {
        data.add(d);
        reasons.add(d, "activation of %s", exitInfo);
      }
    }

    // Must also add all the "special" parameters
    Element parentHybridModuleDef = Elements.selectSingleElement(panel, "ancestor::HybridModuleDefinition");
    if (parentHybridModuleDef != null) {
      // isBlank treats a whitespace-only contentPage as missing.
      if (StringUtils.isBlank(parentHybridModuleDef.attributeValue("contentPage", ""))) {
        Datum d = WebappDatum.ofModuleContext();
        data.add(d);
        reasons.add(d, "module context of parent module definition");
      }
    }
  }

  /**
   * One group of equivalent scenarios. selectiveRefresh is a singleton set when grouping split by
   * refresh type and null otherwise. sideEffectData is null for the empty placeholder group, which
   * SideEffects turns into "all".
   */
  private final class GroupedEntryScenarios {
    final Set<Boolean> selectiveRefresh;
    final Set<EntryNavigation> entryNavs;
    final Set<Datum> sideEffectData;
    GroupedEntryScenarios(Set<Boolean> selectiveRefresh, Set<EntryNavigation> entryNavs, Set<Datum> sideEffectData) {
      this.selectiveRefresh = selectiveRefresh;
      this.entryNavs = entryNavs;
      this.sideEffectData = sideEffectData;
    }
  }

  /**
   * Returns a linked set whose first element is null, standing for "no side effect", followed by
   * the side-effect-input outputs of every incoming side-effect node.
   */
  private final class SideEffectInputsSupplier implements Supplier<Set<Datum>> {
    @Override
    public Set<Datum> get() {
      Set<Datum> inputs = Sets.newLinkedHashSet();

      inputs.add(null);
      for (SideEffectNode sideEffect : panelAnalyzer.getAllNodes(SideEffectNode.class)) {
        if (sideEffect.isIncoming()) {
          for (Datum d : sideEffect.getOutputs()) {
            if (WebappDatum.isSideEffectInput(d)) {
              inputs.add(d);
            }
          }
        }
      }

      return inputs;
    }
  }

  /**
   * Side-effect names for a condition. isAll() is true when the data is null or equals the known
   * set, and then the known set is used. Null becomes "-", local-context and session data become
   * their id, and special data becomes "#id#". With known {null, s1}, data {s1} gives all = false
   * and names {s1}, while null gives all = true and names {"-", s1}.
   */
  public static final class SideEffects implements Comparable<SideEffects> {
    private final boolean all;
    private final Set<String> names;

    private SideEffects(Set<Datum> sideEffectData, Set<Datum> knownSideEffectData) {
      assert knownSideEffectData != null;
      if (sideEffectData != null && !sideEffectData.equals(knownSideEffectData)) {
        all = false;
      } else {
        sideEffectData = knownSideEffectData;
        all = true;
      }
      ImmutableSet.Builder<String> namesBuilder = ImmutableSet.builder();
      for (Datum d : sideEffectData) {
        if (d == null) {
          namesBuilder.add("-");
          continue;
        }
        WebappStorage storage = (WebappStorage) d.getStorage();
        if (storage.isLocalContext()) {
          namesBuilder.add(d.getId());
        } else if (WebappStorage.SESSION_CONTEXT.equals(storage)) {
          namesBuilder.add(d.getId());
        } else if (WebappStorage.SPECIAL.equals(storage)) {
          namesBuilder.add("#" + d.getId() + "#");
        } else {
          assert false : "Side effect storage must be either a local context storage or the session storage";
        }
      }
      names = namesBuilder.build();
    }

    public boolean isAll() {
      return all;
    }

    public Set<String> getNames() {
      return names;
    }

    @Override
    public int compareTo(SideEffects o) {
      return hashCode() - o.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof SideEffects)) {
        return false;
      }
      SideEffects that = (SideEffects) obj;
      // Equality and hashing follow only the names, so the all flag does not take part.
      return Objects.equal(this.names, that.names);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(this.names);
    }
  }

  /**
   * Runs one pass per refresh type (false, then true) when splitting; otherwise it runs one
   * unfiltered pass. Each pass builds a TupleGrouper with an entry-navigation column and a
   * side-effect column and adds one tuple per scenario. Each grouped tuple becomes one
   * GroupedEntryScenarios.
   */
  private List<GroupedEntryScenarios> groupEquivalentScenarios(Collection<EntryScenario> scenarios, Collection<EntryInfo> entryInfos, boolean splitByRefreshType) {
    ImmutableList.Builder<GroupedEntryScenarios> groupedScenarios = ImmutableList.builder();

    // new Boolean[1] holds a single null, which the checks below read as "do not filter by refresh
    // type".
    Boolean[] refreshTypes = splitByRefreshType ? new Boolean[] { Boolean.FALSE, Boolean.TRUE } : new Boolean[1];
    for (Boolean refreshType : refreshTypes) {
      TupleGrouper grouper = new TupleGrouper();
      grouper.setReturnDontCares(true);

      ImmutableList.Builder<EntryNavigation> builder = ImmutableList.builder();
      for (EntryInfo entryInfo : entryInfos) {
        if (refreshType == null || entryInfo.entryNav.selectiveRefresh == refreshType.booleanValue()) {
          builder.add(entryInfo.entryNav);
        }
      }
      List<EntryNavigation> validEntryNavs = builder.build();

      TupleGrouper.Column<EntryNavigation> entryNavCol = grouper.addColumn(EntryNavigation.class, validEntryNavs, false);
      TupleGrouper.Column<Datum> sideEffectCol = grouper.addColumn(Datum.class, sideEffectInputs.get(), false);

      for (EntryScenario scenario : scenarios) {
        EntryNavigation entryNav = scenario.entryInfo.entryNav;
        if (refreshType == null || entryNav.selectiveRefresh == refreshType.booleanValue()) {
          // A scenario without a side effect is expanded into one tuple for every value in the
          // side-effect column's range, the null placeholder included.
          if (scenario.sideEffect.isPresent()) {
            grouper.addTuple(Arrays.asList(entryNav, scenario.sideEffect.get()), true);
          } else {
            for (Datum d : sideEffectCol.getRange()) {
              grouper.addTuple(Arrays.asList(entryNav, d), true);
            }
          }
        }
      }

      Set<Boolean> groupedSelectiveRefresh = refreshType != null ? ImmutableSet.of(refreshType) : null;
      List<TupleGrouper.Tuple> tuples = grouper.group();
      if (!tuples.isEmpty()) {
        for (TupleGrouper.Tuple tuple : tuples) {
          Set<EntryNavigation> groupedEntryNavs = tuple.get(entryNavCol);
          Set<Datum> groupedSideEffectsData = tuple.get(sideEffectCol);
          groupedScenarios.add(new GroupedEntryScenarios(groupedSelectiveRefresh, groupedEntryNavs, groupedSideEffectsData));
        }
      } else if (splitByRefreshType && !validEntryNavs.isEmpty()) {
        // No scenarios, but entry navigations of this refresh type exist: add an empty group
        Set<EntryNavigation> groupedEntryNavs = ImmutableSet.of();
        Set<Datum> groupedSideEffectsData = null;
        groupedScenarios.add(new GroupedEntryScenarios(groupedSelectiveRefresh, groupedEntryNavs, groupedSideEffectsData));
      }
    }

    return groupedScenarios.build();
  }

  /**
   * Writes nothing for a null directory. Files go under <directory>/<panelId>/PanelRunInfo: one
   * subdirectory per entry navigation id when entry infos were kept, plus LinkInfo_<flowId> for
   * each flow and LinkInfo_AUTO.
   */
  @Override
  public void dumpDebugInfo(File directory) {
    if (directory == null) {
      return;
    }
    File subDir = new File(directory, panelId + "/PanelRunInfo");
    if (entryInfos != null) {
      for (EntryInfo entryInfo : entryInfos) {
        writeEntryInfo(entryInfo, subDir);
      }
    }
    for (Map.Entry<Element, NavFlowInfo> entry : navFlowInfos.entrySet()) {
      writeNavFlowInfo(entry.getValue(), entry.getKey().attributeValue("id"), subDir);
    }
    writeNavFlowInfo(autoNavFlowInfo, "AUTO", subDir);
  }

  /**
   * Writes the link and chain plans when present, then each scenario numbered from 0 in panelPlans
   * order, which ImmutableMap keeps as insertion order.
   */
  private static void writeEntryInfo(EntryInfo entryInfo, File directory) {
    assert directory != null;
    assert entryInfo != null;
    File subDir = new File(directory, entryInfo.entryNav.getId());
    if (entryInfo.linkPlan.isPresent()) {
      writeStringRep(entryInfo.linkPlan.get(), new File(subDir, "LinkPlan.txt"));
      writeGraph(entryInfo.linkPlan.get(), new File(subDir, "LinkPlan.dot"));
    }
    if (entryInfo.chainPlan.isPresent()) {
      writeStringRep(entryInfo.chainPlan.get(), new File(subDir, "ChainPlan.txt"));
      writeGraph(entryInfo.chainPlan.get(), new File(subDir, "ChainPlan.dot"));
    }
    int scenarioCount = 0;
    for (EntryScenario scenario : entryInfo.panelPlans.keySet()) {
      writeEntryScenario(scenario, Integer.toString(scenarioCount++), subDir);
    }
  }

  private static void writeEntryScenario(EntryScenario scenario, String name, File directory) {
    assert directory != null;
    assert scenario != null;
    assert name != null;
    File subDir = new File(directory, "PanelPlan_" + name);
    writeStringRep(scenario, new File(subDir, "Scenario.txt"));
    Plan plan = scenario.entryInfo.panelPlans.get(scenario);
    writeStringRep(plan, new File(subDir, "PanelPlan.txt"));
    // getBuildTrace().get() requires every plan to carry a build trace.
    writeStringRep(plan.getBuildTrace().get(), new File(subDir, "PanelPlanTrace.txt"));
    writeGraph(plan, new File(subDir, "PanelPlan.dot"));
  }

  /**
   * Writes the preserve reasons when present. Both compute methods always pass Optional.of, so
   * this includes the fake, discarding reasons when debugging is off.
   */
  private static void writeNavFlowInfo(NavFlowInfo linkInfo, String name, File directory) {
    assert directory != null;
    assert linkInfo != null;
    assert name != null;
    File subDir = new File(directory, "LinkInfo_" + name);
    if (linkInfo.preserveReasons.isPresent()) {
      writeStringRep(linkInfo.preserveReasons.get(), new File(subDir, "PreserveReasons.txt"));
    }
  }

  /**
   * Result for one navigation flow: which refresh modes reach it and which parameter ids each mode
   * preserves.
   */
  public static final class NavFlowInfo {
    private final boolean isFullRefresh;
    private final boolean isSelectiveRefresh;
    private final Set<String> preservedParameterIdsFull;
    private final Set<String> preservedParameterIdsSelective;
    private final Optional<DataReasons> preserveReasons;

    private NavFlowInfo(boolean isFullRefresh, boolean isSelectiveRefresh, Set<String> preservedParameterIdsFull, Set<String> preservedParameterIdsSelective, Optional<DataReasons> preserveReasons) {
      this.isFullRefresh = isFullRefresh;
      this.isSelectiveRefresh = isSelectiveRefresh;
      this.preservedParameterIdsFull = preservedParameterIdsFull;
      this.preservedParameterIdsSelective = preservedParameterIdsSelective;
      this.preserveReasons = preserveReasons;
    }

    public boolean isFullRefresh() {
      return isFullRefresh;
    }

    public boolean isSelectiveRefresh() {
      return isSelectiveRefresh;
    }

    public Set<String> getFullRefreshPreservedParameterIds() {
      return preservedParameterIdsFull;
    }

    public Set<String> getSelectiveRefreshPreservedParameterIds() {
      return preservedParameterIdsSelective;
    }
  }

  @Override
  public String toString() {
    // Combines the subclass label with the panel id, which shows as "null" when the panel has
    // none.
    return getLabel() + " " + panelId + " run information";
  }
}
