package com.cyderex.generator.runmodel.analysis;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.Node;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Analyzer class for finding {@link Flow}s in a {@link Model}.
 * <p>
 * The underlying analyzers are created once and reused. So if you need to make multiple queries
 * over flows only do it on the same analyzer.
 */
public final class FlowAnalyzer {
  private final Model model;
  private final Function<Node, Iterator<Node>> startNodesOrderFunction;

  /**
   * Creates the main analyzer with a start-flow hook that hands each sub-flow to the nested
   * analyzer.
   */
  private final class MainAnalyzerSupplier implements Supplier<MainFlowAnalyzer<Gate>> {
    @Override
    public MainFlowAnalyzer<Gate> get() {
      return MainFlowAnalyzer.create(model,
          Optional.<MainFlowAnalyzer.StartFlowsComputer> of(new MainFlowAnalyzer.StartFlowsComputer() {
            @Override
            public void insertStartFlowBehind(Flow.Builder flow, Node containerNode) {
              // Taken from the memoized supplier, so every hook call shares one nested analyzer.
              NestedFlowAnalyzer nestedAnalyzer = FlowAnalyzer.this.nestedAnalyzer.get();
              Collection<Flow.Builder> resultFlows = nestedAnalyzer.analyze(flow, containerNode);
              // More than one result means the sub-flow branches. That cannot be placed behind a
              // single flow, so it is rejected; one or zero results pass.
              if (resultFlows.size() > 1) {
                throw new AnalyzeException("Found branching sub-flows");
              }
            }
          }));
    }
  }

  private final class NestedAnalyzerSupplier implements Supplier<NestedFlowAnalyzer> {
    @Override
    public NestedFlowAnalyzer get() {
      return new NestedFlowAnalyzer(startNodesOrderFunction);
    }
  }

  /**
   * Suppliers.memoize creates the analyzer on first get and returns the same instance afterwards,
   * even across threads.
   */
  private Supplier<MainFlowAnalyzer<Gate>> mainAnalyzer = Suppliers.memoize(new MainAnalyzerSupplier());

  private Supplier<NestedFlowAnalyzer> nestedAnalyzer = Suppliers.memoize(new NestedAnalyzerSupplier());

  public FlowAnalyzer(Model model, Function<Node, Iterator<Node>> startNodesOrderFunction) {
    this.model = checkNotNull(model);
    this.startNodesOrderFunction = checkNotNull(startNodesOrderFunction);
  }

  /**
   * Returns all possible flows between the two specified gates.
   *
   * @param entryGate
   *          an entry {@link Gate}.
   * @param exitGate
   *          an exit {@link Gate}.
   * @return an unmodifiable collection of flows between the two specified gates
   */
  public Collection<Flow> analyze(Gate entryGate, Gate exitGate) {
    checkNotNull(entryGate);
    checkNotNull(exitGate);
    // Starts from a fresh, empty builder. Any builder failing build's checks throws
    // IllegalStateException, which propagates here.
    Collection<Flow.Builder> flowBuilders = mainAnalyzer.get().analyze(Flow.builder(), entryGate, exitGate);
    ImmutableList.Builder<Flow> flows = ImmutableList.builder();
    for (Flow.Builder flowBuilder : flowBuilders) {
      flows.add(flowBuilder.build());
    }
    return flows.build();
  }

  /**
   * Returns the nodes preceding a node.
   *
   * @param node
   *          a {@link Node}.
   * @return the nodes preceding the given node.
   */
  public Collection<Node> getPrecedingNodes(Node node) {
    checkNotNull(node);
    return mainAnalyzer.get().getPrecedingNodes(node);
  }

  /**
   * Returns the decision nodes of the model.
   *
   * @return the decision nodes.
   */
  public Set<Node> findDecisionNodes() {
    return mainAnalyzer.get().findDecisionNodes();
  }

  /**
   * Returns the entry gate(s) reachable from a node.
   *
   * @param node
   *          a {@link Node}.
   * @return the entry gate(s) reachable from the given node.
   */
  public Set<Gate> findReachableEntries(Node node) {
    checkNotNull(node);
    return mainAnalyzer.get().findReachableEntries(node);
  }

  /**
   * Returns the exit gate(s) reachable from a node.
   *
   * @param node
   *          a {@link Node}.
   * @return the exit gate(s) reachable from the given node.
   */
  public Set<Gate> findReachableExits(Node node) {
    checkNotNull(node);
    return mainAnalyzer.get().findReachableExits(node);
  }

  public void printStats() {
    mainAnalyzer.get().printStats();
  }

}
