/*
 * Records human-readable reasons attached to data items, kept separately under each named context.
 * add formats one reason and stores it in every context the instance holds. filteredTo builds an
 * instance over a subset of those contexts that shares the same multimaps, so a reason added
 * through it also appears in the wider instance. An instance with no contexts, such as the shared
 * fake one, accepts add calls and records nothing.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.cyderex.generator.runmodel.Datum;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

final class DataReasons {
	
	static DataReasons fake() {
		return FAKE;
	}
	
	/**
	 * Duplicate context names make the ImmutableMap builder fail when the map is built.
	 */
	static DataReasons create(String context, String... otherContexts) {
		String[] array = new String[1+otherContexts.length];
		array[0] = context;
		System.arraycopy(otherContexts, 0, array, 1, otherContexts.length);
		return new DataReasons(array);
	}
	
	private DataReasons(String... contexts) {
		assert contexts != null && contexts.length > 0;
		ImmutableMap.Builder<String, Multimap<Datum, String>> reasonsBuilder = ImmutableMap.builder();
		for (String context : contexts) {
			reasonsBuilder.put(context, HashMultimap.<Datum, String>create());
		}
		this.reasons = reasonsBuilder.build();
	}
	
	private DataReasons(Map<String, Multimap<Datum, String>> reasons) {
		assert reasons != null;
		this.reasons = reasons;
	}
	
	void add(Datum datum, String reasonTextFormat, Object... reasonTextArgs) {
		// An empty map means the fake instance, or a filter that matched none of the known
		// contexts; in both cases the arguments are not checked.
		if (reasons.isEmpty()) {
			// It's fake, a no-op
			return;
		}
		Preconditions.checkNotNull(datum);
		Preconditions.checkNotNull(reasonTextFormat);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(reasonTextFormat), "Reason format is empty");
		// Formatting happens once, so every context receives the same text. HashMultimap keeps a
		// given text only once per datum.
		String reasonText = String.format(reasonTextFormat, reasonTextArgs);
		for (Multimap<Datum, String> contextReasons : reasons.values()) {
			contextReasons.put(datum, reasonText);
		}
	}
	
	DataReasons filteredTo(String context) {
		return filteredToInternal(context);
	}
	
	DataReasons filteredTo(String context, String... otherContexts) {
		String[] array = new String[1+otherContexts.length];
		array[0] = context;
		System.arraycopy(otherContexts, 0, array, 1, otherContexts.length);
		return filteredToInternal(array);
	}
	
	private DataReasons filteredToInternal(String... contexts) {
		Set<String> filteredContexts = ImmutableSet.copyOf(contexts);
		// Maps.filterKeys returns a live view over the same multimaps rather than a copy. Names
		// that are not among the contexts are dropped, and if none remain the result behaves like
		// the fake instance.
		return new DataReasons(Maps.filterKeys(reasons, Predicates.in(filteredContexts)));
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Multimap<Datum, String>> contextReasons : reasons.entrySet()) {
			s.append("Reasons for " + contextReasons.getKey() + SystemUtils.LINE_SEPARATOR);
			// The order of contexts follows the map, while the order of data and of reasons within
			// a datum is the unspecified HashMultimap order.
			for (Map.Entry<Datum, Collection<String>>datumReasons : contextReasons.getValue().asMap().entrySet()) {
				s.append("- ");
				s.append(datumReasons.getKey());
				s.append(": ");
				Joiner.on(", ").appendTo(s, datumReasons.getValue());
				s.append(SystemUtils.LINE_SEPARATOR);
			}
		}
		return s.toString();
	}
	
	/**
	 * Its empty map makes add a no-op and toString return an empty string.
	 */
	private static final DataReasons FAKE = new DataReasons(ImmutableMap.<String, Multimap<Datum, String>>of());
	private final Map<String, Multimap<Datum, String>> reasons;
}
