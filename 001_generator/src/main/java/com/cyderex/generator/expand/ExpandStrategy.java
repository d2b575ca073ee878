package com.cyderex.generator.expand;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.QName;

/**
 * To be used to retrieve {@link ElementReplacer}s and
 * {@link ElementAugmenter}s. Subclasses create the replacers and augmenters
 * to be used.
 *
 */
public abstract class ExpandStrategy {

	/**
	 * Key for replacers and augmenters that have no qname list; lookups fall back to it.
	 */
	private static final QName ANY_QNAME = QName.get("_any_qname");

	@Nullable
	private Map<QName,ElementReplacer> replacers;

	@Nullable
	private ListMultimap<QName, ElementAugmenter> realAugmenters;

	@Nullable
	private ListMultimap<QName, ElementAugmenter> virtualAugmenters;

	/**
	 * Default constructor.
	 *
	 */
	protected ExpandStrategy() {
		replacers = null;
		realAugmenters = null;
		virtualAugmenters = null;
	}
	/**
	 * Built lazily, once. It is synchronized so that concurrent first calls build a single table.
	 */
	private synchronized void initReplacers() {
		if (replacers != null) {
			return;
		}
		final ImmutableMap.Builder<QName, ElementReplacer> b = ImmutableMap.builder();
		for (ElementReplacer replacer : createElementReplacers()) {
			final Optional<List<QName>> qnames = replacer.getQNames();
			if (qnames.isPresent()) {
				for (final QName qname : qnames.get()) {
					b.put(qname, replacer);
				}
			} else {
				b.put(ANY_QNAME, replacer);
			}
		}
		// ImmutableMap.Builder rejects duplicate keys at build time, so two replacers for one
		// qname, or two without qnames, fail here.
		try {
			replacers = b.build();
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Found multiple replacers for the same QName", e);
		}
	}
	private synchronized void initAugmenters() {
		if (realAugmenters != null && virtualAugmenters != null) {
			return;
		}
		final ListMultimap<QName, ElementAugmenter> tempReal = ArrayListMultimap.create();
		final ListMultimap<QName, ElementAugmenter> tempVirtual = ArrayListMultimap.create();
		// Priorities follow the iteration order of createElementAugmenters, starting at 0. An
		// augmenter that is both real and virtual keeps the same priority in both tables.
		int priority = 0;
		for (ElementAugmenter augmenter : createElementAugmenters()) {
			augmenter.setPriority(priority++);
			addAugmenter(tempReal, tempVirtual, augmenter);
		}
		// Sorts each per-qname list into ascending priority, the order that ElementAugmenter's
		// visibility rule assumes. The raw cast holds because the asMap values of a ListMultimap
		// are lists.
		for (Collection<ElementAugmenter> augmenters : tempReal.asMap().values()) {
			Collections.sort((List)augmenters);
		}
		for (Collection<ElementAugmenter> augmenters : tempVirtual.asMap().values()) {
			Collections.sort((List)augmenters);
		}
		realAugmenters = ImmutableListMultimap.copyOf(tempReal);
		virtualAugmenters = ImmutableListMultimap.copyOf(tempVirtual);
	}

	private static void addAugmenter(final ListMultimap<QName, ElementAugmenter> realMap, final ListMultimap<QName, ElementAugmenter> virtualMap, final ElementAugmenter augmenter) {
		if (augmenter.isReal()) {
			addAugmenter(realMap, augmenter);
		}
		if (augmenter.isVirtaul()) {
			addAugmenter(virtualMap, augmenter);
		}
	}

	/**
	 * A wildcard augmenter goes under ANY_QNAME and under every qname already present. A qname
	 * seen for the first time first copies the wildcards registered so far. Example: W (any), then
	 * A (x), then V (any) gives x: [W, A, V] and ANY_QNAME: [W, V].
	 */
	private static void addAugmenter(final ListMultimap<QName, ElementAugmenter> map, final ElementAugmenter augmenter) {
		final Optional<List<QName>> qnames = augmenter.getQNames();
		if (!qnames.isPresent()) {
			map.put(ANY_QNAME, augmenter);
			for (final QName existingQName : map.keySet()) {
				if (!ANY_QNAME.equals(existingQName)) {
					map.put(existingQName, augmenter);
				}
			}
		} else {
			for (final QName qname : qnames.get()) {
				if (!map.containsKey(qname)) {
					map.putAll(qname, map.get(ANY_QNAME));
				}
				map.put(qname, augmenter);
			}
		}
	}

	/**
	 * Returns all known replacers.
	 *
	 * @return all replacers
	 */
	Collection<ElementReplacer> getAllReplacers() {
		initReplacers();
		return replacers.values();
	}

	/**
	 * Returns the replacer for the given element qname.
	 *
	 * @param qname
	 * the qname for which to retrieve the replacer.
	 *
	 * @return the replacer for the given qname.
	 */
	Optional<ElementReplacer> getReplacer(final QName qname) {
		Preconditions.checkNotNull(qname);
		initReplacers();
		// A qname-specific replacer wins over the wildcard; the result is absent when neither
		// exists.
		ElementReplacer result = replacers.get(qname);
		if (result == null) {
			result = replacers.get(ANY_QNAME);
		}
		return Optional.<ElementReplacer> fromNullable(result);
	}

	/**
	 * Returns the real augmenters for the given element qname.
	 *
	 * @param qname
	 * the qname for which to retrieve the augmenters.
	 *
	 * @return the real augmenters for the given qname.
	 */
	List<ElementAugmenter> getRealAugmenters(final QName qname) {
		return getAugmenters(qname, false);
	}

	/**
	 * Returns the virtual augmenters for the given element qname.
	 *
	 * @param qname
	 * the qname for which to retrieve the augmenters.
	 *
	 * @return the virtual augmenters for the given qname.
	 */
	List<ElementAugmenter> getVirtualAugmenters(final QName qname) {
		return getAugmenters(qname, true);
	}

	private List<ElementAugmenter> getAugmenters(final QName qname, final boolean virtual) {
		Preconditions.checkNotNull(qname);
		initAugmenters();
		final ListMultimap<QName, ElementAugmenter> augmenters = virtual ? virtualAugmenters : realAugmenters;
		// Qnames with no specific augmenters use the wildcard list, which is empty if no wildcard
		// augmenter exists. Returned lists are immutable.
		if (augmenters.containsKey(qname)) {
			return augmenters.get(qname);
		} else {
			return augmenters.get(ANY_QNAME);
		}
	}

	/**
	 * Extended classes can use this method to create their set of replacers.
	 */
	protected abstract Collection<? extends ElementReplacer> createElementReplacers();

	/**
	 * Extended classes can use this method to create their set of augmenters.
	 */
	protected abstract Collection<? extends ElementAugmenter> createElementAugmenters();

}
