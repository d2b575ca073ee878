/*
 * Walks several flows of one stream in lockstep, forward from their starts and backward from their
 * ends, to find where they still agree on the next or previous step. Each flow gets an Explorer
 * holding two lazily created peeking iterators and a per-flow data slot. The unique-step methods
 * compare every explorer's current step and advance them together only on agreement. The grouping
 * methods split the explorers by step into child explorations one level deeper. Children hold the
 * same Explorer objects, so advancing or storing data through a child also changes what the parent
 * sees.
 */
package com.cyderex.generator.runmodel;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.PeekingIterator;
import com.cyderex.generator.Pair;
import com.cyderex.generator.runmodel.analysis.Flow;
import com.cyderex.generator.runmodel.analysis.Stream;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class represents a set of flows to be explored at a given depth level. It allows you to
 * check for common next and previous steps as well as flowing nodes (rejoining the flows).
 * 
 */
public final class FlowExploration<D> {

	/**
	 * Key function for grouping explorers by the step each would return next; peeking does not
	 * advance the explorer.
	 */
	private static final Function<Explorer<?>, Flow.Step> EXPLORER_NEXT = new Function<Explorer<?>, Flow.Step>() {
		@Override
		public Flow.Step apply(Explorer<?> explorer) {
			return explorer.peekNext();
		}
	};

	private static final Function<Explorer<?>, Flow.Step> EXPLORER_PREVIOUS = new Function<Explorer<?>, Flow.Step>() {
		@Override
		public Flow.Step apply(Explorer<?> explorer) {
			return explorer.peekPrevious();
		}
	};

	/**
	 * Keys by the pair of next forward step and next backward step, so two explorers share a group
	 * only when both of these steps agree.
	 */
	private static final Function<Explorer<?>, Pair<Flow.Step, Flow.Step>> EXPLORER_ENDPOINTS = new Function<Explorer<?>, Pair<Flow.Step, Flow.Step>>() {
		@Override
		public Pair<Flow.Step, Flow.Step> apply(Explorer<?> explorer) {
			return Pair.of(explorer.peekNext(), explorer.peekPrevious());
		}
	};

	/**
	 * Instance field rather than static because each child takes this exploration's depth plus one
	 * and its stream; the child receives the grouped Explorer objects themselves, not fresh ones.
	 */
	private final Function<Collection<Explorer<D>>, FlowExploration<D>> EXPLORERS_TO_EXPLORATION = new Function<Collection<Explorer<D>>, FlowExploration<D>>() {
		@Override
		public FlowExploration<D> apply(Collection<Explorer<D>> explorers) {
			return new FlowExploration<D>(depth + 1, stream, ImmutableList.copyOf(explorers));
		}
	};

	private final int depth;

	private final Stream stream;

	private final List<Explorer<D>> explorers;

	/**
	 * Created on the first call to dataList() and reused after that.
	 */
	private DataList dataList = null;

	/**
	 * Creates a new exploration for the provided flows. The flows must share the same stream.
	 * 
	 * @param flows The flows to be explored
	 */
	public FlowExploration(Collection<Flow> flows) {
		Preconditions.checkNotNull(flows);
		Preconditions.checkArgument(!flows.isEmpty(), "At least one flow is required");
		// Null means no flow has been seen yet; after the first flow it holds that flow's Optional
		// stream, and each later flow's Optional must be equal to it.
		Optional<Stream> stream = null;
		ImmutableList.Builder<Explorer<D>> explorers = ImmutableList.builder();
		for (Flow flow : flows) {
			if (stream == null) {
				stream = flow.getStream();
			} else if (!stream.equals(flow.getStream())) {
				throw new IllegalArgumentException("Flows must share the same stream");
			}
			explorers.add(new Explorer<D>(flow));
		}
		// Null is only possible if no flow was iterated; an absent Optional means the shared value
		// holds no stream.
		if (stream == null || !stream.isPresent()) {
			throw new IllegalArgumentException("Flows must belong to a stream");
		}
		this.depth = 0;
		this.stream = stream.get();
		this.explorers = explorers.build();
	}

