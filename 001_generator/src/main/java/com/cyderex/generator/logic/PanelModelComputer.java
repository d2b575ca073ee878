/*
 * Derives, for a single panel element, the data it needs at entry, which of those inputs come from
 * confidential outputs, and the navigations that leave and enter it, each carrying the run plans
 * of the target panel. Navigations are built from NavigationChunks. computeNavigationChunks
 * combines a link plan in the source panel, optional chain plans and a target panel flow. The
 * follow methods recursively merge chunks across the panels of an ensemble, guided by its loop
 * bases, and computeNavigation turns each chunk into a Navigation with one panel plan per
 * PanelScenario. Chain and panel plans are cached per instance under stimuli keys, and extra
 * inputs registered beforehand are applied whenever panel plans are built, so later registrations
 * do not reach stimuli already cached.
 */
package com.cyderex.generator.logic;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.helpers.RuntimeHelper;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Analyzer;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.FlowCollection;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.Plan;
import com.cyderex.generator.runmodel.PlanBuilder;
import com.cyderex.generator.runmodel.RunLevel;
import com.cyderex.generator.runmodel.analysis.Flow;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.MasterPanelElements;
import com.cyderex.model.elements.PanelComponentElements;
import com.cyderex.model.mobile.elements.ScreenElements;
import com.cyderex.model.mobile.elements.ToolbarElements;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * getAnalyzer, getExternalModel, getSampleMatchingFlow, getMatchingFlowsByFarGate, modelProvider,
 * runtimeHelper, xp and xpn are not declared here and come from the superclass chain.
 */
class PanelModelComputer extends WebappModelComputer {

  /**
   * FULL starts every plan node as EXECUTED except interaction nodes, while SELECTIVE starts them
   * IDLE and re-executes only chosen components; each mode allowed for a navigation contributes
   * its own PanelScenario entries.
   */
  private static enum RefreshMode {
    FULL, SELECTIVE
  }

  private final Element contextPanel;
  /**
   * Extra inputs per node, applied to panel plans built in FULL mode; the linked set multimap
   * keeps insertion order and ignores a repeated node and datum pair.
   */
  private final SetMultimap<Node, Datum> fullExtraInputs = LinkedHashMultimap.create();
  /**
   * Same as fullExtraInputs, but applied only to plans built in SELECTIVE mode.
   */
  private final SetMultimap<Node, Datum> selectiveExtraInputs = LinkedHashMultimap.create();
  /**
   * Built for contextPanel and used to pick normal, entry, exit and fork links out of flows and
   * plans.
   */
  private final PanelFlowsHelper flowsHelper;

  /**
   * Cache of chain plans, filled on first use in computeNavigationChunks; nothing in this class
   * removes entries, so equal stimuli reuse the same plans for the whole life of the instance.
   */
  private Map<ChainPlanStimuli, Collection<Plan>> chainPlansByStimuli = Maps
      .newHashMap();

  /**
   * Cache of panel plans per scenario, filled on first use in computeNavigation and keyed by
   * PanelPlanStimuli equality; no code in this class clears it.
   */
  private Map<PanelPlanStimuli, Map<PanelScenario, Plan>> panelPlansByStimuli = Maps
      .newHashMap();

  /**
   * xp is read after the superclass constructor has run, so the helper sees whatever that
   * constructor stored there.
   */
  PanelModelComputer(Element contextPanel, ModelProvider modelProvider) {
    super(modelProvider);
    Preconditions.checkNotNull(contextPanel);
    this.contextPanel = contextPanel;
    this.flowsHelper = new PanelFlowsHelper(contextPanel, xp);
  }

  /**
   * The selectiveRefresh flag chooses which multimap receives the data. A null or empty set leaves
   * the map unchanged, and entries build up across calls until clearPanelNodeExtraInputs removes
   * them. Every path returns false.
   */
  boolean addPanelNodeExtraInputs(Node node, boolean selectiveRefresh,
      Set<Datum> extraInputs) {
    Preconditions.checkNotNull(node);
    SetMultimap<Node, Datum> extraInputsMap = selectiveRefresh
        ? selectiveExtraInputs
        : fullExtraInputs;

    if (extraInputs != null && !extraInputs.isEmpty()) {
      extraInputsMap.putAll(node, extraInputs);
    }

    return false;
  }

  /**
   * Removes every extra input of the node from the chosen map only, so entries for the other
   * refresh mode stay in place.
   */
  void clearPanelNodeExtraInputs(Node node, boolean selectiveRefresh) {
    Preconditions.checkNotNull(node);
    SetMultimap<Node, Datum> extraInputsMap = selectiveRefresh
        ? selectiveExtraInputs
        : fullExtraInputs;
    extraInputsMap.removeAll(node);
  }

  /**
   * Returns the input data needed at the entrances of the panel, together with
   * the entrance input data of the panels navigating directly into it.
   */
  public Set<Datum> computePanelInputs() {
    // Results come from an ImmutableSet builder, so a datum needed both here and by a source panel
    // is reported once.
    ImmutableSet.Builder<Datum> result = ImmutableSet.builder();

    PanelModel panelModel = modelProvider.getPanelModel(contextPanel);
    Analyzer panelAnalyzer = getAnalyzer(panelModel);

    // The panel's own entrance inputs are added first.
    for (Datum datum : AbstractPanelRunInfo
        .getAllEntranceInputData(panelAnalyzer)) {
      result.add(datum);
    }

    // Only panels that navigate directly into this one are considered; their own sources are not
    // followed further.
    for (Gate gate : panelModel.getEntryGates()) {

      Model sourceModel = getExternalModel(gate);
      if (sourceModel instanceof LandmarkModel) {
        // landmarks add no inputs
        continue;
      } else if (sourceModel instanceof PanelModel) {
        Analyzer startPanelAnalyzer = getAnalyzer(sourceModel);
        // The source panel's entrance inputs are read through its own analyzer, not through this
        // panel's.
        result.addAll(PageRunInfo.getAllEntranceInputData(startPanelAnalyzer));
      } else if (sourceModel instanceof ChainModel) {
        // chains add no inputs
      } else {
        // Any source model kind other than landmark, panel or chain stops the computation with an
        // AnalyzeException.
        throw new AnalyzeException(
            "Unknown source model type " + sourceModel.getClass());
      }
    }

    return result.build();
  }

  /**
   * Returns the subset of the given inputs that are produced as confidential
   * outputs, either within the panel or within a panel navigating into it.
   */
  public Set<Datum> filterConfidentialInputs(Iterable<Datum> inputs) {
    ImmutableSet.Builder<Datum> result = ImmutableSet.builder();
    PanelModel panelModel = modelProvider.getPanelModel(contextPanel);
    Analyzer panelAnalyzer = getAnalyzer(panelModel);

    // The labelled continue moves on to the next input as soon as one producer proves it
    // confidential, so each input is added at most once and the remaining producers are not
    // examined.
    Input: for (Datum input : inputs) {
      Iterable<Node> producers = panelAnalyzer.getDataProducers(input);
      for (Node producerNode : producers) {
        // When the producer is an entry gate from another panel, the producers of the same datum
        // inside that panel are tested with that panel's analyze context, which reaches one level
        // back.
        if (producerNode instanceof Gate) {
          WebappModel sourceModel = getExternalModel((Gate) producerNode);
          if (sourceModel instanceof LandmarkModel) {
            // only the gate itself is checked
          } else if (sourceModel instanceof PanelModel) {
            Analyzer sourcePanelAnalyzer = getAnalyzer(sourceModel);
            Iterable<Node> sourceProducers = sourcePanelAnalyzer
                .getDataProducers(input);
            for (Node sourceProducerNode : sourceProducers) {
              if (sourceProducerNode instanceof WebappNode
                  && ((WebappNode) sourceProducerNode).isConfidentialOutput(input,
                      sourcePanelAnalyzer.getAnalyzeContext())) {
                result.add(input);
                continue Input;
              }
            }
          } else if (sourceModel instanceof ChainModel) {
            // only the gate itself is checked
          } else {
            throw new AnalyzeException(
                "Unknown target model type " + sourceModel.getClass());
          }
        }
        // The producer node itself is tested after the gate branch. For gates fed by landmarks or
        // chains this is the only test, and for panel gates it runs only when no source producer
        // was confidential.
        if (producerNode instanceof WebappNode
            && ((WebappNode) producerNode).isConfidentialOutput(input,
                panelAnalyzer.getAnalyzeContext())) {
          result.add(input);
          continue Input;
        }
      }
    }

    return result.build();
  }

