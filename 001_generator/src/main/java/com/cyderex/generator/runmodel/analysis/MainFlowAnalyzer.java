/*
 * Turns the paths between one entry node and one exit node of a model graph into flow builders.
 * computeLandTree first walks the graph from the entry and splits the nodes into a lattice, made
 * of the vectors that lead on to the exit, and loops, made of the vectors that only lead back into
 * nodes already being walked. It can analyse loops again by running a nested analyzer over the
 * loop partition. computeLandFlows then turns each lattice into step sequences, forking a builder
 * at each branch, and attaches loop results to those builders. Two lazily built reachability maps,
 * from branch vectors to exits and from join edges to entries, prune the walk and answer the
 * reachability queries.
 */
package com.cyderex.generator.runmodel.analysis;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.generator.Pair;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Label;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

final class MainFlowAnalyzer<E extends Node> {
  /**
   * computeLandTree explores a land's loops only while its current depth is below this value.
   */
  private static final int MAX_LAND_NESTING = 0;
  /**
   * Recursion depth in exploreLatticeFlows past which the rest of a lattice branch becomes one
   * Cluster step instead of further forks.
   */
  private static final int MAX_LATTICE_DEPTH = 8;
  /**
   * Gates the call to computeLandStream in analyze; the stream's endpoints are still set when this
   * is false.
   */
  private static final boolean COMPUTE_STREAMS = false;

  private final ModelSubgraph<E> graph;
  private final Optional<StartFlowsComputer> startFlowsComputer;
  /**
   * Maps (join node, preceding node) to every entry that reaches the join through that
   * predecessor; memoized, so it is built on first use and then shared.
   */
  private final Supplier<SetMultimap<Pair<Node, Node>, E>> entryDirections
    = Suppliers.memoize(new EntryDirectionsSupplier());
  /**
   * Maps each outgoing vector of a branch node, one with more than one follower, to every exit
   * reachable through it; walkToExit uses it to skip branches that cannot reach the exit.
   */
  private final Supplier<SetMultimap<Node.Vector, E>> exitDirecitons
    = Suppliers.memoize(new ExitDirectionsSupplier());
  /**
   * Keyed by node set, so loops covering the same nodes share one Cluster instance.
   */
  private final Map<Set<Node>, Cluster> clusterCache = Maps.newHashMap();

  static MainFlowAnalyzer<Gate> create(Model model, Optional<StartFlowsComputer> startFlowsComputer) {
    // Uses the whole model with no partition, bounded by the model's entry and exit gates.
    ModelSubgraph<Gate> graph = new ModelSubgraph<>(model, Optional.<ModelSubgraph.Partition>absent(),
          model.getEntryGates(), model.getExitGates());
    return new MainFlowAnalyzer<>(graph, startFlowsComputer);
  }

  private MainFlowAnalyzer(ModelSubgraph<E> graph, Optional<StartFlowsComputer> startFlowsComputer) {
    this.graph = checkNotNull(graph);
    this.startFlowsComputer = checkNotNull(startFlowsComputer);
  }

  /**
   * The stream is attached only when both endpoints are Gates; nested analyzers built over loop
   * partitions use plain Nodes and skip it.
   */
  Collection<Flow.Builder> analyze(Flow.Builder flowBuilder, E entry, E exit) {
    Land landTree = computeLandTree(entry, exit, MAX_LAND_NESTING);
    if (entry instanceof Gate && exit instanceof Gate) {
      Stream.Builder streamBuilder = Stream.builder((Gate) entry, (Gate) exit);
      if (COMPUTE_STREAMS) {
        computeLandStream(streamBuilder, landTree);
      }
      flowBuilder.setStream(streamBuilder.build());
    }
    Collection<Flow.Builder> flows = computeLandFlows(flowBuilder, landTree);
    return flows;
  }

  private void computeLandStream(Stream.Builder stream, Land land) {
    assert stream != null;
    assert land != null;

    if (land.lattice.isPresent()) {
      computeLatticeStream(stream, land.lattice.get());
    }
  }

  private void computeLatticeStream(Stream.Builder stream, Lattice lattice) {
    @SuppressWarnings("rawtypes")
    ModelSubgraph<Node> latticeGraph = new ModelSubgraph<Node>(graph.getModel(),
        Optional.<ModelSubgraph.Partition>of(lattice.partition),
        ImmutableSet.of(lattice.entry), ImmutableSet.of(lattice.exit));
    StreamStudy study = new StreamStudy(stream);
    visitStream(latticeGraph, lattice.entry, study.getInitialAmount(), study,
        ArrayListMultimap.<Node, StreamStudy.Amount>create());
  }

