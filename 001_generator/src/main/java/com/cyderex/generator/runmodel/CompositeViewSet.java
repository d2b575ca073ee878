/*
 * Builds a read-only set by stacking Guava union and filter views over the current backing set, so
 * compose calls never copy its elements. Each compose call swaps the backing set for a new live
 * view over the old one and the argument.
 */
package com.cyderex.generator.runmodel;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

class CompositeViewSet<E> extends AbstractSet<E> {
	
	private Set<E> set;
	
	public CompositeViewSet() {
		this.set = ImmutableSet.of(); 
	}
	
	public CompositeViewSet(Collection<? extends E> c) {
		Preconditions.checkNotNull(c);
		this.set = Sets.newLinkedHashSet(c);
	}
	
	@SuppressWarnings("unchecked")
	public CompositeViewSet(Set<? extends E> initial) {
		Preconditions.checkNotNull(initial);
		// Kept by reference rather than copied, so later changes to the caller's set show through
		// this view.
		this.set = (Set<E>) initial;
	}
	
	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	@Override
	public boolean isEmpty() {
		return set.isEmpty();
	}

	@Override
	public int size() {
		return set.size();
	}
	
	@Override
	public boolean contains(Object o) {
		return set.contains(o); 
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return set.containsAll(c); 
	}

	public void composeAdding(Collection<? extends E> c) {
		// The union lists the elements of c first, then those of the old set not in c; repeated
		// calls nest views one level deeper each time.
		set = Sets.union(toSet(c), set);
	}
	
	public void composeRemoving(Collection<?> c) {
		final Set<?> removed = toSet(c);
		set = Sets.filter(set, new Predicate<Object>() {
			@Override
			public boolean apply(Object input) {
				return !removed.contains(input);
			}
		});
	}
	
	public void composeRetaining(Collection<?> c) {
		final Set<?> retained = toSet(c);
		set = Sets.filter(set, new Predicate<Object>() {
			@Override
			public boolean apply(Object input) {
				return retained.contains(input);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	private <T> Set<T> toSet(Collection<T> c) {
		// Sets stay live; other collections are copied, so a list [a, a, b] becomes {a, b}.
		if(c instanceof Set) {
			return (Set<T>) c;
		} else {
			return Sets.newLinkedHashSet(c);
		}
	}

}