  /**
   * Computes the set of outgoing navigations for a panel model. An exit
   * navigation can cross multiple panels and involve at most one chain.
   */
  public Iterable<Navigation> computeOutgoingNavigations() {
    // Equal navigations reached through different exit gates collapse into one entry of the set.
    ImmutableSet.Builder<Navigation> navigations = ImmutableSet.builder();
    PanelModel panelModel = modelProvider.getPanelModel(contextPanel);

    for (Gate panelExitGate : panelModel.getExitGates()) {
      computeOutgoingPanelNavigations(panelExitGate, navigations);
    }

    return navigations.build();
  }

  private void computeOutgoingPanelNavigations(Gate panelExitGate,
      ImmutableCollection.Builder<Navigation> navigations) {
    assert panelExitGate != null;
    assert navigations != null;

    // Compute navigation chunks not crossing outgoing panels
    Iterable<NavigationChunk> directOutgoingChunks = computeOutgoingPanelNavigationChunks(
        panelExitGate);

    for (NavigationChunk chunk : directOutgoingChunks) {

      // The ensemble run info is fetched again for each chunk, from the panel that owns the exit
      // gate.
      Element panel = ((PanelModel) panelExitGate.getModel()).getPanel();
      EnsembleRunInfo ensembleRunInfo = runtimeHelper
          .getEnsembleRunInfo(panel);

      // Expand chunks with navigations across panels
      List<NavigationChunk> expandedChunks = followOutgoingPanelNavigationChunks(
          chunk, panel, ensembleRunInfo);

      // A null result means the chunk ends back at the panel it started from without being
      // followed, so the unexpanded chunk is recorded as it is.
      if (expandedChunks != null) {
        for (NavigationChunk expandedChunk : expandedChunks) {
          navigations.add(computeNavigation(expandedChunk));
        }
      } else {
        navigations.add(computeNavigation(chunk));
      }
    }
  }

  private Iterable<NavigationChunk> computeOutgoingPanelNavigationChunks(
      Gate panelExitGate) {
    assert panelExitGate != null;

    Analyzer panelAnalyzer = getAnalyzer(panelExitGate.getModel());
    // Only one sample flow from inside the panel to this exit gate is used as the link part of
    // every chunk produced here.
    final Flow linkFlow = panelAnalyzer.getFlowsToExit(panelExitGate)
        .getSample();

    WebappModel outgoingModel = getExternalModel(panelExitGate);
    // The target model decides the segments: a panel yields link plus panel flow, a chain yields
    // link plus chain flows per far gate, and a landmark yields the link alone.
    if (outgoingModel instanceof PanelModel) {
      Flow panelFlow = getSampleMatchingFlow(panelExitGate);
      return computeNavigationChunks(linkFlow, null, panelFlow);
    }
    if (outgoingModel instanceof ChainModel) {
      // Iterables.transform is lazy, so apply runs, and may throw AnalyzeException, only when the
      // caller iterates over the chunks, not when this method returns.
      return Iterables.concat(
          Iterables.transform(
              getMatchingFlowsByFarGate(panelExitGate).entrySet(),
              new Function<Map.Entry<Gate, FlowCollection>, Iterable<NavigationChunk>>() {

                @Override
                public Iterable<NavigationChunk> apply(
                    final Map.Entry<Gate, FlowCollection> entry) {
                  Gate chainExitGate = entry.getKey();
                  final FlowCollection chainFlows = entry.getValue();

                  WebappModel exitModel = getExternalModel(chainExitGate);
                  if (exitModel instanceof PanelModel) {
                    Flow panelFlow = getSampleMatchingFlow(chainExitGate);
                    return computeNavigationChunks(linkFlow, chainFlows,
                        panelFlow);
                  } else if (exitModel instanceof ChainModel) {
                    // A navigation may pass through at most one chain; a chain that leads into
                    // another chain is rejected.
                    throw new AnalyzeException("Unable to compute "
                        + "navigation across multiple chain models");
                  } else if (exitModel instanceof LandmarkModel) {
                    return computeNavigationChunks(linkFlow, chainFlows, null);
                  } else {
                    throw new AnalyzeException(
                        "Unknown exit model type " + exitModel.getClass());
                  }
                }
              }));
    }
    if (outgoingModel instanceof LandmarkModel) {
      return computeNavigationChunks(linkFlow, null, null);
    }

    throw new AnalyzeException(
        "Unknown outgoing model type " + outgoingModel.getClass());
  }

  /**
   * This algorithm follows outgoing navigation chains in a ensemble from
   * startpanel to the end-panel panel.
   */
  private List<NavigationChunk> followOutgoingPanelNavigationChunks(
      NavigationChunk chunk, Element startPanel,
      EnsembleRunInfo ensembleRunInfo) {
    // A chunk with no target panel, such as one ending at a landmark, cannot be extended.
    if (!chunk.targetPanel.isPresent()) {
      return ImmutableList.of(chunk);
    }

    // for chunks within a panel
    if (chunk.startPanel.orNull() == chunk.targetPanel.get()) {
      return ImmutableList.of(chunk);
    }

    // Without ensemble run info, or without loop directions for the start panel, loopBases stays
    // null, and that counts as permission to follow the chunk.
    EnsembleRunInfo.LoopDirections directions = ensembleRunInfo != null
        ? ensembleRunInfo.getLoopDirections(chunk.startPanel.orNull())
        : null;

    Set<Element> loopBases = directions != null
        ? directions.getOutgoingLoopBases(chunk.getKeyLinksAndLast())
        : null;

    // The chunk is followed when no loop information restricts it or when startPanel is a loop
    // base for its key links; reaching startPanel again ends the recursion with the chunk itself.
    if (loopBases == null || loopBases.contains(startPanel)) {
      if (chunk.targetPanel.get() == startPanel) {
        return ImmutableList.of(chunk);
      }

      List<NavigationChunk> nextChunks = Lists.newArrayList();

      // Each exit of the target panel is turned into fresh chunks and followed recursively toward
      // startPanel. A null result from a branch means that branch is dropped here, unlike at the
      // top level where the chunk is kept.
      PanelModel panelModel = modelProvider.getPanelModel(chunk.targetPanel.get());
      for (Gate panelExitGate : panelModel.getExitGates()) {
        for (NavigationChunk outgoingChunk : computeOutgoingPanelNavigationChunks(panelExitGate)) {
          List<NavigationChunk> followingChunks = followOutgoingPanelNavigationChunks(
              outgoingChunk, startPanel, ensembleRunInfo);

          if (followingChunks != null) {
            for (NavigationChunk followingChunk : followingChunks) {
              // chunks within a single panel are not merged
              if (followingChunk.startPanel.orNull() != followingChunk.targetPanel
                  .orNull()) {
                nextChunks.add(followingChunk);
              }

            }
          }
        }
      }

      assert !nextChunks
          .isEmpty() : "Next chunks are guaranteed by ensemble run info computation of loops";

      ImmutableList.Builder<NavigationChunk> mergedChunks = ImmutableList.builder();
      for (NavigationChunk nextChunk : nextChunks) {
        // Each continuation is merged after the current chunk, so the number of results equals the
        // number of continuations; for example, a chunk into panel B whose exits yield
        // continuations to C and to D produces two merged chunks, one per path.
        mergedChunks.add(NavigationChunk.merge(chunk, nextChunk, modelProvider));
      }

      return mergedChunks.build();
    }

    // A chunk that is not followed is still kept unless it ends at startPanel.
    if (chunk.targetPanel.get() != startPanel
        && chunk.startPanel.orNull() != chunk.targetPanel.get()) {
      return ImmutableList.of(chunk);
    }

    // Null signals a chunk that ends at startPanel while startPanel is not a loop base for its
    // links.
    return null;
  }