  /**
   * Pushes an amount through the lattice depth-first. A join waits until it has one pending amount
   * per distinct predecessor. For example, a node with three predecessors returns early on the
   * first two visits and merges and continues only on the third, so everything after a join is
   * visited once.
   */
  private void visitStream(ModelSubgraph<?> latticeGraph, Node node, StreamStudy.Amount amount,
      StreamStudy study, ListMultimap<Node, StreamStudy.Amount> pendingAmounts) {
    assert latticeGraph != null;
    assert node != null;
    assert amount != null;
    assert study != null;
    assert pendingAmounts != null;

    // Copied into a set so that parallel edges from the same predecessor count once.
    Collection<Node> precedingNodes = Sets.newHashSet(latticeGraph.getPrecedingNodes(node));
    if (precedingNodes.size() > 1) {
      List<StreamStudy.Amount> nodePendingAmounts = pendingAmounts.get(node);
      // TODO: order amounts in match to precedingNodes order
      nodePendingAmounts.add(amount);
      if (nodePendingAmounts.size() < precedingNodes.size()) {
        return;
      }
      amount = study.mergeIncomingAmounts(node, nodePendingAmounts);
      // Clears the buffer so that a later pass through this node starts counting again.
      pendingAmounts.removeAll(node);
    }

    Collection<Node> followingNodes = Sets.newHashSet(latticeGraph.getFollowingNodes(node).values());
    if (followingNodes.size() > 1) {
      // The same split amount object is passed to every follower.
      StreamStudy.Amount splittedAmount = study.splitIncomingAmount(node, amount, followingNodes.size());
      for (Node followingNode : followingNodes) {
        visitStream(latticeGraph, followingNode, splittedAmount, study, pendingAmounts);
      }
    } else if (!followingNodes.isEmpty()) {
      visitStream(latticeGraph, followingNodes.iterator().next(), amount, study, pendingAmounts);
    }
  }

  /**
   * Returns the lattice flows of this land, extended by loops. When sub-lands were explored, each
   * of their flows becomes a LoopPathAttachment, and addAndFork is applied once per attachment to
   * the growing collection. Otherwise every loop entry and exit pair is recorded as an
   * UnexploredLoopsAttachment on every builder.
   */
  private Collection<Flow.Builder> computeLandFlows(Flow.Builder flowBuilder, Land land) {
    assert land != null;

    Collection<Flow.Builder> builders;
    if (land.lattice.isPresent()) {
      builders = computeLatticeFlows(flowBuilder, land.lattice.get());
    } else {
      // With no lattice there are no builders, so attachments below have nothing to attach to.
      builders = ImmutableList.of();
    }

    if (!land.lands.isEmpty()) {
      Collection<LoopPathAttachment> loopBuilders = Lists.newArrayList();
      for (Land subLand : land.lands) {
        // Sub-lands get sub-builders of the incoming builder rather than the builders forked for
        // the lattice.
        for (Flow.Builder b : computeLandFlows(flowBuilder.newSubBuilder(), subLand)) {
          loopBuilders.add(new LoopPathAttachment(b));
        }
      }
      Collection<Flow.Builder> buildersWithLoops = Lists.newArrayList(builders);
      for (LoopPathAttachment l : loopBuilders) {
        buildersWithLoops = FlowAttachments.addAndFork(buildersWithLoops, l);
      }
      return buildersWithLoops;
    } else {
      List<UnexploredLoopsAttachment> unexploredLoops;
      if (land.loops.isPresent()) {
        ImmutableList.Builder<UnexploredLoopsAttachment> b = ImmutableList.builder();
        Cluster loopCluster = getLoopCluster(land.loops.get());
        // One attachment per entry and exit combination; for example, two entries and three exits
        // give six attachments sharing one cluster.
        for (Node entry : land.loops.get().entries) {
          for (Node exit : land.loops.get().exits) {
            b.add(new UnexploredLoopsAttachment(loopCluster, entry, exit));
          }
        }
        unexploredLoops = b.build();
      } else {
        unexploredLoops = ImmutableList.of();
      }
      FlowAttachments.add(builders, unexploredLoops);
      return builders;
    }
  }

  private Cluster getLoopCluster(Loops loops) {
    assert loops != null;
    Set<Node> nodes = loops.partition.getNodes();
    Cluster cluster = clusterCache.get(nodes);
    if (cluster == null) {
      clusterCache.put(nodes, cluster = new Cluster(nodes));
    }
    return cluster;
  }

  /**
   * Restricts the graph to the lattice partition, inserts the single exit vector before forking,
   * and runs one exploration per entry vector. Each exploration puts its completed builders into
   * simpleBuilders, which is the result; the main builders are not returned themselves.
   */
  private List<Flow.Builder> computeLatticeFlows(Flow.Builder flowBuilder, Lattice lattice) {
    @SuppressWarnings("rawtypes")
    ModelSubgraph<Node> latticeGraph = new ModelSubgraph<Node>(graph.getModel(),
        Optional.<ModelSubgraph.Partition>of(lattice.partition),
        ImmutableSet.of(lattice.entry), ImmutableSet.of(lattice.exit));
    Collection<Node.Vector> entryVectors = latticeGraph.getEntryVectors();
    assert latticeGraph.getExitVectors().size() == 1;
    Node.Vector exitVector = latticeGraph.getExitVectors().iterator().next();

    // Inserted before forking, so the exit step is already in the builder that every fork is made
    // from.
    insertStepAndContentsAhead(flowBuilder, exitVector);
    List<Flow.Builder> simpleBuilders = Lists.newArrayList();
    // Forks only when there are several entry vectors; with one, the caller's builder is used
    // directly.
    List<Flow.Builder> mainBuilders = entryVectors.size() > 1 ?
      flowBuilder.fork(entryVectors.size()) :
      ImmutableList.of(flowBuilder);
    int count = 0;
    for (Node.Vector entryVector : entryVectors) {
      Flow.Builder mainBuilder = mainBuilders.get(count++);
      exploreLatticeFlows(mainBuilder, latticeGraph, entryVector, exitVector, simpleBuilders, 0);
    }
    return simpleBuilders;
  }

