/*
 * Interns contexts by their step sequence. Each distinct step list maps to one cached
 * DefaultContext per provider. Every operation that builds a new context, such as concat, prefix,
 * suffix or subContext, goes back through provide. As a result, equal step lists from the same
 * provider come back as the same instance. The cache is guarded by synchronizing on the map
 * itself.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Thread-safe context factory.
 */
public final class ContextProvider {
	
	/**
	 * Keyed by an immutable copy of the steps, so keys cannot change after insertion.
	 */
	private final Map<ImmutableList<? extends ContextStep>, DefaultContext> cache =
			Maps.newHashMap();
	
	
	public Context provideEmpty() {
		return provide(ImmutableList.of());
	}
	
	
	public Context provide(ContextStep... steps) {
		return provide(ImmutableList.copyOf(steps));
	}
	
	
	public Context provide(Iterable<? extends ContextStep> steps) {
		// The copy is made outside the lock, so callers may pass any Iterable without holding the
		// lock.
		final ImmutableList<? extends ContextStep> key = ImmutableList.copyOf(steps);
		// The lookup and the insert happen under one lock, so two callers can never create
		// separate instances for the same steps.
		synchronized (cache) {
			DefaultContext context = cache.get(key);
			if (context == null) {
				context = new DefaultContext(key);
				cache.put(key, context);
			}
			return context;
		}
	}
	
	
	/**
	 * An inner class, so the concat and subContext results are interned in the same provider that
	 * created this context.
	 */
	private class DefaultContext implements Context {
		
		private final List<ContextStep> steps;

		
		DefaultContext(Iterable<? extends ContextStep> steps) {
			this.steps = ImmutableList.copyOf(steps);
		}
		
		
		@Override
		public boolean isEmpty() {
			return steps.isEmpty();
		}
		
		
		@Override
		public int size() {
			return steps.size();
		}
		
		
		@Override
		public Iterator<ContextStep> iterator() {
			return steps.iterator();
		}
		
		
		@Override
		public Context concat(ContextStep firstStep, ContextStep... otherSteps) {
			// This context's steps come first, then firstStep, then otherSteps, in order.
			ImmutableList.Builder<ContextStep> list = ImmutableList.builder();
			list.addAll(steps);
			list.add(firstStep);
			for (ContextStep otherStep : otherSteps) {
				list.add(otherStep);
			}
			return provide(list.build());
		}
		
		
		@Override
		public Context concat(Iterable<? extends ContextStep> steps) {
			final List<ContextStep> newSteps =
					ImmutableList.<ContextStep>builder().addAll(this.steps).addAll(steps).build();
			return provide(newSteps);
		}
		
		
		@Override
		public Context concat(Context suffix) {
			final List<ContextStep> newSteps =
					ImmutableList.<ContextStep>builder().addAll(steps).addAll(suffix).build();
			return provide(newSteps);
		}
		
		
		@Override
		public boolean endsWith(Context suffix) {
			// A suffix longer than this context can never match, and checking first avoids the
			// argument check in suffix.
			if (suffix.size() > this.size()) {
				return false;
			}
			// For example, [a,b,c] ending with [b,c] takes suffix(2), which is subContext(1,3),
			// giving [b,c], and the two are equal.
			return suffix.equals(this.suffix(suffix.size()));
		}
		
		
		@Override
		public ContextStep first() {
			if (steps.isEmpty()) {
				throw new NoSuchElementException("Context is empty");
			}
			return steps.get(0);
		}
		
		
		@Override
		public ContextStep last() {
			if (steps.isEmpty()) {
				throw new NoSuchElementException("Context is empty");
			}
			return steps.get(steps.size() - 1);
		}
		
		
		@Override
		public Context prefix(int stepsCount) {
			Preconditions.checkArgument(stepsCount <= steps.size(),
					"Cannot get a prefix with %s steps from a context that has only %s",
					stepsCount, steps.size());
			return subContext(0, stepsCount);
		}
		
		
		@Override
		public Context suffix(int stepsCount) {
			Preconditions.checkArgument(stepsCount <= steps.size(),
					"Cannot get a suffix with %s steps from a context that has only %s",
					stepsCount, steps.size());
			// Takes the last stepsCount steps. For example, size 5 and stepsCount 2 gives
			// subContext(3,5).
			return subContext(this.size() - stepsCount, this.size());
		}
		
		
		@Override
		public Context subContext(int fromIndex, int toIndex) {
			final List<ContextStep> subSteps = steps.subList(fromIndex, toIndex);
			// The subList view is copied by provide into an immutable key.
			return provide(subSteps);
		}
		
		
		@Override
		public List<ContextStep> steps() {
			return steps;
		}
		
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			// Equality is by steps, not by provider. A context from another Context implementation
			// is never equal, even with the same steps.
			if (!(obj instanceof ContextProvider.DefaultContext)) {
				return false;
			}
			final DefaultContext that = (ContextProvider.DefaultContext) obj;
			return this.steps.equals(that.steps);
		}
		
		
		@Override
		public int hashCode() {
			// Consistent with equals, since both depend only on the step list.
			return steps.hashCode();
		}
		
		
		@Override
		public String toString() {
			return steps.toString();
		}
		
	}
	
}