  /**
   * Computes the set of incoming application link paths for a panel model. An
   * incoming navigation can cross multiple panels and involve at most one
   * chain.
   */
  public Collection<Navigation> computeIncomingNavigations() {
    // Navigations arriving through different entry gates are deduplicated by the set builder.
    ImmutableSet.Builder<Navigation> navigations = ImmutableSet.builder();
    PanelModel panelModel = modelProvider.getPanelModel(contextPanel);

    for (Gate panelEntryGate : panelModel.getEntryGates()) {
      computeIncomingPanelNavigations(panelEntryGate, navigations);
    }

    return navigations.build();
  }

  private void computeIncomingPanelNavigations(Gate panelEntryGate,
      ImmutableCollection.Builder<Navigation> navigations) {
    assert panelEntryGate != null;
    assert navigations != null;

    // Compute navigation chunks not crossing incoming panels
    Iterable<NavigationChunk> directIncomingChunks = computeIncomingPanelNavigationChunks(
        panelEntryGate);

    for (NavigationChunk chunk : directIncomingChunks) {

      // Mirrors the outgoing case. The panel is the one owning the entry gate, and expansion runs
      // backwards toward earlier panels.
      Element panel = ((PanelModel) panelEntryGate.getModel()).getPanel();
      EnsembleRunInfo ensembleRunInfo = runtimeHelper
          .getEnsembleRunInfo(panel);

      // Expand chunks with navigations across panels
      List<NavigationChunk> expandedChunks = followIncomingPanelNavigationChunks(
          chunk, panel, ensembleRunInfo);

      // A null result means the chunk starts at the panel it ends in without being followed, so
      // the chunk is kept unexpanded.
      if (expandedChunks != null) {
        for (NavigationChunk expandedChunk : expandedChunks) {
          navigations.add(computeNavigation(expandedChunk));
        }
      } else {
        navigations.add(computeNavigation(chunk));
      }
    }
  }

  private Iterable<NavigationChunk> computeIncomingPanelNavigationChunks(
      Gate panelEntryGate) {
    assert panelEntryGate != null;

    Analyzer panelAnalyzer = getAnalyzer(panelEntryGate.getModel());
    // One sample flow from this entry gate into the panel serves as the panel part of every chunk
    // built here.
    final Flow panelFlow = panelAnalyzer.getFlowsFromEntry(panelEntryGate)
        .getSample();

    WebappModel incomingModel = getExternalModel(panelEntryGate);
    // A landmark source has no link in a source panel, so the chunk holds only the panel flow and
    // no start panel.
    if (incomingModel instanceof LandmarkModel) {
      return computeNavigationChunks(null, null, panelFlow);
    }
    if (incomingModel instanceof PanelModel) {
      Flow linkFlow = getSampleMatchingFlow(panelEntryGate);
      return computeNavigationChunks(linkFlow, null, panelFlow);
    }
    if (incomingModel instanceof ChainModel) {
      // The transform is lazy, so any AnalyzeException from the inner apply appears only while the
      // returned chunks are iterated.
      return Iterables.concat(
          Iterables.transform(
              getMatchingFlowsByFarGate(panelEntryGate).entrySet(),
              new Function<Map.Entry<Gate, FlowCollection>, Iterable<NavigationChunk>>() {

                @Override
                public Iterable<NavigationChunk> apply(
                    final Map.Entry<Gate, FlowCollection> entry) {
                  Gate chainEntryGate = entry.getKey();
                  final FlowCollection chainFlows = entry.getValue();

                  WebappModel activationModel = getExternalModel(
                      chainEntryGate);
                  // The model that activates the chain supplies the link segment: none for a
                  // landmark, a sample matching flow for a panel, and another chain is refused.
                  if (activationModel instanceof LandmarkModel) {
                    return computeNavigationChunks(null, chainFlows, panelFlow);
                  } else if (activationModel instanceof PanelModel) {
                    Flow linkFlow = getSampleMatchingFlow(chainEntryGate);
                    return computeNavigationChunks(linkFlow, chainFlows,
                        panelFlow);
                  } else if (activationModel instanceof ChainModel) {
                    throw new AnalyzeException("Unable to compute "
                        + "navigation across multiple chain models");
                  } else {
                    throw new AnalyzeException("Unknown activation model type "
                        + activationModel.getClass());
                  }
                }
              }));
    }

    throw new AnalyzeException(
        "Unknown incoming model type " + incomingModel.getClass());
  }

  /**
   * This algorithm follows incoming navigation chains in a ensemble from
   * end-panel to startpanel panel.
   */
  private List<NavigationChunk> followIncomingPanelNavigationChunks(
      NavigationChunk chunk, Element endPanel,
      EnsembleRunInfo ensembleRunInfo) {

    // Every incoming chunk is built with a panel flow, so it always has a target panel.
    assert chunk.targetPanel.isPresent() : "Incoming navigation chunks must end in a target panel";
    if (chunk.startPanel.orNull() == chunk.targetPanel.get()) {
      return ImmutableList.of(chunk);
    }

    // Loop directions are looked up for the chunk's target panel, the mirror image of the outgoing
    // case, which uses the start panel.
    EnsembleRunInfo.LoopDirections directions = ensembleRunInfo != null
        ? ensembleRunInfo.getLoopDirections(chunk.targetPanel.get())
        : null;

    Set<Element> loopBases = directions != null
        ? directions.getIncomingLoopBases(chunk.getKeyLinksAndLast())
        : null;

    if (loopBases == null || loopBases.contains(endPanel)) {
      // A chunk from a landmark, with no start panel, or one that already begins at endPanel
      // cannot be extended further back.
      if (!chunk.startPanel.isPresent() || chunk.startPanel.orNull() == endPanel) {
        return ImmutableList.of(chunk);
      }

      List<NavigationChunk> prevChunks = Lists.newArrayList();
      // The recursion walks backwards through the entry gates of the chunk's start panel and
      // expands each incoming chunk toward endPanel.
      PanelModel panelModel = modelProvider.getPanelModel((Element) chunk.startPanel.get());
      for (Gate panelEntryGate : panelModel.getEntryGates()) {
        for (NavigationChunk incomingChunk : computeIncomingPanelNavigationChunks(
            panelEntryGate)) {
          List<NavigationChunk> precedingChunks = followIncomingPanelNavigationChunks(
              incomingChunk, endPanel, ensembleRunInfo);

          if (precedingChunks != null) {
            for (NavigationChunk precedingChunk : precedingChunks) {
              // chunks within a single panel are not merged
              if (precedingChunk.startPanel
                  .orNull() != precedingChunk.targetPanel.get()) {
                prevChunks.add(precedingChunk);
              }
            }
          }
        }
      }

      assert !prevChunks
          .isEmpty() : "Previous chunks are guaranteed by ensemble run info computation of loops";

      ImmutableList.Builder<NavigationChunk> mergedChunks = ImmutableList.builder();
      for (NavigationChunk prevChunk : prevChunks) {
        // The earlier chunk goes first in the merge, so the resulting path reads from the farthest
        // start panel to the current target.
        mergedChunks.add(NavigationChunk.merge(prevChunk, chunk, modelProvider));
      }

      return mergedChunks.build();
    }

    // A chunk that is not followed is kept unless it starts at endPanel; a chunk starting and
    // ending in the same panel never reaches this point.
    if (chunk.startPanel.orNull() != endPanel
        && chunk.startPanel.orNull() != chunk.targetPanel.get()) {
      return ImmutableList.of(chunk);
    }

    // Null marks a chunk beginning at endPanel whose loop bases exclude endPanel.
    return null;
  }