  /**
   * Extends localFlow from start until it reaches end or a branch. At a branch it also fills in,
   * from the end backwards, the run of vectors with a unique predecessor; that run's first vector,
   * tailVector, becomes the end for the forks. Each fork recurses one level deeper. A completed
   * flow is added to simpleFlows.
   */
  private void exploreLatticeFlows(Flow.Builder localFlow, ModelSubgraph<?> latticeGraph,
      Node.Vector start, Node.Vector end, List<Flow.Builder> simpleFlows, int depth) {
    assert latticeGraph != null;
    assert start != null;
    assert end != null;

    insertStepAndContentsBehind(localFlow, start);
    Node.Vector currentVector = start;
    Node.Vector followingUnique;
    // Stops at a branch or dead end (no unique follower), or just before end, which is already in
    // the flow.
    while ((followingUnique = latticeGraph.getOnlyFollowingVector(currentVector)) != null
        && !end.equals(followingUnique)) {
      currentVector = followingUnique;
      insertStepAndContentsBehind(localFlow, currentVector);
    }
    // Also reached when end immediately follows start, so the flow is complete without another
    // step.
    if (end.equals(followingUnique)) {
      simpleFlows.add(localFlow);
    } else {
      Node.Vector tailVector = end;
      Node.Vector precedingUnique;
      // The backward walk inserts steps ahead of the flow, so the unique tail ends up in order
      // before the steps already ahead.
      while ((precedingUnique = latticeGraph.getOnlyPrecedingVector(tailVector)) != null) {
        tailVector = precedingUnique;
        insertStepAndContentsAhead(localFlow, tailVector);
      }
      // Depth counts recursion levels from 0, so with a limit of 8 the collapse happens at depth
      // 9.
      if (depth > MAX_LATTICE_DEPTH) {
        Set<Node> remainingNodes = Sets.newHashSet();
        for (Node.Vector v : latticeGraph.getFollowingVectors(currentVector)) {
          collectLatticeNodes(remainingNodes, latticeGraph, v, tailVector);
        }
        // If nothing lies between the branch and the tail, the flow is left out of the result.
        if (!remainingNodes.isEmpty()) {
          localFlow.insertStepAhead(new Cluster(remainingNodes)); // TODO: use cluster cache
          simpleFlows.add(localFlow);
        }
      } else {
        // One sub-flow per following vector, matched by index to the forked builders.
        List<Node.Vector> followingVectors = Lists.newArrayList(latticeGraph.getFollowingVectors(currentVector));
        List<Flow.Builder> subFlows = localFlow.fork(followingVectors.size());
        for (int i = 0; i < followingVectors.size(); i++) {
          Node.Vector followingSubVector = followingVectors.get(i);
          Flow.Builder subFlow = subFlows.get(i);
          exploreLatticeFlows(subFlow, latticeGraph, followingSubVector, tailVector, simpleFlows, depth + 1);
        }
      }
    }
  }

  /**
   * Breadth-first collects the nodes of every vector reachable from start, stopping at end and
   * never adding end's node. Nothing is collected when start equals end. Nodes with start nodes
   * make it throw IllegalStateException, because a cluster keeps no step order.
   */
  private void collectLatticeNodes(Set<Node> nodes, ModelSubgraph<?> latticeGraph, Node.Vector start,
      Node.Vector end) {
    if (end.equals(start)) {
      return;
    }
    Queue<Node.Vector> vectorQueue = Lists.newLinkedList();
    vectorQueue.add(start);
    Set<Node.Vector> visitedVectors = Sets.newHashSet();
    visitedVectors.add(start);
    Node startNode = start.getNode();
    checkState(startNode.getStartNodes().isEmpty(),
        "Node %s, which has start nodes, is being collected without order", startNode);
    nodes.add(startNode);
    while (!vectorQueue.isEmpty()) {
      Node.Vector vector = vectorQueue.poll();
      for (Node.Vector followingVector : latticeGraph.getFollowingVectors(vector)) {
        // The visited set keeps shared successors from being queued or checked twice.
        if (!end.equals(followingVector) && visitedVectors.add(followingVector)) {
          vectorQueue.add(followingVector);
          Node node = followingVector.getNode();
          checkState(node.getStartNodes().isEmpty(),
              "Node %s, which has start nodes, is being collected without order", node);
          nodes.add(node);
        }
      }
    }
  }

