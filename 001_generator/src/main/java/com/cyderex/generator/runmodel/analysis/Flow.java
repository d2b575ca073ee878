/*
 * Holds an ordered path of steps from an entry-gate vector to an exit-gate vector, plus clusters
 * attached between pairs of its steps. A Flow is only made through Builder, whose build checks the
 * end steps; forking a builder splits it into separate branches. Iteration walks the step list
 * forward or backward. On reaching a step where attached clusters begin, it buffers the steps up
 * to their end and slips in one merged Cluster, so clusters sit in mirrored positions in both
 * directions. NodesView flattens steps into nodes, and the cluster lookup maps are built lazily on
 * first use.
 */
package com.cyderex.generator.runmodel.analysis;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.Node.Vector;
import com.cyderex.generator.runmodel.NodeGraphOptions;
import com.cyderex.generator.runmodel.analysis.GrowingList.InsertLocation;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public final class Flow implements Iterable<Flow.Step> {
  /**
   * Common interface for steps and clusters.
   */
  public static interface Step {
    /**
     * Returns whether this step contains exactly one stepped node.
     * <p>
     * This method is more efficient than calling {@link #getSteppedNodes()} and inspecting it's
     * size.
     */
    boolean hasSingleSteppedNode();

    /**
     * Returns this step's single stepped node.
     * 
     * @throws NoSuchElementException
     *           if this step does not contain exactly one node.
     * @see #hasSingleSteppedNode()
     */
    Node getSteppedNode();

    /**
     * Returns all stepped nodes contained in this step.
     * <p>
     * The set is unmodifiable.
     */
    Set<Node> getSteppedNodes();
  }

  /**
   * Yields steps in the order given by hasNextStep/nextStep and, when attached clusters are
   * included, interleaves merged clusters. Subclasses supply the direction, which steps begin a
   * cluster in that direction, where it ends and where the cluster goes among the buffered steps.
   */
  private static abstract class AbstractStepIterator implements Iterator<Step> {
    private final boolean includeAttachedClusters;
    /**
     * A step already pulled from the underlying order by a look-ahead but not yet returned;
     * internalNextStep hands it out before pulling again.
     */
    private Step peeked = null;
    /**
     * Buffered run of steps plus its merged cluster; null or empty means next() must look ahead
     * again.
     */
    private List<Step> queue = null;

    AbstractStepIterator(boolean includeAttachedClusters) {
      this.includeAttachedClusters = includeAttachedClusters;
    }

    @Override
    public final boolean hasNext() {
      // True while buffered steps remain or the underlying order, counting a peeked step, has
      // more.
      return queue != null && !queue.isEmpty() || internalHasNextStep();
    }

    @Override
    public final Step next() {
      if (queue == null || queue.isEmpty()) {
        // Refill queue
        populateQueue();
      }
      // When populateQueue found no cluster beginning at the peeked step, the queue stays null and
      // the peeked step is returned directly below.
      if (queue != null && !queue.isEmpty()) {
        // Return from queue
        Step nextStep = queue.remove(0);
        if (queue.isEmpty()) {
          queue = null;
        }
        return nextStep;
      }
      // Nothing to queue, return steps
      return internalNextStep(true);
    }

    /**
     * Peeks the next step; if clusters begin there, consumes steps until every cluster begun along
     * the way has reached its ending step or the steps run out. Example, forward over A,B,C,D with
     * a cluster X from B to C: peek B, take B (pending {C}), take C (pending empty), buffer B,C,
     * then queue B,X,C.
     */
    private void populateQueue() {
      Step nextStep = internalNextStep(false);

      // Insert attached clusters on this path
      if (includeAttachedClusters && !getBegunAttachedCluster(nextStep).isEmpty()) {
        List<Step> attachSteps = Lists.newLinkedList();
        Set<Cluster> clusters = Sets.newHashSet(); // Cluster instances
        // Ending steps still to be reached, matched by Step equality, so one step that ends
        // several clusters clears them all at once.
        Set<Step> pendingEnds = Sets.newHashSet();
        do {
          // The first pass takes the step just peeked, so the run starts at the step that begins a
          // cluster.
          Step clusterStep = internalNextStep(true);
          attachSteps.add(clusterStep);
          for (AttachedCluster attachedCluster : getBegunAttachedCluster(clusterStep)) {
            // Clusters with equal node sets collapse here, since Cluster equality is by nodes.
            clusters.add(attachedCluster.getCluster());
            pendingEnds.add(getEndingAttachedClusterStep(attachedCluster));
          }
          // Removing after the additions handles a cluster that begins and ends on the same step:
          // the loop stops after that one step, forward iteration yields the cluster then the
          // step, and reverse yields the step then the cluster.
          pendingEnds.remove(clusterStep);
        } while (!pendingEnds.isEmpty() && internalHasNextStep());
        // All clusters begun inside the buffered run, including ones starting after its first
        // step, are merged, so overlapping attachments come out as a single Cluster step.
        insertCluster(attachSteps, mergeClusters(clusters));
        queue = attachSteps;
      }
    }

    /**
     * Returns the shared empty cluster for none, the instance itself for one, and otherwise a new
     * Cluster holding the union of all node sets.
     */
    private Cluster mergeClusters(Collection<Cluster> clusters) {
      assert clusters != null;
      if (clusters.isEmpty()) {
        return Cluster.EMPTY;
      }
      Cluster firstCluster = clusters.iterator().next();
      if (clusters.size() == 1) {
        return firstCluster;
      }
      // Only a capacity hint, first cluster size times count; other clusters may be larger.
      Set<Node> allNodes = Sets //
          .newHashSetWithExpectedSize(firstCluster.getNodes().size() * clusters.size());
      for (Cluster cluster : clusters) {
        allNodes.addAll(cluster.getNodes());
      }
      return new Cluster(allNodes);
    }

    @Override
    public final void remove() {
      throw new UnsupportedOperationException();
    }

    private boolean internalHasNextStep() {
      return peeked != null || hasNextStep();
    }

    /**
     * With advance false, pulls one step into peeked if needed and returns it without consuming
     * it; with advance true, returns and clears peeked if set, else pulls a fresh step. Look-ahead
     * and consumption both go through here so no step is skipped or returned twice.
     */
    private Step internalNextStep(boolean advance) {
      if (advance) {
        if (peeked != null) {
          Step lastPeeked = peeked;
          peeked = null;
          return lastPeeked;
        }
        return nextStep();
      }
      if (peeked == null) {
        peeked = nextStep();
      }
      return peeked;
    }

    protected abstract boolean hasNextStep();

    protected abstract Step nextStep();

    /**
     * Attached clusters that begin at the given step in this iterator's direction; an empty
     * collection means the step is returned alone.
     */
    protected abstract Collection<AttachedCluster> getBegunAttachedCluster(Step step);

    /**
     * The step at which the given cluster finishes in this iterator's direction; buffering stops
     * once all such steps are consumed.
     */
    protected abstract Step getEndingAttachedClusterStep(AttachedCluster attachedCluster);

    /**
     * Places the merged cluster among the buffered steps, which are in iteration order.
     */
    protected abstract void insertCluster(List<Step> attachSteps, Cluster cluster);

  }

  /**
   * Flattens a step iterator into nodes: a single-node step gives its node, and with
   * includeClusters a multi-node step gives each of its nodes in set order. Steps with no nodes,
   * and multi-node steps when clusters are excluded, are skipped.
   */
  private static final class StepNodesIterator implements Iterator<Node> {
    private final PeekingIterator<Step> stepsIter;
    private final boolean includeClusters;
    private Iterator<Node> nodesIter = null;

    StepNodesIterator(Iterator<Step> stepsIter, boolean includeClusters) {
      assert stepsIter != null;
      this.stepsIter = Iterators.peekingIterator(stepsIter);
      this.includeClusters = includeClusters;
    }

    @Override
    public boolean hasNext() {
      return nodesIter != null && nodesIter.hasNext() || stepsIter.hasNext();
    }

    @Override
    public Node next() {
      // Either leaves nodesIter on a multi-node step's nodes or nulls it so the single-node branch
      // below is taken.
      populateNodesIterator();
      if (nodesIter != null && nodesIter.hasNext()) {
        Node nextClusterNode = nodesIter.next();
        // Nulling the exhausted iterator makes the next call move on to the following step.
        if (!nodesIter.hasNext()) {
          nodesIter = null;
        }
        return nextClusterNode;
      }
      // populateNodesIterator left this single-node step unconsumed, so it is taken here.
      return stepsIter.next().getSteppedNode();
    }

    private void populateNodesIterator() {
      if (nodesIter != null && nodesIter.hasNext()) {
        return;
      }
      // Skip steps that have no nodes to return
      Step nextStep = stepsIter.peek();
      // Keeps skipping while the step has no single node and either clusters are excluded or it
      // holds no nodes; an empty Cluster is always skipped, a two-node one only when
      // includeClusters is false.
      while(!nextStep.hasSingleSteppedNode()
          && (!includeClusters || nextStep.getSteppedNodes().isEmpty())) {
        stepsIter.next();
        nextStep = stepsIter.peek();
      }
      // A step still not single here is a non-empty multi-node step with clusters included; it is
      // consumed now and its nodes are served one by one.
      if (!nextStep.hasSingleSteppedNode()) {
        stepsIter.next();
        nodesIter = nextStep.getSteppedNodes().iterator();
      } else {
        nodesIter= null;
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Absent unless setStream was called on the builder.
   */
  private final Optional<Stream> stream;
  /**
   * Steps from entry vector to exit vector as checked in build; attached clusters are not in this
   * list but are interleaved during iteration.
   */
  private final List<Step> steps;
  /**
   * Attached clusters in attachment order; an empty list when none were attached.
   */
  private final List<AttachedCluster> clusters;

  /**
   * Filled lazily by initClusterMultimaps: start step to the clusters starting there, and
   * clusterEnds likewise for end steps. The reverse iterator uses clusterEnds as its starts.
   */
  private Multimap<Step, AttachedCluster> clusterStarts = null;

  private Multimap<Step, AttachedCluster> clusterEnds = null;

  private Flow(Builder builder) {
    assert builder != null;
    this.stream = builder.stream;
    // Wraps the builder's list as a read-only view rather than copying it.
    this.steps = Collections.unmodifiableList(builder.steps);
    if (builder.clusters != null) {
      clusters = builder.clusters.build();
    } else {
      clusters = ImmutableList.of();
    }
  }

  public Model getModel() {
    // The model is reached through the entry vector's node, so the first step must be a Vector.
    return getEntryVector().getNode().getModel();
  }

  /**
   * Returns the stream this flow originated from (if any).
   */
  public Optional<Stream> getStream() {
    return stream;
  }

  /**
   * Returns this flow's entry gate.
   * <p>
   * It is a convenience method for casting {@link #getEntryVector()}'s {@link Node} to a {@link Gate}.
   */
  public Gate getEntryGate() {
    return (Gate) getEntryVector().getNode();
  }

  /**
   * Returns this flow's exit gate.
   * <p>
   * It is a convenience method for casting {@link #getExitVector()}'s {@link Node} to a {@link Gate}.
   */
  public Gate getExitGate() {
    return (Gate) getExitVector().getNode();
  }

  /**
   * Returns this flow's inputs.
   * <p>
   * It is a convenience method for returning {@link #getEntryGate()}'s outputs.
   */
  public Set<Datum> getInputs() {
    return getEntryGate().getOutputs();
  }

  /**
   * Returns this flow's outputs.
   * <p>
   * It is a convenience method for returning {@link #getExitGate()}'s inputs.
   */
  public Set<Datum> getOutputs() {
    return getExitGate().getInputs();
  }

  /**
   * Convenience method.
   * <p>
   * Same as casting the first step to a {@link Vector}.
   * 
   * @return this flow's entry vector.
   * @throws ClassCastException
   *           if the first step is not a vector.
   * @see #getEntryGate()
   * @see #getInputs()
   */
  public Vector getEntryVector() {
    return (Vector) steps.get(0);
  }

  /**
   * Convenience method.
   * <p>
   * Same as casting the last step to a {@link Vector}.
   * 
   * @return this flow's exit vector.
   * @throws ClassCastException
   *           if the last step is not a vector.
   * @see #getExitGate()
   * @see #getOutputs()
   */
  public Vector getExitVector() {
    return (Vector) steps.get(steps.size()-1);
  }

  @Override
  public Iterator<Step> iterator() {
    // Forward iteration includes attached clusters, and toString walks it too.
    return new ForwardStepIterator(true);
  }

  /**
   * Walks steps from first to last; a cluster begins at its start step and finishes at its end
   * step.
   */
  private final class ForwardStepIterator extends AbstractStepIterator {
    private final ListIterator<Step> stepsIter;

    ForwardStepIterator(boolean includeAttachedClusters) {
      super(includeAttachedClusters);
      this.stepsIter = steps.listIterator();
    }

    @Override
    protected boolean hasNextStep() {
      return stepsIter.hasNext();
    }

    @Override
    protected Step nextStep() {
      return stepsIter.next();
    }

    @Override
    protected Collection<AttachedCluster> getBegunAttachedCluster(Step step) {
      initClusterMultimaps();
      return clusterStarts.containsKey(step) ? clusterStarts.get(step) : ImmutableList.<AttachedCluster>of();
    }

    @Override
    protected Step getEndingAttachedClusterStep(AttachedCluster attachedCluster) {
      return attachedCluster.getEndStep();
    }

    @Override
    protected void insertCluster(List<Step> attachSteps, Cluster cluster) {
      // Puts the merged cluster just before the last buffered step, which ends the run: B,C
      // becomes B,X,C.
      attachSteps.add(attachSteps.size()-1, cluster);
    }
  }

  public Iterator<Step> reverseIterator() {
    return new ReverseStepIterator(true);
  }

  /**
   * Walks steps from last to first, so the roles swap: a cluster begins at its end step and
   * finishes at its start step.
   */
  private final class ReverseStepIterator extends AbstractStepIterator {
    private final ListIterator<Step> stepsIter;

    ReverseStepIterator(boolean includeAttachedClusters) {
      super(includeAttachedClusters);
      this.stepsIter = steps.listIterator(steps.size());
    }

    @Override
    protected boolean hasNextStep() {
      return stepsIter.hasPrevious();
    }

    @Override
    protected Step nextStep() {
      return stepsIter.previous();
    }

    @Override
    protected Collection<AttachedCluster> getBegunAttachedCluster(Step step) {
      initClusterMultimaps();
      return clusterEnds.containsKey(step) ? clusterEnds.get(step) : ImmutableList.<AttachedCluster>of();
    }

    @Override
    protected Step getEndingAttachedClusterStep(AttachedCluster attachedCluster) {
      return attachedCluster.getStartStep();
    }

    @Override
    protected void insertCluster(List<Step> attachSteps, Cluster cluster) {
      // Puts the merged cluster right after the first buffered step, the cluster's end step in
      // this direction: C,B becomes C,X,B, the mirror of forward order.
      attachSteps.add(1, cluster);
    }
  }

  /**
   * Builds both maps together on first use; synchronized so concurrent iterators build them only
   * once. Several clusters may share a start or end step, hence multimaps.
   */
  private synchronized void initClusterMultimaps() {
    if (clusterStarts == null || clusterEnds == null) {
      if (!clusters.isEmpty()) {
        ImmutableMultimap.Builder<Step, AttachedCluster> clusterStarts = ImmutableMultimap.builder();
        ImmutableMultimap.Builder<Step, AttachedCluster> clusterEnds = ImmutableMultimap.builder();
        for (AttachedCluster cluster : clusters) {
          clusterStarts.put(cluster.getStartStep(), cluster);
          clusterEnds.put(cluster.getEndStep(), cluster);
        }
        this.clusterStarts = clusterStarts.build();
        this.clusterEnds = clusterEnds.build();
      } else {
        this.clusterStarts = ImmutableMultimap.of();
        this.clusterEnds = ImmutableMultimap.of();
      }
    }
  }

  /**
   * Returns a view of this flow's nodes.
   * 
   * @see Vector
   * @see #nodesWithClusters()
   */
  public NodesView<Node> nodes() {
    return new NodesView<Node>(Node.class, false);
  }

  /**
   * Returns a filtered view of this flow's nodes.
   * <p>
   * The returned iterable considers only instances of the specified class.
   * 
   * @see Vector
   * @see #nodesWithClusters(Class)
   */
  public <T extends Node> NodesView<T> nodes(Class<T> nodeType) {
    return new NodesView<T>(nodeType, false);
  }

  /**
   * Same as {@link #nodes()} but this iterable will also consider all nodes contained in
   * clusters.
   */
  public NodesView<Node> nodesWithClusters() {
    return new NodesView<Node>(Node.class, true);
  }

  /**
   * Same as {@link #nodes(Class)} but this iterable will also consider all nodes contained in
   * clusters.
   */
  public <T extends Node> NodesView<T> nodesWithClusters(Class<T> nodeType) {
    return new NodesView<T>(nodeType, true);
  }

  public final class NodesView<T extends Node> implements Iterable<T> {
    private final Class<T> nodeType;
    private final boolean includeClusters;

    NodesView(Class<T> nodeType, boolean includeClusters) {
      checkNotNull(nodeType);
      this.nodeType = nodeType;
      this.includeClusters = includeClusters;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator() {
      // Steps are walked without attached clusters, so includeClusters only expands multi-node
      // steps stored in the step list itself.
      Iterator<Node> iter = new StepNodesIterator(new ForwardStepIterator(false),
          includeClusters);
      // For any other type, Iterators.filter drops nodes that are not instances of it.
      if (!Node.class.equals(nodeType)) {
        return Iterators.filter(iter, nodeType);
      }
      // T is Node here, so no filtering is needed
      Iterator<T> typedIter = (Iterator<T>) iter;
      return typedIter;
    }

    @Override
    public String toString() {
      return "View over flow " + nodeType.getSimpleName() + "s" + (includeClusters?" (including clusters)":"");
    }
  }

  /**
   * Writes a graph of the model with this flow's nodes highlighted and numbered.
   */
  public void writeGraph(Writer out) throws IOException {
    writeGraph(out, null);
  }

  /**
   * Writes a graph of the model with this flow's nodes highlighted and numbered.
   */
  public void writeGraph(Writer out, NodeGraphOptions options) throws IOException {
    // A null options gets a fresh instance; an options passed in is changed in place with the
    // highlights and labels added below.
    if (options == null) {
      options = new NodeGraphOptions();
    }
    int nodeCount = 0;
    // Labels count from 0 in forward order over nodesWithClusters, so nodes found only in attached
    // clusters are not highlighted.
    for(Node node : nodesWithClusters()) {
      options.addHighlightedNode(node);
      options.addExtraLabel(node, Integer.toString(nodeCount++));
    }
    options.setExtendNodeHighlightToEdges(true);
    getModel().writeGraph(out, options);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof Flow)) {
      return false;
    }
    Flow that = (Flow) obj;
    // AttachedCluster has no equals of its own, so cluster lists match only when they hold the
    // same instances; the stream is not compared.
    if (Objects.equal(steps, that.steps)
        && Objects.equal(clusters, that.clusters)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashing the steps alone stays consistent with equals, which requires equal steps.
    return steps.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append("Flow: " + getEntryGate());
    s.append(" -> " + getExitGate());
    for(Step step : this) {
      s.append(SystemUtils.LINE_SEPARATOR);
      // Single-node gate steps print as banners centred and padded with '=' to width 40; the cast
      // assumes such steps are Vectors.
      if (step.hasSingleSteppedNode() && step.getSteppedNode() instanceof Gate) {
        s.append(StringUtils.center(" " + ((Vector) step).getNode() + " ", 40, '='));
      } else {
        s.append(step.toString());
      }
    }
    return s.toString();
  }

  static Builder builder() {
    return new Builder();
  }

  /**
   * Mutable collector of steps and attached clusters for a Flow. Once forked, it rejects further
   * use through checkUsable and its forks carry on building.
   */
  static final class Builder {
    /**
     * The step list allows only middle insertions, and the same set is passed to each forked list.
     */
    private static final Set<InsertLocation> MIDDLE_INSERT_ONLY = EnumSet
        .of(InsertLocation.MIDDLE);
    private final GrowingList<Step> steps;
    private Optional<Stream> stream;
    private ImmutableList.Builder<AttachedCluster> clusters;
    /**
     * Number of branches after fork; nonzero makes this builder unusable.
     */
    private int forksCount = 0;
    private boolean built = false;

    private Builder() {
      this.steps = new GrowingList<Step>(MIDDLE_INSERT_ONLY);
      this.stream = Optional.absent();
    }

    /**
     * Used by fork: shares the stream and takes the given step list, with no attached clusters
     * carried over.
     */
    private Builder(Optional<Stream> stream, GrowingList<Step> steps) {
      this.steps = steps;
      this.stream = stream;
    }

    Step getFirstStep() {
      return steps.getFirst();
    }

    Step getLastStep() {
      return steps.getLast();
    }
    
    List<Step> getSteps() {
      checkUsable();
      return Collections.unmodifiableList(steps);
    }

    /**
     * Builds a snapshot from the list builder; later attachments do not show up in it.
     */
    Collection<AttachedCluster> getAttachedClusters() {
      checkUsable();
      if (clusters != null) {
        return clusters.build();
      } else {
        return ImmutableList.of();
      }
    }

    void setStream(Stream stream) {
      // Only one stream per builder; Optional.of rejects null.
      checkState(!this.stream.isPresent(), "Stream already set");
      this.stream = Optional.of(stream);
    }

    void insertStepBehind(Step step) {
      checkNotNull(step);
      checkUsable();
      steps.addBeforeMiddle(step);
    }

    void insertStepAhead(Step step) {
      checkNotNull(step);
      checkUsable();
      steps.addAfterMiddle(step);
    }

    void insertStepsAtIndex(int index, List<Step> steps) {
      checkNotNull(steps);
      checkUsable();
      this.steps.addAll(index, steps);
    }

    /**
     * Wraps the three parts into an AttachedCluster; they are not checked against the current
     * steps.
     */
    void attachCluster(Step startStep, Step endStep, Cluster cluster) {
      checkNotNull(startStep);
      checkNotNull(endStep);
      checkNotNull(cluster);
      checkUsable();
      doAttachCluster(new AttachedCluster(startStep, endStep, cluster));
    }

    void attachCluster(AttachedCluster attachedCluster) {
      checkNotNull(attachedCluster);
      doAttachCluster(attachedCluster);
    }

    private void doAttachCluster(AttachedCluster attachedCluster) {
      if (clusters == null) {
        clusters = ImmutableList.builder();
      }
      clusters.add(attachedCluster);
    }

    /**
     * Splits this builder into count builders with the same stream. For count 3, the first two get
     * new GrowingLists made from the current steps and the third takes this builder's own list.
     * Attached clusters are not passed on, and this builder becomes unusable.
     */
    List<Builder> fork(int count) {
      checkArgument(count > 1, "Flows must be forked in at least two branches");
      checkUsable();
      List<Builder> builders = Lists.newArrayListWithCapacity(count);
      for (int i = 0; i < count; i++) {
        GrowingList<Step> forkSteps;
        if (i < count - 1) {
          forkSteps = new GrowingList<Step>(steps, MIDDLE_INSERT_ONLY);
        } else {
          forkSteps = steps; // Move actual list
        }
        builders.add(new Builder(stream, forkSteps));
      }
      // Set after the loop, so every later call through checkUsable fails.
      forksCount = count;
      return builders;
    }

    /**
     * Requires at least two steps, the first a Vector at an entry gate and the last a Vector at an
     * exit gate; a single vector, or a path ending at a node that is not a gate, fails with
     * IllegalStateException.
     */
    Flow build() {
      checkUsable();
      checkState(steps.size() >= 2, "At least two steps are required for flows");
      checkState(checkStepGate(steps.getFirst(), true),
          "The first step must be a vector from an entry gate");
      checkState(checkStepGate(steps.getLast(), false),
          "The last step must be a vector from an exit gate");
      return new Flow(this);
    }

    /**
     * Guards the accessors and mutators: a built or forked builder throws IllegalStateException.
     */
    private void checkUsable() {
      if (built) {
        throw new IllegalStateException(
            "This builder has already been used for creating a flow");
      } else if (forksCount > 0) {
        throw new IllegalStateException(
            "This builder has been forked away into multiple flows");
      }
    }
    
    /**
     * A fresh empty builder with no stream, sharing nothing with this one.
     */
    Builder newSubBuilder() {
      return new Builder();
    }

    @Override
    public String toString() {
      if (forksCount > 0) {
        return "Flow.Builder forked into " + forksCount;
      } else {
        return "Flow.Builder: " + steps;
      }
    }
  }

  /**
   * True only when the step is a Vector whose node is a Gate marked as entry, or as exit when
   * entry is false; anything else gives false.
   */
  private static boolean checkStepGate(Step step, boolean entry) {
    if (step instanceof Vector) {
      Node node = ((Vector)step).getNode();
      if (node instanceof Gate) {
        Gate gate = (Gate) node;
        return entry?gate.isEntry():gate.isExit();
      }
    }
    return false;
  }

  /**
   * Binds a cluster to the steps where it starts and ends; the iterators look these up by step to
   * decide where the merged cluster goes.
   */
  static class AttachedCluster {
    private final Step startStep;
    private final Step endStep;
    private final Cluster cluster;

    /**
     * Private, so instances come only from Flow's own code, such as Builder.attachCluster.
     */
    private AttachedCluster(Step startStep, Step endStep, Cluster cluster) {
      assert startStep != null;
      assert endStep != null;
      assert cluster != null;
      this.startStep = startStep;
      this.endStep = endStep;
      this.cluster = cluster;
    }

    public Step getStartStep() {
      return startStep;
    }

    public Step getEndStep() {
      return endStep;
    }

    public Cluster getCluster() {
      return cluster;
    }

    @Override
    public String toString() {
      return "(" + startStep + " - " + endStep + "):" + cluster;
    }
  }
}