  /**
   * Any of the three segments may be null. The result holds one chunk per chain plan, or exactly
   * one when there is no chain, and the chain plans are built only once per distinct stimuli.
   */
  private Iterable<NavigationChunk> computeNavigationChunks(Flow linkFlow,
      final FlowCollection chainFlows, final Flow panelFlow) {

    final Optional<Element> startPanel;
    final SubChunk linkSubChunk;
    if (linkFlow != null) {
      Analyzer startPanelAnalyzer = getAnalyzer(linkFlow.getModel());
      // The start panel is taken from the link flow's model, so a chunk without a link flow has no
      // start panel.
      startPanel = Optional
          .of(((PanelModel) linkFlow.getModel()).getPanel());

      PlanBuilder linkPlanBuilder = startPanelAnalyzer
          .newDataPlanBuilder(linkFlow);
      // The link plan models only the interaction that triggers navigation. Entry and exit are not
      // enforced, every node starts SKIPPED, and only interaction nodes along the flow and its
      // exit gate start EXECUTED.
      linkPlanBuilder.setEnforceEntry(false);
      linkPlanBuilder.setEnforceExit(false);
      linkPlanBuilder.setDefaultInitialLevel(RunLevel.SKIPPED);
      for (InteractionNode node : linkFlow
          .nodesWithClusters(InteractionNode.class)) {
        linkPlanBuilder.setInitalLevel(node, RunLevel.EXECUTED);
      }
      linkPlanBuilder.setInitalLevel(linkFlow.getExitGate(),
          RunLevel.EXECUTED);

      // buildOne yields a single plan whose renewed outputs later stimulate the chain or the
      // target panel.
      Plan linkPlan = linkPlanBuilder.buildOne();
      List<Link> normalLinks = flowsHelper.getFlowNormalLinks(linkFlow);

      // No first or last link is passed, so SubChunk takes them from the first and last normal
      // links.
      linkSubChunk = new SubChunk(linkPlan, null, normalLinks, null);
    } else {
      startPanel = Optional.absent();
      // An empty sub chunk keeps the merging code uniform: no plan, no links and absent first and
      // last links.
      linkSubChunk = new SubChunk(null, null, null, null);
    }

    final Iterable<SubChunk> chainSubChunks;
    if (chainFlows != null && !chainFlows.isEmpty()) {
      final Optional<Plan> linkPlan = linkSubChunk.plan;
      Analyzer chainAnalyzer = getAnalyzer(chainFlows.getModel());

      ChainPlanStimuli stimuli;
      // The chain is fed by what the link plan renews or, without a link, by the inputs of a
      // sample chain flow.
      if (linkPlan.isPresent()) {
        stimuli = new ChainPlanStimuli(linkPlan.get().getRenewedOutputs(),
            chainFlows);
      } else {
        stimuli = new ChainPlanStimuli(chainFlows.getSample().getInputs(),
            chainFlows);
      }

      final Collection<Plan> chainPlans;
      // The plans are computed only on a cache miss; a stimuli equal to an earlier one reuses the
      // stored collection.
      if (!chainPlansByStimuli.containsKey(stimuli)) {
        chainPlans = computeChainPlans(stimuli, chainAnalyzer);
        chainPlansByStimuli.put(stimuli, chainPlans);
      } else {
        chainPlans = chainPlansByStimuli.get(stimuli);
      }

      chainSubChunks = Iterables.transform(chainPlans,
          new Function<Plan, SubChunk>() {

            @Override
            public SubChunk apply(final Plan chainPlan) {
              Link chainFirstLink = flowsHelper.getPlanEntryLink(chainPlan);
              Link chainLastLink = flowsHelper.getPlanExitLink(chainPlan);
              List<Link> chainForkLinks = Lists.newArrayList();

              // Without a link plan, the chain entry link is the first key link of the path. When
              // a link plan exists, the link segment already supplies the path's start.
              if (!linkPlan.isPresent()) {
                if (chainFirstLink != null) {
                  chainForkLinks.add(chainFirstLink);
                }
              }
              flowsHelper.addPlanForkLinks(chainPlan, chainForkLinks);
              return new SubChunk(chainPlan, chainFirstLink, chainForkLinks,
                  chainLastLink);
            }
          });
    } else {
      SubChunk chainSubChunk = new SubChunk(null, null, null, null);
      chainSubChunks = ImmutableList.of(chainSubChunk);
    }

    // Null means the navigation ends at a landmark, which selects the chunk constructor without a
    // target panel below.
    final Element panel = panelFlow != null
        ? ((PanelModel) panelFlow.getModel()).getPanel()
        : null;

    Iterable<NavigationChunk> chunks = Iterables.transform(chainSubChunks,
        new Function<SubChunk, NavigationChunk>() {

          @Override
          public NavigationChunk apply(final SubChunk chainSubChunk) {
            final Optional<Plan> linkPlan = linkSubChunk.plan;
            final Optional<Plan> chainPlan = chainSubChunk.plan;

            // Key links run in path order, link segment first and chain segment second.
            List<Link> keyLinks = ImmutableList.<Link>builder()
                .addAll(linkSubChunk.keyLinks).addAll(chainSubChunk.keyLinks)
                .build();

            // firstLink prefers the link segment and lastLink prefers the chain segment. For
            // example, link keys [a] with chain first x and last z give first a and last z.
            Optional<Link> firstLink = linkSubChunk.firstLink
                .or(chainSubChunk.firstLink);

            Optional<Link> lastLink = chainSubChunk.lastLink
                .or(linkSubChunk.lastLink);

            // Renewed outputs come from the last plan on the path: chain before link, then the
            // panel flow's own inputs, and otherwise an empty set.
            final Set<Datum> renewedOutputs;
            if (chainPlan.isPresent()) {
              renewedOutputs = chainPlan.get().getRenewedOutputs();
            } else if (linkPlan.isPresent()) {
              renewedOutputs = linkPlan.get().getRenewedOutputs();
            } else if (panelFlow != null) {
              renewedOutputs = panelFlow.getInputs();
            } else {
              renewedOutputs = ImmutableSet.of();
            }

            // When a target panel exists, the chunk also carries the panel and its flow, which
            // computeNavigation later needs for panel plans.
            if (panel != null) {
              return new NavigationChunk(startPanel, firstLink,
                  keyLinks, lastLink, panel, renewedOutputs,
                  panelFlow, linkPlan, chainPlan);
            }

            return new NavigationChunk(startPanel, firstLink, keyLinks,
                lastLink, renewedOutputs, linkPlan, chainPlan);
          }
        });

    return chunks;
  }