  /**
   * Appends the step to the end of the flow; for a vector whose node has start nodes, that node's
   * start flow steps are appended first, just before the vector.
   */
  private void insertStepAndContentsBehind(Flow.Builder flow, Flow.Step step) {
    assert flow != null;
    assert step != null;

    Node containerNode = step instanceof Node.Vector ? ((Node.Vector) step).getNode() : null;
    boolean hasStartNodes = containerNode != null && !containerNode.getStartNodes().isEmpty();
    if (hasStartNodes) {
      insertStartFlowStepsBehind(flow, containerNode);
    }
    flow.insertStepBehind(step);
  }

  /**
   * Gives the same layout as the Behind variant, start steps then vector, but at the front of the
   * flow. The vector goes in first; then the start steps are built in a separate sub-builder and
   * pushed ahead from last to first. For example, start steps [a, b] and vector V give [V], then
   * [b, V], then [a, b, V].
   */
  private void insertStepAndContentsAhead(Flow.Builder flow, Flow.Step step) {
    assert flow != null;
    assert step != null;

    Node containerNode = step instanceof Node.Vector ? ((Node.Vector) step).getNode() : null;
    boolean hasStartNodes = containerNode != null && !containerNode.getStartNodes().isEmpty();
    flow.insertStepAhead(step);
    if (hasStartNodes) {
      Flow.Builder startFlow = flow.newSubBuilder();
      insertStartFlowStepsBehind(startFlow, containerNode);
      List<Flow.Step> steps = startFlow.getSteps();
      ListIterator<Flow.Step> iter = steps.listIterator(steps.size());
      while (iter.hasPrevious()) {
        Flow.Step startFlowStep = iter.previous();
        flow.insertStepAhead(startFlowStep);
      }
    }
  }

  /**
   * Any model whose nodes have start nodes needs a StartFlowsComputer; without one, analysis fails
   * with AnalyzeException.
   */
  private void insertStartFlowStepsBehind(Flow.Builder flow, Node containerNode) {
    assert flow != null;
    assert containerNode != null;
    if (!startFlowsComputer.isPresent()) {
      throw new AnalyzeException("Unable to analyze model with start nodes without a start flow computer");
    }
    startFlowsComputer.get().insertStartFlowBehind(flow, containerNode);
  }

  /**
   * Builds the land tree breadth-first. mainQueue holds one list of lands per nesting level, and
   * currentDepth increases once per level. A land with loops, at a level below maxNesting, gets a
   * nested analyzer over its loop partition. Every loop entry and exit pair with a route becomes a
   * child land and is queued for the next level. The initial land is returned even when it has no
   * lattice.
   */
  private Land computeLandTree(Node entry, Node exit, int maxNesting) {
    assert entry != null;
    assert exit != null;

    List<List<Land>> mainQueue = Lists.newLinkedList();
    Land initialLand = exploreLand(entry, exit);
    if (initialLand.lattice.isPresent()) {
      List<Land> initialLocalQueue = Lists.newLinkedList();
      initialLocalQueue.add(initialLand);
      mainQueue.add(initialLocalQueue);
    }
    int currentDepth = 0;
    while (!mainQueue.isEmpty()) {
      List<Land> localQueue = mainQueue.remove(0);
      List<Land> nextLocalQueue = null;
      while (!localQueue.isEmpty()) {
        Land land = localQueue.remove(0);
        if (land.loops.isPresent() && currentDepth < maxNesting) {
          Loops loops = land.loops.get();
          ModelSubgraph<Node> loopsGraph = new ModelSubgraph<Node>(graph.getModel(),
              Optional.<ModelSubgraph.Partition>of(loops.partition),
              loops.entries, loops.exits);
          MainFlowAnalyzer<Node> loopsAn = new MainFlowAnalyzer<Node>(loopsGraph, startFlowsComputer);
          for (Node loopEntry : loops.entries) {
            for (Node loopExit : loops.exits) {
              Land loopLand = loopsAn.exploreLand(loopEntry, loopExit);
              if (loopLand.lattice.isPresent()) {
                land.lands.add(loopLand);
                // The next level's list is created lazily, so a level that produces no children
                // adds nothing to mainQueue and the loop ends.
                if (nextLocalQueue == null) {
                  nextLocalQueue = Lists.newLinkedList();
                  mainQueue.add(nextLocalQueue);
                }
                nextLocalQueue.add(loopLand);
              }
            }
          }
        }
      }
      currentDepth++;
    }
    return initialLand;
  }