	private FlowExploration(int depth, Stream stream, List<Explorer<D>> explorers) {
		// Only reached from EXPLORERS_TO_EXPLORATION, which passes depth + 1 and a group from a
		// multimap, so the list is never empty.
		assert depth > 0;
		assert stream != null;
		assert explorers != null;
		this.depth = depth;
		this.stream = stream;
		this.explorers = ImmutableList.copyOf(explorers);
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Returns the first explorer's next step when every other explorer's next step equals it,
	 * otherwise null; it only peeks, so no explorer moves. An exhausted flow makes the peek throw
	 * NoSuchElementException.
	 */
	public Flow.Step peekNextUnique() {
		Flow.Step result = explorers.get(0).peekNext();
		for (int i = 1; i < explorers.size(); i++) {
			if (!explorers.get(i).peekNext().equals(result)) {
				return null;
			}
		}
		return result;
	}

	/**
	 * Compares nodes by identity, unlike peekNextUnique; a step without a single stepped node
	 * gives null, so if all explorers are at such steps the result is null too.
	 */
	public Node peekNextUniqueNode() {
		Node result = explorers.get(0).peekNextNode();
		for (int i = 1; i < explorers.size(); i++) {
			if (explorers.get(i).peekNextNode() != result) {
				return null;
			}
		}
		return result;
	}

	public Flow.Step nextUnique() {
		Flow.Step result = peekNextUnique();
		if (result == null) {
			throw new NoSuchElementException("No unique next step");
		}
		// Explorers advance together only after agreement is confirmed, which keeps them aligned
		// so later peeks compare matching positions.
		for (int i = 0; i < explorers.size(); i++) {
			explorers.get(i).next();
		}
		return result;
	}

	public Flow.Step peekPreviousUnique() {
		Flow.Step result = explorers.get(0).peekPrevious();
		for (int i = 1; i < explorers.size(); i++) {
			if (!explorers.get(i).peekPrevious().equals(result)) {
				return null;
			}
		}
		return result;
	}

	public Node peekPreviousUniqueNode() {
		Node result = explorers.get(0).peekPreviousNode();
		for (int i = 1; i < explorers.size(); i++) {
			if (explorers.get(i).peekPreviousNode() != result) {
				return null;
			}
		}
		return result;
	}

	/**
	 * Mirror of nextUnique on the reverse iterators; the backward position is independent of how
	 * far forward iteration has gone.
	 */
	public Flow.Step previousUnique() {
		Flow.Step result = peekPreviousUnique();
		if (result == null) {
			throw new NoSuchElementException("No unique previous step");
		}
		for (int i = 0; i < explorers.size(); i++) {
			explorers.get(i).previous();
		}
		return result;
	}

	/**
	 * Requires every explorer's next step to name exactly one node and all those nodes to be
	 * equal, then returns the stream's getRejoin result for that node; any failed check throws
	 * NoSuchElementException instead of returning null.
	 */
	public Node getNextRejoin() {
		Node uniqueNextNode = null;
		for (Explorer<D> explorer : explorers) {
			Flow.Step nextStep = explorer.peekNext();
			if (!nextStep.hasSingleSteppedNode()) {
				throw new NoSuchElementException("Next steps do not correspond to a node");
			}
			Node nextNode = nextStep.getSteppedNode();
			if (uniqueNextNode == null) {
				uniqueNextNode = nextNode;
			} else if (!uniqueNextNode.equals(nextNode)) {
				throw new NoSuchElementException("No unique next node");
			}
		}
		// uniqueNextNode is non-null here because the explorers list is never empty.
		if (!stream.isFork(uniqueNextNode)) {
			throw new NoSuchElementException("Next node " + uniqueNextNode + " does not fork the stream");
		}
		return stream.getRejoin(uniqueNextNode);
	}

	public Map<Flow.Step, FlowExploration<D>> getExplorationsByUniqueNext() {
		ListMultimap<Flow.Step, Explorer<D>> groupedExplorers = createIndexMap(explorers, EXPLORER_NEXT);
		// Maps.transformValues returns a lazy view, so each get builds a new child FlowExploration
		// object, though all children for one key share the same Explorer objects.
		return Maps.transformValues(groupedExplorers.asMap(), EXPLORERS_TO_EXPLORATION);
	}

	public Map<Flow.Step, FlowExploration<D>> getExplorationsByUniquePrevious() {
		ListMultimap<Flow.Step, Explorer<D>> groupedExplorers = createIndexMap(explorers, EXPLORER_PREVIOUS);
		return Maps.transformValues(groupedExplorers.asMap(), EXPLORERS_TO_EXPLORATION);
	}

	public Map<Pair<Flow.Step, Flow.Step>, FlowExploration<D>> getExplorationsByUniqueEndpoints() {
		ListMultimap<Pair<Flow.Step, Flow.Step>, Explorer<D>> groupedExplorers = createIndexMap(explorers, EXPLORER_ENDPOINTS);
		return Maps.transformValues(groupedExplorers.asMap(), EXPLORERS_TO_EXPLORATION);
	}

	private static <K, V> ListMultimap<K, V> createIndexMap(Collection<V> values, Function<? super V, K> keyFunction) {
		assert values != null;
		assert keyFunction != null;
		// Capacity hints only: an expected key count of half the values with 3 slots per key, e.g.
		// 10 explorers reserve 5 keys; more keys or values still fit.
		ListMultimap<K, V> index = ArrayListMultimap.create(values.size() / 2, 3);
		for (V value : values) {
			index.put(keyFunction.apply(value), value);
		}
		return index;
	}

	/**
	 * A live, fixed-size view: get and set read and write the data slot of the Explorer at the
	 * same index, and add or remove throw as AbstractList does by default. Since Explorers are
	 * shared with children, data set through a child shows up here at the parent's index for that
	 * flow.
	 */
	public List<D> dataList() {
		return dataList != null ? dataList : (dataList = new DataList());
	}

	@Override
	public String toString() {
		return "Exploration of " + explorers.size() + " flows";
	}

	private static final class Explorer<D> {
		private final Flow flow;

		/**
		 * Built from flow.iterator() on first forward access; moving it never affects the backward
		 * iterator.
		 */
		private PeekingIterator<Flow.Step> forward = null;

		private PeekingIterator<Flow.Step> backward = null;

		/**
		 * Per-flow value exposed through DataList; starts as null.
		 */
		private D data = null;

		Explorer(Flow flow) {
			this.flow = Preconditions.checkNotNull(flow);
		}

		Flow.Step peekNext() {
			initForward();
			return forward.peek();
		}

		Node peekNextNode() {
			Flow.Step step = peekNext();
			return step.hasSingleSteppedNode() ? step.getSteppedNode() : null;
		}

		Flow.Step next() {
			initForward();
			return forward.next();
		}

		private void initForward() {
			if (forward == null) {
				forward = Iterators.peekingIterator(flow.iterator());
			}
		}

		Flow.Step peekPrevious() {
			initBackward();
			return backward.peek();
		}

		Node peekPreviousNode() {
			Flow.Step step = peekPrevious();
			return step.hasSingleSteppedNode() ? step.getSteppedNode() : null;
		}

		Flow.Step previous() {
			initBackward();
			return backward.next();
		}

		private void initBackward() {
			if (backward == null) {
				backward = Iterators.peekingIterator(flow.reverseIterator());
			}
		}

		D getData() {
			return data;
		}

		/**
		 * Returns the replaced value, which DataList.set passes on as List.set requires.
		 */
		D setData(D data) {
			D oldData = this.data;
			this.data = data;
			return oldData;
		}
	}

	private final class DataList extends AbstractList<D> {
		@Override
		public int size() {
			return explorers.size();
		}

		@Override
		public D get(int index) {
			return explorers.get(index).getData();
		}

		@Override
		public D set(int index, D element) {
			return explorers.get(index).setData(element);
		}
	}
}