  /**
   * A segment of a navigation chunk: an optional plan and its links in path order.
   */
  private static class SubChunk {
    final Optional<Plan> plan;
    final Optional<Link> firstLink;
    final List<Link> keyLinks;
    final Optional<Link> lastLink;

    SubChunk(Plan plan, Link firstLink, List<Link> keyLinks, Link lastLink) {
      // The parameter is rebound to an immutable copy, so a null list becomes empty and later
      // changes to the caller's list are not seen.
      keyLinks = keyLinks != null
          ? ImmutableList.copyOf(keyLinks)
          : ImmutableList.<Link>of();

      this.plan = Optional.fromNullable(plan);
      this.keyLinks = keyLinks;

      // Missing first or last links default to the ends of the key links. With keys [a, b, c] and
      // both null, first is a and last is c; with no keys both stay absent.
      if (firstLink == null && !keyLinks.isEmpty()) {
        this.firstLink = Optional.of(keyLinks.get(0));
      } else {
        this.firstLink = Optional.fromNullable(firstLink);
      }

      if (lastLink == null && !keyLinks.isEmpty()) {
        this.lastLink = Optional.of(keyLinks.get(keyLinks.size() - 1));
      } else {
        this.lastLink = Optional.fromNullable(lastLink);
      }
    }
  }

  /**
   * Builds the Navigation for one chunk, with panel plans only when the chunk ends in a panel
   * flow.
   */
  private Navigation computeNavigation(NavigationChunk chunk) {
    final Map<PanelScenario, Plan> panelPlans;
    final Set<Datum> sideEffectOutputs;

    if (chunk.panelFlow.isPresent()) {
      Analyzer panelAnalyzer = getAnalyzer(
          chunk.panelFlow.get().getModel());

      final PanelPlanStimuli stimuli = new PanelPlanStimuli(chunk);
      // Plans are computed once per distinct PanelPlanStimuli and then shared by every chunk with
      // equal stimuli.
      if (!panelPlansByStimuli.containsKey(stimuli)) {
        panelPlans = computePanelPlans(stimuli, panelAnalyzer);
        panelPlansByStimuli.put(stimuli, panelPlans);
      } else {
        panelPlans = panelPlansByStimuli.get(stimuli);
      }

      // Side effects already handled as their own scenarios are collected so they are not reported
      // again as outputs.
      Set<Datum> scenarioSideEffects = Sets.newHashSet();
      for (PanelScenario scen : panelPlans.keySet()) {
        if (scen.sideEffect.isPresent()) {
          scenarioSideEffects.add(scen.sideEffect.get());
        }
      }

      // find side effects output propagated by this navigation plan
      ImmutableSet.Builder<Datum> sideEffectOutputsBuilder = ImmutableSet
          .builder();

      // A side-effect input renewed at an outgoing side-effect node in any plan is reported as an
      // output unless a scenario already covers it; each datum appears once because of the set
      // builder.
      for (Plan panelPlan : panelPlans.values()) {
        for (SideEffectNode sideEffect : panelAnalyzer
            .getAllNodes(SideEffectNode.class)) {

          if (sideEffect.isOutgoing()) {
            for (Datum d : panelPlan.getNodeRenewedInputs(sideEffect)) {
              // Side Effects not included in any scenario
              // are produced in some plan scenarios within
              // this navigation

              if (WebappDatum.isSideEffectInput(d)
                  && !scenarioSideEffects.contains(d)) {
                sideEffectOutputsBuilder.add(d);
              }
            }
          }
        }
      }

      sideEffectOutputs = sideEffectOutputsBuilder.build();
    } else {
      panelPlans = ImmutableMap.of();
      sideEffectOutputs = ImmutableSet.of();
    }

    // The last link is appended only when it differs from the last key link, so it is never listed
    // twice.
    ImmutableList.Builder<Link> builder = ImmutableList.<Link>builder();
    builder.addAll(chunk.keyLinks);
    if (chunk.lastLink.isPresent()
        && !chunk.lastLink.get().equals(Iterables.getLast(chunk.keyLinks))) {
      builder.add(chunk.lastLink.get());
    }
    List<Link> pathLinks = builder.build();

    boolean hasChain = chunk.chainPlan.isPresent();
    // singletonChain depends only on the chunk's first and last links being present and the last
    // one being implicit.
    boolean singletonChain = chunk.firstLink.isPresent()
        && chunk.lastLink.isPresent() && chunk.lastLink.get().isImplicit();

    // Without a link plan the navigation needs no inputs from a source panel.
    Set<Datum> linkNeededInputs = chunk.linkPlan.isPresent()
        ? chunk.linkPlan.get().getNeededInputs()
        : ImmutableSet.<Datum>of();

    return new Navigation(chunk.startPanel, chunk.firstLink, pathLinks,
        hasChain, singletonChain, chunk.targetPanel,
        linkNeededInputs, panelPlans, sideEffectOutputs, chunk.linkPlan,
        chunk.chainPlan);
  }

  /**
   * One sequence plan builder covers every flow of the chain, and build may return several plans,
   * each becoming its own chunk.
   */
  private Collection<Plan> computeChainPlans(final ChainPlanStimuli stimuli,
      Analyzer chainAnalyzer) {
    PlanBuilder chainPlanBuilder = chainAnalyzer
        .newSequencePlanBuilder(stimuli.chainFlows.asCollection());
    chainPlanBuilder.setRenewedInputs(stimuli.renewedInputs);
    return chainPlanBuilder.build();
  }