  /**
   * A successful walk gives a land with a lattice. Loop exits are the candidate exits that lie on
   * the lattice, and the loop partition is the internal loop vectors plus each loop entry's
   * connecting vectors and each loop exit's stationary vector. Loops are present only if that
   * partition is non-empty. With no route the land is empty.
   */
  private Land exploreLand(Node entry, Node exit) {
    assert entry != null;
    assert exit != null;

    ModelSubgraph.Partition latticePartition = new ModelSubgraph.DefaultPartition();
    PartialLoops partialLoops = new PartialLoops();
    WalkResult result = walkToExit(entry, exit, latticePartition, partialLoops, Maps.<Node, WalkResult>newHashMap());
    assert result == WalkResult.EXIT || result == WalkResult.NO_ROUTE;
    if (result == WalkResult.EXIT) {
      // The walk records only vectors that leave nodes, so the exit's own stationary vector is
      // added here.
      latticePartition.addVector(exit.getStationaryVector());
      Lattice lattice = new Lattice(latticePartition, entry, exit);
      Set<Node> loopEntries = partialLoops.entries;
      Set<Node> loopExits = Sets.intersection(partialLoops.candidateExits, latticePartition.getNodes());
      ModelSubgraph.Partition loopPartition = partialLoops.internalPartition;
      for (Node loopEntry : loopEntries) {
        loopPartition.addConnectingVectors(loopEntry);
      }
      for (Node loopExit : loopExits) {
        loopPartition.addVector(loopExit.getStationaryVector());
      }
      Loops loops = !loopPartition.isEmpty() ? new Loops(loopPartition, loopEntries, loopExits) : null;
      return new Land(Optional.of(lattice), Optional.fromNullable(loops));
    } else {
      return new Land(Optional.<Lattice>absent(), Optional.<Loops>absent());
    }
  }

  /**
   * Depth-first walk that labels each node EXIT, LOOP or NO_ROUTE. visitedNodes maps a node to
   * null while it is on the current walk and to its result once finished. Reaching a node whose
   * value is null closes a cycle, so that node is marked LOOP. EXIT wins over LOOP: a node with
   * both kinds of following vectors is an EXIT that is also recorded as a loop entry.
   */
  private WalkResult walkToExit(Node node, Node exit,
      ModelSubgraph.Partition latticePartition, PartialLoops loops, Map<Node, WalkResult> visitedNodes) {
    assert node != null;
    assert exit != null;
    assert node != exit;
    assert graph.getExits().contains(exit);
    assert visitedNodes != null;

    if (visitedNodes.containsKey(node)) {
      WalkResult result = visitedNodes.get(node);
      // A null value means the node is still on the walk, so this edge leads back into a cycle.
      if (result == null) {
        result = WalkResult.LOOP;
        visitedNodes.put(node, result);
        // A cycle node not yet inside the loop partition may be where a loop rejoins the lattice,
        // so it is kept as a candidate exit.
        if (!loops.internalPartition.getNodes().contains(node)) {
          loops.candidateExits.add(node);
        }
      }
      return result;
    }
    visitedNodes.put(node, null);
    boolean exitReachable = false;
    boolean loopReachable = false;
    Map<Label, Node> followingNodes = graph.getFollowingNodes(node);
    if (!followingNodes.isEmpty()) {
      // Reachability is checked only at branches; a node with a single follower has no entry in
      // exitDirecitons, so the lookup would filter out its only edge.
      boolean direcitonsNeeded = followingNodes.size() > 1;

      WalkResult partialResult;
      for (Map.Entry<Label, Node> vector : followingNodes.entrySet()) {
        Label label = vector.getKey();
        Node followingNode = vector.getValue();
        // Skips any branch vector from which this exit cannot be reached.
        if (!direcitonsNeeded || exitDirecitons.get().get(node.getVector(label)).contains(exit)) {
          if (followingNode == exit) {
            partialResult = WalkResult.EXIT;
          } else {
            partialResult = walkToExit(followingNode, exit, latticePartition, loops, visitedNodes);
          }
          if (partialResult == WalkResult.LOOP) {
            // The vector is put in the loop partition or the lattice partition by what its target
            // led to, so one node can have vectors in both.
            loops.internalPartition.addVector(node.getVector(label));
            loopReachable = true;
          } else if (partialResult == WalkResult.EXIT) {
            latticePartition.addVector(node.getVector(label));
            exitReachable = true;
          } else {
            assert partialResult == WalkResult.NO_ROUTE;
          }
        }
      }
    }
    WalkResult result;
    if (!exitReachable && !loopReachable) {
      result = WalkResult.NO_ROUTE;
    } else if (exitReachable) {
      if (loopReachable) {
        // This node is a "loop entry" (traversing the node AND going to a loop)
        loops.entries.add(node);
      }
      result = WalkResult.EXIT;
    } else {
      result = WalkResult.LOOP;
    }
    // Overwrites the early LOOP mark with the node's final result once its followers are done.
    visitedNodes.put(node, result);
    return result;
  }

  /**
   * Reports predecessors within this analyzer's subgraph.
   */
  Collection<Node> getPrecedingNodes(Node node) {
    checkNotNull(node);
    return graph.getPrecedingNodes(node);
  }

