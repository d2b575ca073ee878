/*
 * Holds one panel refresh scenario: whether the refresh is selective or full, a map from each
 * assumed datum to a set of strings, and a side-effect datum. Instances compare by all three
 * fields and print as a compact tag such as "[sr]{...}{se:...}".
 */
package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.cyderex.generator.runmodel.Datum;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * Scenario describing panel refresh behavior.
 */
class PanelScenario {
	final boolean selectiveRefresh;
	final Map<Datum, Set<String>> assumedMeta;
	final OptionalDatum sideEffect;
	
	PanelScenario(boolean selectiveRefresh, Map<Datum, Set<String>> assumedMeta, OptionalDatum sideEffect) {
		this.selectiveRefresh = selectiveRefresh;
		// Null map or side effect fails here at construction, so equals, hashCode and toString
		// never get null for these two fields.
		this.assumedMeta = Preconditions.checkNotNull(assumedMeta);
		this.sideEffect = Preconditions.checkNotNull(sideEffect);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// selective or full refresh
		s.append(selectiveRefresh ? "[sr]" : "[fr]");
		s.append(assumedMeta);
		s.append("{se:" + sideEffect + "}");
		return s.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PanelScenario))
			return false;
		PanelScenario that = (PanelScenario) obj;
		if (selectiveRefresh == that.selectiveRefresh &&
				ObjectUtils.equals(assumedMeta, that.assumedMeta) &&
				ObjectUtils.equals(sideEffect, that.sideEffect))
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		// selectiveRefresh is left out of the hash. Scenarios that differ only in refresh mode
		// share a hash code but are still unequal, which stays consistent with equals.
		return ObjectUtils.hashCode(assumedMeta) ^ ObjectUtils.hashCode(sideEffect);
	}
}