  private Map<PanelScenario, Plan> computePanelPlans(PanelPlanStimuli stimuli,
      Analyzer panelAnalyzer) {

    // The panel owning the analyzer's model is used to look up view changes between the start
    // panel and it.
    Element panel = ((PanelModel) panelAnalyzer.getModel()).getPanel();

    PlanBuilder panelPlanBuilder = panelAnalyzer
        .newDataPlanBuilder(stimuli.panelFlow);

    Set<Datum> renewedInputs;
    // If the entry gate's panel-only outputs contain every renewed output, a panel-refresh datum
    // is added as well. containsAll holds for an empty set, so a navigation renewing nothing also
    // gets that datum.
    if (stimuli.panelFlow.getEntryGate() instanceof WebappGate) {
      Set<WebappDatum> panelOnlyInputs = ((WebappGate) stimuli.panelFlow
          .getEntryGate()).getPanelOnlyOutputs();

      if (panelOnlyInputs.containsAll(stimuli.renewedOutputs)) {
        renewedInputs = Sets.union(stimuli.renewedOutputs,
            Collections.<Datum>singleton(WebappDatum.ofPanelRefresh()));
      } else {
        renewedInputs = stimuli.renewedOutputs;
      }
    } else {
      renewedInputs = stimuli.renewedOutputs;
    }
    panelPlanBuilder.setRenewedInputs(renewedInputs);

    final List<RefreshMode> refreshModes;
    // No start panel, a changed view or zero key links force FULL alone. Otherwise each mode is
    // added only when its predicate accepts the stimuli, so the list may end up empty and no plans
    // are produced.
    if (!stimuli.startPanel.isPresent()) {
      refreshModes = ImmutableList.of(RefreshMode.FULL);
    } else {
      RuntimeHelper.RuntimeViewChange viewChange = runtimeHelper
          .getRuntimeViewChange((Element) stimuli.startPanel.get(), panel);
      if (viewChange == RuntimeHelper.RuntimeViewChange.CHANGED
          || stimuli.minLinkCount == 0) {
        refreshModes = ImmutableList.of(RefreshMode.FULL);
      } else {
        ImmutableList.Builder<RefreshMode> builder = ImmutableList.<RefreshMode>builder();
        if (isFullRefresh(stimuli)) {
          builder.add(RefreshMode.FULL);
        }
        if (isSelectiveRefresh(stimuli)) {
          builder.add(RefreshMode.SELECTIVE);
        }
        refreshModes = builder.build();
      }
    }

    // Side-effect awareness decides whether the scenario keys carry a side-effect datum.
    boolean sideEffectAware = isSideEffectAware(stimuli);

    // null stands for the scenario without any side effect input
    Set<Datum> inputs = Sets.newLinkedHashSet();
    // The LinkedHashSet keeps the null no-side-effect case first and drops side-effect data that
    // repeat across nodes.
    inputs.add(null);
    if (sideEffectAware) {
      for (SideEffectNode sideEffect : panelAnalyzer
          .getAllNodes(SideEffectNode.class)) {
        if (sideEffect.isIncoming()) {
          for (Datum d : sideEffect.getOutputs()) {
            if (WebappDatum.isSideEffectInput(d)) {
              inputs.add(d);
            }
          }
        }
      }
    }
    final Set<Datum> sideEffectInputs = Collections.unmodifiableSet(inputs);

    ImmutableMap.Builder<PanelScenario, Plan> plans = ImmutableMap
        .builder();
    for (RefreshMode refreshMode : refreshModes) {
      // The same builder serves every mode and input pair, so each pass must reset meta values,
      // initial levels and extra inputs and outputs before building.
      for (Datum sideEffectInput : sideEffectInputs) {

        // Runs on every pass because it clears the meta values left by the previous pass before
        // setting new ones.
        setInitalMetaValues(panelPlanBuilder, stimuli, panelAnalyzer);
        // components forced to execute, collected while setting the
        // initial levels
        List<Element> forcedExecutedComps = Lists.newArrayList();

        // Only the SELECTIVE branch adds components to forcedExecutedComps; in FULL mode the list
        // stays empty.
        if (RefreshMode.FULL.equals(refreshMode)) {
          setFullRefreshInitialLevels(panelPlanBuilder, forcedExecutedComps,
              stimuli, panelAnalyzer);
        } else if (RefreshMode.SELECTIVE.equals(refreshMode)) {
          setSelectiveRefreshInitialLevels(panelPlanBuilder,
              forcedExecutedComps, stimuli, panelAnalyzer);
        } else {
          assert false : "Unknown refresh mode";
        }

        // Fresh nodes are set after the levels because they depend on forcedExecutedComps filled
        // just above.
        setInitialFreshNodes(panelPlanBuilder, forcedExecutedComps, stimuli,
            panelAnalyzer);

        SetMultimap<Node, Datum> extraInputs;
        if (RefreshMode.FULL.equals(refreshMode)) {
          extraInputs = fullExtraInputs;
        } else if (RefreshMode.SELECTIVE.equals(refreshMode)) {
          extraInputs = selectiveExtraInputs;
        } else {
          throw new AssertionError("nknown refresh mode");
        }

        // Clearing first stops extra inputs of the other refresh mode from carrying over from the
        // previous pass.
        panelPlanBuilder.clearExtraInputs();
        for (Node node : extraInputs.keySet()) {
          panelPlanBuilder.setExtraInputs(node, extraInputs.get(node));
        }

        // Unused SE input nodes are marked as SKIPPED.
        // The SE nodes receiving the SE input emit the
        // corresponding SE output.
        panelPlanBuilder.clearExtraOutputs();
        for (SideEffectNode sideEffect : panelAnalyzer
            .getAllNodes(SideEffectNode.class)) {
          if (sideEffect.isIncoming()) {
            // no extra outputs by default
            panelPlanBuilder.setExtraOutputs(sideEffect, null);

            // With a side-effect input, every incoming side-effect node runs, but only those
            // listing the input among their outputs emit it; in the null case all of them are
            // skipped.
            if (sideEffectInput != null) {
              if (sideEffect.getOutputs().contains(sideEffectInput)) {
                panelPlanBuilder.setExtraOutputs(sideEffect,
                    ImmutableSet.of(sideEffectInput));
              }
              panelPlanBuilder.setInitalLevel(sideEffect,
                  RunLevel.EXECUTED);
            } else {
              panelPlanBuilder.setInitalLevel(sideEffect,
                  RunLevel.SKIPPED);
            }

          } else {
            // ignore other SE exit nodes
            panelPlanBuilder.setInitalLevel(sideEffect, RunLevel.IDLE);
          }
        }

        // One mode and input pair can still yield several plans, which differ in their assumed
        // meta values.
        Collection<Plan> partialPlans = panelPlanBuilder.buildAll();

        for (Plan plan : partialPlans) {
          // The scenario key is built from refresh mode, assumed meta values and optional
          // side-effect input; equal keys added twice would make ImmutableMap.Builder.build throw.
          PanelScenario scenario = new PanelScenario(
              refreshMode == RefreshMode.SELECTIVE,
              plan.getAssumedMetaValues(),
              sideEffectAware ? OptionalDatum.of(sideEffectInput)
                  : OptionalDatum.<Datum>absent());

          plans.put(scenario, plan);
        }
      }
    }

    return plans.build();
  }

  /**
   * Cache key for chain plans, made of the renewed inputs and the chain flows.
   */
  private static final class ChainPlanStimuli {

    final Set<Datum> renewedInputs;
    final FlowCollection chainFlows;

    public ChainPlanStimuli(Set<Datum> renewedInputs, FlowCollection chainFlows) {
      assert renewedInputs != null;
      assert chainFlows != null;

      // The inputs are copied into an immutable set, so later changes to the caller's set do not
      // alter a key already stored in the cache.
      this.renewedInputs = ImmutableSet.copyOf(renewedInputs);
      this.chainFlows = chainFlows;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }

      if (!(obj instanceof ChainPlanStimuli)) {
        return false;
      }

      ChainPlanStimuli that = (ChainPlanStimuli) obj;

      if (Objects.equal(this.chainFlows, that.chainFlows)
          && Objects.equal(this.renewedInputs, that.renewedInputs)) {
        return true;
      }

      return false;
    }