  /**
   * Branch nodes with at least one exit reachable through a vector, taken from the keys of
   * exitDirecitons.
   */
  Set<Node> findDecisionNodes() {
    ImmutableSet.Builder<Node> builder = ImmutableSet.builder();
    for (Node.Vector vector : exitDirecitons.get().keySet()) {
      builder.add(vector.getNode());
    }
    return builder.build();
  }

  /**
   * Walks back through nodes with exactly one predecessor, collecting any entries passed,
   * including the node where the walk stops. If that node is a join, entryDirections adds the
   * entries reaching it through each predecessor. A node with no predecessors ends the walk with
   * only the entries seen on the way.
   */
  Set<E> findReachableEntries(Node node) {
    ImmutableSet.Builder<E> reachableEntries = ImmutableSet.builder();
    while (graph.getPrecedingNodes(node).size() == 1) {
      E nodeAsEntry = getNodeAsEntry(node);
      if (nodeAsEntry != null) {
        reachableEntries.add(nodeAsEntry);
      }
      node = graph.getPrecedingNodes(node).iterator().next();
    }
    {
      E nodeAsEntry = getNodeAsEntry(node);
      if (nodeAsEntry != null) {
        reachableEntries.add(nodeAsEntry);
      }
    }
    // Stops at a join because entryDirections already covers everything behind it.
    if (graph.getPrecedingNodes(node).size() > 1) {
      for (Node precedingNode : graph.getPrecedingNodes(node)) {
        reachableEntries.addAll(entryDirections.get().get(Pair.of(node, precedingNode)));
      }
    }
    return reachableEntries.build();
  }

  /**
   * Mirror of findReachableEntries: walks forward through nodes with exactly one follower,
   * collecting exits passed, and at a branch adds the exits reachable through each outgoing
   * vector.
   */
  Set<E> findReachableExits(Node node) {
    ImmutableSet.Builder<E> reachableExits = ImmutableSet.builder();
    while (graph.getFollowingNodes(node).size() == 1) {
      E nodeAsExit = getNodeAsExit(node);
      if (nodeAsExit != null) {
        reachableExits.add(nodeAsExit);
      }
      // With one follower, the single value in the label map is the next node.
      node = graph.getFollowingNodes(node).values().iterator().next();
    }
    {
      E nodeAsExit = getNodeAsExit(node);
      if (nodeAsExit != null) {
        reachableExits.add(nodeAsExit);
      }
    }
    if (graph.getFollowingNodes(node).size() > 1) {
      for (Label label : graph.getFollowingNodes(node).keySet()) {
        reachableExits.addAll(exitDirecitons.get().get(node.getVector(label)));
      }
    }
    return reachableExits.build();
  }

  private E getNodeAsEntry(Node node) {
    if (graph.getEntries().contains(node)) {
      // Nodes in the subgraph's entry set are entries of type E, which makes this cast hold.
      @SuppressWarnings("unchecked") E nodeAsEntry  = (E) node;
      return nodeAsEntry;
    } else {
      return null;
    }
  }

  private E getNodeAsExit(Node node) {
    if (graph.getExits().contains(node)) {
      @SuppressWarnings("unchecked") E nodeAsExit  = (E) node;
      return nodeAsExit;
    } else {
      return null;
    }
  }

