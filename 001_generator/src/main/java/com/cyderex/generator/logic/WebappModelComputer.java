/*
 * Follows a gate of one model across to the matching gate of an external model and collects the
 * flows that pass through it. The constructor takes its helpers from a ModelProvider. Two maps
 * held by the instance and never cleared cache the analyzer of each model and the sample flow of
 * each gate. getMatchingFlows finds the counterpart gate and hands it to doGetConnectedFlows,
 * which asks that gate's model analyzer for flows. The ByFarGate variants group those flows by the
 * gate at the opposite end.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.generator.helpers.RuntimeHelper;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Analyzer;
import com.cyderex.generator.runmodel.FlowCollection;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.ModelRef;
import com.cyderex.generator.runmodel.analysis.Flow;
import com.cyderex.model.query.Explorer;

import java.util.Collection;
import java.util.Map;

abstract class WebappModelComputer {
  
  protected final ModelProvider modelProvider;
  protected final RuntimeHelper<?, ?> runtimeHelper;
  protected final Explorer xp;
  protected final ExplorerNorms xpn;
  
  /**
   * Filled lazily by getAnalyzer, so the provider is asked for each model's analyzer once per
   * computer instance.
   */
  private Map<Model, Analyzer> analyzers = Maps.newHashMap();
  /**
   * Cache for getSampleMatchingFlow; a stored null counts as a miss, so a null sample is
   * recomputed on every call.
   */
  private Map<Gate, Flow> sampleMatchingFlows = Maps.newHashMap();
  
  WebappModelComputer(ModelProvider modelProvider) {
    Preconditions.checkNotNull(modelProvider);
    this.modelProvider = modelProvider;
    this.runtimeHelper = modelProvider.getRuntimeHelper();
    this.xp = modelProvider.getExplorer();
    this.xpn = modelProvider.getExplorerNorms();
  }

  protected Analyzer getAnalyzer(Model model) {
    Analyzer analyzer = analyzers.get(model);
    if (analyzer == null) {
      analyzer = modelProvider.getAnalyzer(model);
      analyzers.put(model, analyzer);
    }
    return analyzer;
  }
  
  protected WebappModel getExternalModel(Gate gate) {
    ModelRef<?> modelRef = gate.getExternalModelRef();
    // Only WebappModel references can be resolved; any other reference type, or null, raises
    // AnalyzeException.
    if (!(modelRef instanceof WebappModel.Ref)) {
      throw new AnalyzeException("Unable to follow reference to external model of "+gate);
    }
    return ((WebappModel.Ref) modelRef).getModel(modelProvider);
  }

  protected FlowCollection getMatchingFlows(Gate gate) {
    return getMatchingFlows(gate, null);
  }

  protected FlowCollection getMatchingFlows(Gate gate, Predicate<Gate> farGatesFilter) {
    Model externalModel = getExternalModel(gate);
    Gate matchingGate = null;
    // An entry gate pairs with an exit of the external model and an exit gate with an entry; the
    // first candidate that matchesGate wins, and later matches are ignored.
    Collection<Gate> candidateGates = gate.isEntry() ?
        externalModel.getExitGates() :
        externalModel.getEntryGates();
    for (Gate candidateGate : candidateGates) {
      if (gate.matchesGate(candidateGate)) {
        matchingGate = candidateGate;
        break;
      }
    }
    if (matchingGate == null) {
      throw new AnalyzeException("Unable to find a gate matching "+gate);
    }
    // Flows are computed on the counterpart gate inside the external model, not on the gate passed
    // in.
    return doGetConnectedFlows(matchingGate, farGatesFilter);
  }
  
  protected Map<Gate, FlowCollection> getMatchingFlowsByFarGate(Gate gate) {
    return getMatchingFlowsByFarGate(gate, null);
  }

  protected Map<Gate, FlowCollection> getMatchingFlowsByFarGate(Gate gate, Predicate<Gate> farGatesFilter) {
    FlowCollection flows = getMatchingFlows(gate, farGatesFilter);
    // The flows run through the counterpart gate, which is of the opposite kind, so for an entry
    // gate the far end is those flows' entry, hence byEntry.
    return gate.isEntry() ?
        flows.byEntry() :
        flows.byExit();
  }
  
  /**
   * Returns a sample among the flows matching the gate; the result is cached per gate.
   */
  protected Flow getSampleMatchingFlow(Gate gate) {
    Flow flow = sampleMatchingFlows.get(gate);
    if (flow == null) {
      flow = getMatchingFlows(gate).getSample();
      sampleMatchingFlows.put(gate, flow);
    }
    return flow;
  }
  
  protected FlowCollection getConnectedFlows(Gate gate) {
    return getConnectedFlows(gate, null);
  }

  protected FlowCollection getConnectedFlows(Gate gate, Predicate<Gate> farGatesFilter) {
    return doGetConnectedFlows(gate, farGatesFilter);
  }
  
  protected Map<Gate, FlowCollection> getConnectedFlowsByFarGate(Gate gate) {
    return getConnectedFlowsByFarGate(gate, null);
  }

  protected Map<Gate, FlowCollection> getConnectedFlowsByFarGate(Gate gate, Predicate<Gate> farGatesFilter) {
    FlowCollection flows = getConnectedFlows(gate, farGatesFilter);
    // Here the gate itself is the near end, so an entry gate's far end is the exit of its flows.
    return gate.isEntry() ?
        flows.byExit() :
        flows.byEntry();
  }
  
  private FlowCollection doGetConnectedFlows(Gate gate, Predicate<Gate> farGatesFilter) {
    assert gate != null;
    Analyzer analyzer = getAnalyzer(gate.getModel());
    FlowCollection flows;
    // Without a filter all flows through the gate are taken, and an empty result is an error; with
    // a filter the far gates are narrowed first, and an empty result is returned as it is.
    if (farGatesFilter == null) {
      if (gate.isEntry()) {
        flows = analyzer.getFlowsFromEntry(gate);
      } else {
        flows = analyzer.getFlowsToExit(gate);
      }
      if (flows.isEmpty()) {
        throw new AnalyzeException("Unable to find flows "+
            (gate.isEntry() ? "entering" : "exiting") +
            " through "+gate);
      }
    } else {
      if (gate.isEntry()) {
        Collection<Gate> viableFarGates = analyzer.getExitsFromNode(gate); 
        // The filtered view is copied into a list before it is passed to getFlowsBetween.
        viableFarGates = Lists.newArrayList(Iterables.filter(viableFarGates, farGatesFilter));
        flows = analyzer.getFlowsBetween(ImmutableList.of(gate), viableFarGates);
      } else {
        Collection<Gate> viableFarGates = analyzer.getEntriesToNode(gate); 
        viableFarGates = Lists.newArrayList(Iterables.filter(viableFarGates, farGatesFilter));
        flows = analyzer.getFlowsBetween(viableFarGates, ImmutableList.of(gate));
      }
    }
    return flows;
  }
  
}
