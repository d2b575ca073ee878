/*
 * A read-only list view over several lists laid end to end, so index 0 is the first element of the
 * first list and the indices run on through each following list in order. The factories gather the
 * lists, the constructor copies only their references into an array, and get, size and iterator
 * all walk that array in order.
 */
package com.cyderex.generator.logic;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A list that wraps a set of lists.
 */
final class CompositeList<E> extends AbstractList<E> {
	
	public static <E> CompositeList<E> create(List<? extends E> list1, List<? extends E> list2) {
		return new CompositeList<E>(Arrays.asList(list1, list2));
	}
	
	public static <E> CompositeList<E> create(List<? extends E> list1, List<? extends E> list2,
			@SuppressWarnings("unchecked") List<? extends E>... lists) {
		@SuppressWarnings("unchecked")
		List<? extends E>[] arr = new List[lists.length + 2];
		arr[0] = list1;
		arr[1] = list2;
		System.arraycopy(lists, 0, arr, 2, lists.length);
		return new CompositeList<E>(Arrays.asList(arr));
	}
	
	/**
	 * Wrap the given lists.
	 * @param lists the lists.
	 */
	public static <E> CompositeList<E> create(Iterable<? extends List<? extends E>> lists) {
		return new CompositeList<E>(lists);
	}
	
	private CompositeList(Iterable<? extends List<? extends E>> lists) {
		@SuppressWarnings("unchecked")
		List<? extends E>[] listArray = (List<? extends E>[]) Iterables.toArray(lists, List.class);
		this.lists = listArray;
	}
	
	@Override
	public E get(int index) {
		// Subtracts each list's size from the index until it falls inside one. For sizes 2 and 3
		// and index 3: 3-2=1 is not negative, so index becomes 1, then 1-3 is negative, so the
		// result is the second list's element 1.
		for (List<? extends E> list : lists) {
			int nextIndex = index - list.size();
			if (nextIndex < 0) {
				return list.get(index);
			}
			index = nextIndex;
		}
		throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size());
	}

	@Override
	public int size() {
		int n = 0;
		// Sums the sizes on every call, so changes in the wrapped lists are reflected.
		for (List<? extends E> list : lists) {
			n += list.size();
		}
		return n;
	}
	
	@Override
	public Iterator<E> iterator() {
		@SuppressWarnings("unchecked")
		Iterator<? extends E>[] iterators = new Iterator[lists.length];
		for (int i = 0; i < lists.length; i++) {
			iterators[i] = lists[i].iterator();
		}
		// Guava chains the iterators, so elements are read one list at a time as iteration
		// proceeds.
		return Iterators.concat(iterators);
	}
	
	private final List<? extends E>[] lists;
}