  /**
   * Prints counts of nodes, entries, exits, branches and joins, then how many branches reach each
   * number of exits and how many joins are reached from each number of entries, largest first.
   * Ratios use float division, so an empty graph prints NaN or Infinity rather than throwing.
   */
  void printStats() {
    // HashMultimap keeps each distinct reachable set once per node, so two vectors of one node
    // that reach the same exits count as one branch.
    Multimap<Node, Collection<E>> branches = HashMultimap.create();
    for (Map.Entry<Node.Vector, Collection<E>> entry : exitDirecitons.get().asMap().entrySet()) {
      Node node = entry.getKey().getNode();
      Collection<E> reachable = entry.getValue();
      branches.put(node, reachable);
    }

    Multimap<Node, Collection<E>> joins = HashMultimap.create();
    for (Map.Entry<Pair<Node, Node>, Collection<E>> entry : entryDirections.get().asMap().entrySet()) {
      // Counts joins by the join node; first of the pair is the join and second is the
      // predecessor.
      Node node = entry.getKey().first;
      Collection<E> reachable = entry.getValue();
      joins.put(node, reachable);
    }

    Multimap<Integer, Collection<E>> reachableBranchesBySize
      = Multimaps.index(branches.values(), new Function<Collection<?>, Integer>() {
        @Override
        public Integer apply(Collection<?> input) {
          return input.size();
        }
      });
    Multimap<Integer, Collection<E>> reachableJoinsBySize
      = Multimaps.index(joins.values(), new Function<Collection<?>, Integer>() {
      @Override
      public Integer apply(Collection<?> input) {
        return input.size();
      }
    });

    int nodesCount = graph.getNodes().size();
    int entryNodesCount = graph.getEntries().size();
    int exitNodesCount = graph.getExits().size();
    int branchNodesCount = branches.keySet().size();
    int branchesCount = branches.size();
    int joinNodesCount = joins.keySet().size();
    int joinsCount = joins.size();

    List<Map.Entry<Integer, Collection<Collection<E>>>> reachableBranchesBySizeSortedEntries
      = Lists.newArrayList(reachableBranchesBySize.asMap().entrySet());
    Collections.sort(reachableBranchesBySizeSortedEntries, new Comparator<Map.Entry<Integer, Collection<Collection<E>>>>() {
      @Override
      public int compare(final Map.Entry<Integer, Collection<Collection<E>>> o1, final Map.Entry<Integer, Collection<Collection<E>>> o2) {
        // Sizes are never negative, so the subtraction cannot overflow and gives descending order
        // by size.
        return o2.getKey().intValue() - o1.getKey().intValue();
      }
    });

    List<Map.Entry<Integer, Collection<Collection<E>>>> reachableJoinsBySizeSortedEntries
      = Lists.newArrayList(reachableJoinsBySize.asMap().entrySet());
    Collections.sort(reachableJoinsBySizeSortedEntries, new Comparator<Map.Entry<Integer, Collection<Collection<E>>>>() {
      @Override
      public int compare(final Map.Entry<Integer, Collection<Collection<E>>> o1, final Map.Entry<Integer, Collection<Collection<E>>> o2) {
        return o2.getKey().intValue() - o1.getKey().intValue();
      }
    });

    System.out.println("" + graph);
    System.out.println("Nodes: " + nodesCount);
    System.out.println(String.format("Entry nodes: %d (%.1f%% of all nodes)",
        entryNodesCount, (float) entryNodesCount / nodesCount * 100f));
    System.out.println(String.format("Exit nodes: %d (%.1f%% of all nodes)",
        exitNodesCount, (float) exitNodesCount / nodesCount * 100f));
    System.out.println(String.format("Branch nodes: %d (%.1f%% of all nodes)",
        branchNodesCount, (float) branchNodesCount / nodesCount * 100f));
    System.out.println(String.format("Branches: %d (%.2f per branch node)",
        branchesCount, (float) branchesCount / branchNodesCount));
    System.out.println(String.format("Join nodes: %d (%.1f%% of all nodes)",
        joinNodesCount, (float) joinNodesCount / nodesCount * 100f));
    System.out.println(String.format("Joins: %d (%.2f per join node)",
        joinsCount, (float) joinsCount / joinNodesCount));
    if (!reachableBranchesBySizeSortedEntries.isEmpty()) {
      System.out.println("Exit reachability:");
      for (Map.Entry<Integer, Collection<Collection<E>>> entry : reachableBranchesBySizeSortedEntries) {
        int exitsCount = entry.getKey().intValue();
        int partialBranchesCount = entry.getValue().size();
        System.out.println(String.format("%4d exits: %d (%.1f%% of all branches)",
            exitsCount, partialBranchesCount, (float) partialBranchesCount / branchesCount * 100f));
      }
    }
    if (!reachableJoinsBySizeSortedEntries.isEmpty()) {
      System.out.println("Entry reachability:");
      for (Map.Entry<Integer, Collection<Collection<E>>> entry : reachableJoinsBySizeSortedEntries) {
        int entriesCount = entry.getKey().intValue();
        int partialJoinsCount = entry.getValue().size();
        System.out.println(String.format("%4d entries: %d (%.1f%% of all joins)",
            entriesCount, partialJoinsCount, (float) partialJoinsCount / joinsCount * 100f));
      }
    }
  }

  /**
   * Builds the join map with a forward depth-first walk from each entry separately, each walk with
   * its own visited set. Each edge into a node with more than one predecessor adds that entry to
   * the key (join, predecessor), so a join lists per incoming edge every entry that can reach it
   * through that edge.
   */
  private final class EntryDirectionsSupplier implements Supplier<SetMultimap<Pair<Node, Node>, E>> {
    @Override
    public SetMultimap<Pair<Node, Node>, E> get() {
      ImmutableSetMultimap.Builder<Pair<Node, Node>, E> builder = ImmutableSetMultimap.builder();
      for (E entry : graph.getEntries()) {
        visit(entry, ImmutableSet.of(entry), Sets.<Node>newHashSet(), builder);
      }
      return builder.build();
    }

    private void visit(Node node, Set<E> entries, Set<Node> visitedNodes,
        ImmutableSetMultimap.Builder<Pair<Node, Node>, E> entryDirections) {
      assert node != null;
      assert entries != null;
      assert visitedNodes != null;

      // Prevents infinite recursion on cycles; each node is expanded once per entry.
      if (!visitedNodes.add(node)) {
        return;
      }
      for (Node followingNode : graph.getFollowingNodes(node).values()) {
        if (graph.getPrecedingNodes(followingNode).size() > 1) {
          entryDirections.putAll(Pair.of(followingNode, node), entries);
        }
        visit(followingNode, entries, visitedNodes, entryDirections);
      }
    }
  }

