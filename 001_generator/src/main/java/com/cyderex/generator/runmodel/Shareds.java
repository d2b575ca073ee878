/*
 * Static factories of Shared handles on new, empty mutable collections. Each handle is paired with
 * a copier that builds a collection of the same kind with the same contents, so a shared handle
 * copies its value before the first change.
 */
package com.cyderex.generator.runmodel;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factories of {@link Shared} collections.
 */
final class Shareds {

	private Shareds() {
	}

	static <K, V> Shared<Map<K, V>> newHashMap() {
		return new Shared<Map<K, V>>(Maps.<K, V>newHashMap(), new Function<Map<K, V>, Map<K, V>>() {
			public Map<K, V> apply(Map<K, V> map) {
				return Maps.newHashMap(map);
			}
		});
	}

	static <E> Shared<Set<E>> newHashSet() {
		return new Shared<Set<E>>(Sets.<E>newHashSet(), new Function<Set<E>, Set<E>>() {
			public Set<E> apply(Set<E> set) {
				return Sets.newHashSet(set);
			}
		});
	}

	static <E> Shared<List<E>> newLinkedList() {
		// The copy is again a linked list, keeping the element order.
		return new Shared<List<E>>(Lists.<E>newLinkedList(), new Function<List<E>, List<E>>() {
			public List<E> apply(List<E> list) {
				return Lists.newLinkedList(list);
			}
		});
	}
}