    @Override
    public int hashCode() {
      // Only the renewed inputs are hashed. That agrees with equals, since equal keys share them,
      // and keys differing only in chain flows share a bucket but stay distinct.
      return Objects.hashCode(renewedInputs);
    }
  }

  /**
   * Cache key for panel plans. Links are reduced to their elements, so chunks whose distinct Link
   * objects map to the same element reuse the same plans.
   */
  private static final class PanelPlanStimuli {

    final Optional<Element> startPanel;
    final int minLinkCount;
    final Optional<Element> firstLink;
    final Optional<Element> lastLink;
    final Flow panelFlow;
    final Set<Datum> renewedOutputs;

    PanelPlanStimuli(NavigationChunk chunk) {
      assert chunk != null;
      assert chunk.panelFlow
          .isPresent() : "A panel flow is required to stimulate panel plans";

      this.startPanel = chunk.startPanel;
      // The key link count takes part in equality because zero links forces FULL refresh and
      // exactly one link can enable side-effect awareness.
      this.minLinkCount = chunk.keyLinks.size();

      this.firstLink = Optional.fromNullable(chunk.firstLink.isPresent()
          ? chunk.firstLink.get().getElemOrImplicit()
          : null);

      this.lastLink = Optional.fromNullable(chunk.lastLink.isPresent()
          ? chunk.lastLink.get().getElemOrImplicit()
          : null);

      this.panelFlow = chunk.panelFlow.get();
      this.renewedOutputs = chunk.renewedOutputs;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof PanelPlanStimuli)) {
        return false;
      }
      PanelPlanStimuli that = (PanelPlanStimuli) obj;
      if (Objects.equal(this.startPanel, that.startPanel)
          && this.minLinkCount == that.minLinkCount
          && Objects.equal(this.firstLink, that.firstLink)
          && Objects.equal(this.lastLink, that.lastLink)
          && Objects.equal(this.panelFlow, that.panelFlow)
          && Objects.equal(this.renewedOutputs, that.renewedOutputs)) {
        return true;
      }

      return false;
    }

    @Override
    public int hashCode() {
      // Only three fields are hashed, which stays consistent with equals because equal keys always
      // match on them.
      return Objects.hashCode(startPanel, firstLink, lastLink);
    }
  }

  /**
   * When the navigation comes from another top panel, or from none, every xor page of the panel
   * starts at its default value. Within the same top panel, each xor page above the first link
   * starts on the sub page that contains the link, identified by its id.
   */
  private void setInitalMetaValues(PlanBuilder planBuilder,
      PanelPlanStimuli stimuli, Analyzer analyzer) {
    Element panel = ((PanelModel) analyzer.getModel()).getPanel();
    // Optional.get throws if the start panel has no closest top panel, so a present start panel
    // must lie inside one.
    Element sourcePanel = stimuli.startPanel
        .isPresent()
            ? MElements.getClosestTopPanel(stimuli.startPanel.get())
                .get()
            : null;

    planBuilder.clearInitialMetaValues();
    if (sourcePanel != panel) {
      for (Element xorPage : xpn.getXorPages(panel)) {
        String xorPageDefaultValue = WebappDatum.getXorPageDefaultValue(xorPage);
        planBuilder.setInitialMetaValue(WebappDatum.ofXorPage(xorPage),
            xorPageDefaultValue);
      }
    } else {
      if (stimuli.firstLink.isPresent()) {
        for (Element subPage : MElements
            .getAncestorXorSubPages(stimuli.firstLink.get())) {
          Element xorPage = subPage.getParent();
          planBuilder.setInitialMetaValue(WebappDatum.ofXorPage(xorPage),
              subPage.attributeValue("id"));
        }
      }
    }
  }

  /**
   * Only single-link navigations whose link is an auto flow are side-effect aware.
   */
  private boolean isSideEffectAware(PanelPlanStimuli stimuli) {
    if (stimuli.minLinkCount == 1
        && ModelDOM.isAutoFlow(stimuli.firstLink.orNull())) {
      return true;
    }
    return false;
  }

  private boolean isFullRefresh(PanelPlanStimuli stimuli) {
    // Outside screen and toolbar contexts full refresh is always allowed. Inside them it is
    // allowed for auto flows, for navigations without a start panel, or when the view between the
    // two panels may change.
    if (ScreenElements.is(contextPanel) || ToolbarElements.is(contextPanel)) {
      if (ModelDOM.isAutoFlow(stimuli.firstLink.orNull())) {
        return true;
      }

      Element startPanel = stimuli.startPanel.orNull();
      Element endPanel = ((PanelModel) stimuli.panelFlow.getModel())
          .getPanel();
      if (startPanel != null) {
        return runtimeHelper
            .getRuntimeViewChange(startPanel, endPanel)
            .isPossiblyChanging();
      } else {
        return true;
      }
    }

    return true;
  }

  private void setFullRefreshInitialLevels(PlanBuilder planBuilder,
      List<Element> forcedExecutedComps,
      PanelPlanStimuli stimuli, Analyzer analyzer) {
    // Checks again the predicate that chose FULL mode and throws IllegalArgumentException if it no
    // longer holds.
    Preconditions.checkArgument(isFullRefresh(stimuli),
        "Link path does not support full refresh");

    planBuilder.clearInitialLevels();

    // full refresh plan would have the same state as if all computations have
    // already been calculated normally
    planBuilder.setDefaultInitialLevel(RunLevel.EXECUTED);

    // Interaction nodes are skipped so that a full refresh replays computations without replaying
    // user interactions.
    for (Node node : analyzer.getAllNodes(InteractionNode.class)) {
      planBuilder.setInitalLevel(node, RunLevel.SKIPPED);
    }
  }

  private boolean isSelectiveRefresh(PanelPlanStimuli stimuli) {
    // In screen and toolbar contexts selective refresh needs a start panel whose view toward the
    // end panel may stay the same. In other contexts it depends on the first link's source being
    // an event that the web model marks for selective refresh.
    if (ScreenElements.is(contextPanel) || ToolbarElements.is(contextPanel)) {
      boolean selectiveRefresh;
      Element startPanel = stimuli.startPanel.orNull();
      Element endPanel = ((PanelModel) stimuli.panelFlow.getModel())
          .getPanel();
      if (startPanel != null) {
        selectiveRefresh = runtimeHelper
            .getRuntimeViewChange(startPanel, endPanel)
            .isPossiblyStaying();
      } else {
        selectiveRefresh = false;
      }

      return selectiveRefresh;
    }

    if (stimuli.firstLink.isPresent()) {
      Element source = FlowElements.getSource(stimuli.firstLink.get());
      if (EventElements.is(source)) {
        return xp.asOldWeb().webModel()
            .isSelectiveRefreshEvent(source);
      }
    }

    return false;

  }

  private void setSelectiveRefreshInitialLevels(PlanBuilder planBuilder,
      List<Element> forcedExecutedComps,
      PanelPlanStimuli stimuli, Analyzer analyzer) {
    Preconditions.checkArgument(isSelectiveRefresh(stimuli),
        "Link path does not support selective refresh");

    List<Element> executedComps = Lists.newArrayList();
    List<Element> skippedComps = Lists.newArrayList();

    Set<String> executedCompIds = Sets.newHashSet();
    Set<String> skippedCompIds = Sets.newHashSet();

    // Component choices come from the last navigation flow only when at least one key link exists.
    if (stimuli.minLinkCount > 0 && stimuli.lastLink.isPresent()) {
      Element lastNavFlow = stimuli.lastLink.get();

      List<Element> compComputations = Elements.elements(lastNavFlow,
          "ComponentComputation");
      // Explicit ComponentComputation children take precedence. Only the modes "execute" and
      // "skip" are recorded, and other values leave the component to its own setting.
      if (!compComputations.isEmpty()) {

        for (Element compComputation : compComputations) {
          String compId = compComputation.attributeValue("componentId");
          String mode = compComputation
              .attributeValue("mode");

          if ("execute".equals(mode)) {
            executedCompIds.add(compId);
          } else if ("skip".equals(mode)) {
            skippedCompIds.add(compId);
          }
        }
      } else {
        // Only for flows whose _exp attribute is "t" are the whitespace-separated id lists read
        // from properties of the flow's floating source.
        if ("t".equals(lastNavFlow.attributeValue("_exp", ""))) {
          Optional<String> executedExpCompsValue = MElements
              .getPropertyValue(
                  FlowElements.getSourceFloating(lastNavFlow),
                  "expandedLinksExecutedUnits");

          if (executedExpCompsValue.isPresent()) {
            for (String compId : Splitter.on(CharMatcher.WHITESPACE)
                .split(executedExpCompsValue.get())) {
              executedCompIds.add(compId);
            }
          }

          Optional<String> skippedExpCompsValue = MElements
              .getPropertyValue(
                  FlowElements.getSourceFloating(lastNavFlow),
                  "expandedLinksSkippedUnits");

          if (skippedExpCompsValue.isPresent()) {
            for (String compId : Splitter.on(CharMatcher.WHITESPACE)
                .split(skippedExpCompsValue.get())) {
              skippedCompIds.add(compId);
            }
          }
        }
      }
    }

    Element panel = ((PanelModel) analyzer.getModel()).getPanel();
    for (Element panelComp : xp.intModel().getPanelComponents(panel)) {
      String compId = panelComp.attributeValue("id");
      // Ids listed on the link override a component's own computationMode, read first as an
      // attribute and then as a property. A component marked "skip" but listed as executed is
      // therefore executed, and one in neither list and without a mode keeps the default level.
      if (executedCompIds.contains(compId)) {
        executedComps.add(panelComp);
      } else if (skippedCompIds.contains(compId)) {
        skippedComps.add(panelComp);
      } else {
        String mode = panelComp.attributeValue("computationMode");
        if (mode == null) {
          mode = MElements.getPropertyValue(panelComp, "computationMode")
              .orNull();
        }
        if ("execute".equals(mode)) {
          executedComps.add(panelComp);
        } else if ("skip".equals(mode)) {
          skippedComps.add(panelComp);
        }
      }
    }

    // Passes the executed components back to the caller, where setInitialFreshNodes marks them
    // fresh.
    forcedExecutedComps.addAll(executedComps);

    planBuilder.clearInitialLevels();

    // every syntactical unit which is not re-executed during
    // the selective refresh must have its state idle, so they
    // will expose values computed during the previous
    // scenario; those value will be used by all the units not
    // involved in the selective refresh
    planBuilder.setDefaultInitialLevel(RunLevel.IDLE);

    // Re-executing a component means running its operation node, its data propagation flows, its
    // component-based variables and the closest independent layout nodes of its placed layout
    // elements.
    for (Element panelComp : executedComps) {
      for (Element propagationFlow : xp.intModel().getExitingFlows(panelComp,
          FlowType.DATA)) {
        planBuilder.setInitalLevel(PropagationNode
            .ofPanelComponentFlow(propagationFlow, modelProvider),
            RunLevel.EXECUTED);
      }

      planBuilder.setInitalLevel(
          OperationNode.ofPanelComponent(panelComp, modelProvider),
          RunLevel.EXECUTED);

      for (Element compVariable : xp.expressions()
          .getComponentBasedVariables(panelComp)) {
        planBuilder.setInitalLevel(
            VariableNode.ofVariable(compVariable, modelProvider),
            RunLevel.EXECUTED);
      }
      for (Element cellElem : xpn.getLayoutElementsPlaced(panelComp)) {
        planBuilder.setInitalLevel(LayoutNode
            .ofClosestIndependentLayoutElement(cellElem, modelProvider),
            RunLevel.EXECUTED);
      }

    }

    Set<Node> skippedNodes;
    if (!skippedComps.isEmpty()) {
      // About six nodes per skipped component is only an initial capacity for the set.
      skippedNodes = Sets
          .newHashSetWithExpectedSize(skippedComps.size() * 6);
      for (Element panelComp : skippedComps) {
        for (Element propagationFlow : xp.intModel().getExitingFlows(panelComp,
            FlowType.DATA)) {
          skippedNodes.add(PropagationNode
              .ofPanelComponentFlow(propagationFlow, modelProvider));
        }

        skippedNodes
            .add(OperationNode.ofPanelComponent(panelComp, modelProvider));

        for (Element compVariable : xp.expressions()
            .getComponentBasedVariables(panelComp)) {
          skippedNodes
              .add(VariableNode.ofVariable(compVariable, modelProvider));
        }

        for (Element cellElem : xpn.getLayoutElementsPlaced(panelComp)) {
          skippedNodes.add(LayoutNode.ofClosestIndependentLayoutElement(cellElem,
              modelProvider));
        }
      }

      // Skipped nodes are applied after the executed ones, so a node reached from both lists ends
      // up SKIPPED.
      for (Node node : skippedNodes) {
        planBuilder.setInitalLevel(node, RunLevel.SKIPPED);
      }
    } else {
      skippedNodes = ImmutableSet.of();
    }

    if (!skippedNodes.isEmpty()) {
      // If all consumers are skipped, then skip the node

      for (Node node : analyzer.getAllNodes(ExpressionNode.class)) {
        // An expression node whose every consumer is skipped is skipped too; containsAll also
        // holds when there are no consumers, so expressions with no consumers are skipped as well.
        if (skippedNodes
            .containsAll(analyzer.getDataConsumers(node.getOutputs()))) {
          planBuilder.setInitalLevel(node, RunLevel.SKIPPED);
        }
      }
    }

    // A side-effect-aware navigation starting from a master panel
    // re-executes all variables and expressions
    if (isSideEffectAware(stimuli) && MasterPanelElements.is(stimuli.startPanel.get())) {
      for (Node node : analyzer.getAllNodes(VariableNode.class)) {
        planBuilder.setInitalLevel(node, RunLevel.EXECUTED);
      }
      for (Node node : analyzer.getAllNodes(ExpressionNode.class)) {
        planBuilder.setInitalLevel(node, RunLevel.EXECUTED);
      }
    }

    // Runs last, so any level given earlier to an interaction node is overridden with SKIPPED.
    for (Node node : analyzer.getAllNodes(InteractionNode.class)) {
      // SKIP all interaction nodes
      planBuilder.setInitalLevel(node, RunLevel.SKIPPED);
    }

  }

  /**
   * Marks the nodes that count as fresh at the start of the plan, after the refresh mode has fixed
   * the initial levels.
   */
  private void setInitialFreshNodes(PlanBuilder planBuilder,
      List<Element> forcedExecutedComps,
      PanelPlanStimuli stimuli, Analyzer analyzer) {

    // mark initial fresh nodes

    Element panel = ((PanelModel) analyzer.getModel()).getPanel();

    if (stimuli.minLinkCount > 0 && stimuli.lastLink.isPresent()) {
      Element lastNavFlow = stimuli.lastLink.get();

      // A direct, non-special link whose floating target is a component of this panel re-activates
      // that component's operation and its outgoing data propagations.
      if (!ModelDOM.isSpecialFlow(lastNavFlow)) {
        // this case is partial re-computation:
        // this is the case when the scenario requires a direct
        // targeted
        // link to refresh a component
        // HP: no other component changes attributes
        Element target = FlowElements.getTargetFloating(lastNavFlow);

        if (PanelComponentElements.is(target)
            && MElements.getClosestTopPanel(target).get() == panel) {

          // re-activate target computation and propagation
          for (Element propagationFlow : xp.intModel()
              .getExitingFlows(target, FlowType.DATA)) {

            planBuilder.setInitialFresh(
                PropagationNode.ofPanelComponentFlow(propagationFlow, modelProvider), true);
          }
          planBuilder.setInitialFresh(
              OperationNode.ofPanelComponent(target, modelProvider), true);

        }

      }

    }

    // The remote panel entrance side-effect node is marked fresh in every scenario, whatever the
    // link path.
    planBuilder.setInitialFresh(
        SideEffectNode.ofRemotePanelEntrance(panel, modelProvider), true);

    // Components forced to execute by selective refresh have their operation and outgoing data
    // propagations marked fresh; in FULL mode the list is empty and this loop does nothing.
    for (Element panelComp : forcedExecutedComps) {
      for (Element propagationFlow : xp.intModel().getExitingFlows(panelComp, FlowType.DATA)) {
        planBuilder.setInitialFresh(PropagationNode.ofPanelComponentFlow(propagationFlow, modelProvider), true);
      }
      planBuilder.setInitialFresh(OperationNode.ofPanelComponent(panelComp, modelProvider), true);
    }
  }

}