  /**
   * Builds the branch map with a backward depth-first walk from each exit separately. Each
   * predecessor with more than one follower has every labelled vector leading to the current node
   * tagged with that exit, so parallel labels to the same node are all tagged.
   */
  private final class ExitDirectionsSupplier implements Supplier<SetMultimap<Node.Vector, E>> {
    @Override
    public SetMultimap<Node.Vector, E> get() {
      ImmutableSetMultimap.Builder<Node.Vector, E> builder = ImmutableSetMultimap.builder();
      for (E exit : graph.getExits()) {
        visit(exit, ImmutableSet.of(exit), Sets.<Node>newHashSet(), builder);
      }
      return builder.build();
    }

    private void visit(Node node, Set<E> exits, Set<Node> visitedNodes,
        ImmutableSetMultimap.Builder<Node.Vector, E> exitDirections) {
      assert node != null;
      assert exits != null;
      assert visitedNodes != null;

      if (!visitedNodes.add(node)) {
        return;
      }
      for (Node precedingNode : graph.getPrecedingNodes(node)) {
        if (graph.getFollowingNodes(precedingNode).size() > 1) {
          for (Label label : graph.getFollowingNodeLabels(precedingNode, node)) {
            exitDirections.putAll(precedingNode.getVector(label), exits);
          }
        }
        visit(precedingNode, exits, visitedNodes, exitDirections);
      }
    }
  }

  /**
   * One node of the land tree: the lattice and loops found between an entry and exit pair, plus
   * child lands for loop paths. Only computeLandTree adds the children.
   */
  private static final class Land {
    final Optional<Lattice> lattice;
    final Optional<Loops> loops;
    final List<Land> lands = Lists.newArrayList();

    Land(Optional<Lattice> lattice, Optional<Loops> loops) {
      this.lattice = checkNotNull(lattice);
      this.loops = checkNotNull(loops);
    }

    @Override
    public String toString() {
      return toStringInternal(0);
    }

    /**
     * Indents two spaces per nesting level and prints each child on its own line below its parent.
     */
    private String toStringInternal(int depth) {
      StringBuilder s = new StringBuilder();
      s.append(Strings.repeat("  ", depth));
      Objects.ToStringHelper s2 = Objects.toStringHelper(this);
      if (lattice.isPresent()) s2.add("lattice", lattice.get());
      if (loops.isPresent()) s2.add("loops", loops.get());
      s.append(s2.toString());
      for (Land land : lands) {
        s.append(SystemUtils.LINE_SEPARATOR);
        s.append(land.toStringInternal(depth + 1));
      }
      return s.toString();
    }
  }

  /**
   * The part of the graph on routes from entry to exit, with the exit's stationary vector
   * included.
   */
  private static final class Lattice {
    final ModelSubgraph.Partition partition;
    final Node entry;
    final Node exit;

    @SuppressWarnings("unchecked")
    Lattice(ModelSubgraph.Partition partition, Node entry, Node exit) {
      assert entry != null;
      assert exit != null;
      // Stores ImmutablePartition.copyOf the walker's partition rather than the partition object
      // passed in.
      this.partition = ModelSubgraph.ImmutablePartition.copyOf(partition);
      this.entry = entry;
      this.exit = exit;
    }

    @Override
    public String toString() {
      return Objects.toStringHelper(this)
          .add("entry", entry)
          .add("exit", exit)
          .add("partition", partition)
          .toString();
    }
  }

  /**
   * The loop vectors of a land, with the nodes where loops leave the lattice (entries) and rejoin
   * it (exits).
   */
  private static final class Loops {
    final ModelSubgraph.Partition partition;
    final Set<Node> entries;
    final Set<Node> exits;

    @SuppressWarnings("unchecked")
    Loops(ModelSubgraph.Partition partition, Set<Node> entries, Set<Node> exits) {
      this.partition = ModelSubgraph.ImmutablePartition.copyOf(partition);
      this.entries = ImmutableSet.copyOf(entries);
      this.exits = ImmutableSet.copyOf(exits);
    }

    @Override
    public String toString() {
      return Objects.toStringHelper(this)
          .add("entries", entries)
          .add("exits", exits)
          .add("partition", partition)
          .toString();
    }
  }

  /**
   * Mutable results that walkToExit fills during a single exploreLand call before they are copied
   * into Loops.
   */
  private static final class PartialLoops {
    final ModelSubgraph.Partition internalPartition = new ModelSubgraph.DefaultPartition();
    final Set<Node> entries = Sets.newHashSet();
    final Set<Node> candidateExits = Sets.newHashSet();
  }

  /**
   * NO_ROUTE: neither the exit nor a cycle is reachable; LOOP: only a cycle is; EXIT: the exit is,
   * possibly as well as a cycle.
   */
  private enum WalkResult { NO_ROUTE, LOOP, EXIT }

  /**
   * Callback that appends to the given builder the steps of the start flow of a node that has
   * start nodes.
   */
  interface StartFlowsComputer {
    void insertStartFlowBehind(Flow.Builder behind, Node containerNode);
  }
}
