/*
 * Holds an immutable value describing one navigation: where it starts, which links trigger and key
 * it, whether a chain runs and whether that chain is a singleton, where it lands, plus the inputs,
 * per-scenario panel plans and side effects it involves. Collections are copied into Guava
 * immutable collections at construction. The link and chain plans are kept only when the debug
 * directory property is set, and they take no part in equality or hashing, so turning debug output
 * on does not change which navigations compare equal.
 */
package com.cyderex.generator.logic;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.Plan;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class Navigation {
		final Optional<Element> sourcePanel;
		final Optional<Link> activationLink;
		final List<Link> keyLinks;
		final boolean hasChain;
		final boolean singletonChain;
		final Optional<Element> targetPanel;
		final Set<Datum> linkNeededInputs;
		final Map<PanelScenario, Plan> panelPlans;
		final Set<Datum> outSideEffects;
		final Optional<Plan> linkPlan;
		final Optional<Plan> chainPlan;
	/**
	 * Guava copyOf throws NullPointerException on a null collection or null element, and
	 * checkNotNull rejects null Optionals, so every field is non-null afterwards.
	 */
	Navigation(Optional<Element> sourcePanel, Optional<Link> activationLink, List<Link> keyLinks, boolean hasChain, boolean singletonChain, Optional<Element> targetPanel, Set<Datum> linkNeededInputs, Map<PanelScenario, Plan> panelPlans, Set<Datum> outSideEffects, Optional<Plan> linkPlan, Optional<Plan> chainPlan) {
		this.sourcePanel = checkNotNull(sourcePanel);
		this.activationLink = checkNotNull(activationLink);
		this.keyLinks = ImmutableList.copyOf(keyLinks);
		this.hasChain = hasChain;
		this.singletonChain = singletonChain;
		this.targetPanel = checkNotNull(targetPanel);
		this.linkNeededInputs = ImmutableSet.copyOf(linkNeededInputs);
		this.panelPlans = ImmutableMap.copyOf(panelPlans);
		this.outSideEffects = ImmutableSet.copyOf(outSideEffects);
		// The same debug switch as ModelProvider; without it both plans are dropped to absent even
		// when supplied.
		boolean keepDebugInfos = !StringUtils.isBlank(System.getProperty("wr.runInfoDebugDir"));
		this.linkPlan = keepDebugInfos ? linkPlan : Optional.<Plan>absent();
		this.chainPlan = keepDebugInfos ? chainPlan : Optional.<Plan>absent();
	}
	/**
	 * Compares every field except linkPlan and chainPlan, so two navigations that differ only in
	 * their debug plans are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Navigation)) return false;
		Navigation that = (Navigation)obj;
		if (this.hasChain != that.hasChain
		|| this.singletonChain != that.singletonChain
		|| !Objects.equal(this.sourcePanel, that.sourcePanel)
		|| !Objects.equal(this.activationLink, that.activationLink)
		|| !Objects.equal(this.targetPanel, that.targetPanel)
		|| !Objects.equal(this.keyLinks, that.keyLinks)
		|| !Objects.equal(this.outSideEffects, that.outSideEffects)
		|| !Objects.equal(this.linkNeededInputs, that.linkNeededInputs)
		|| !Objects.equal(this.panelPlans, that.panelPlans))
			return false;
		return true;
	}
	/**
	 * Hashes a subset of the fields that equals compares, which keeps equal navigations on equal
	 * hash codes while leaving the map and set contents out of hashing.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(sourcePanel, keyLinks, targetPanel);
	}
	@Override
	public String toString() {
		// Panels appear by their id attribute and the activation link through its own toString;
		// absent parts are left out, key links always appear.
		StringBuilder sb = new StringBuilder("Navigation");
		if (sourcePanel.isPresent()) {
			sb.append(":{StartPanel:" + sourcePanel.get().attributeValue("id") + "}");
		}
		if (activationLink.isPresent()) {
			sb.append(":{Link:" + activationLink.get() + "}");
		}
		sb.append(":{KeyLinks:" + keyLinks + "}");
		if (targetPanel.isPresent()) {
			sb.append(":{TargetPanel:" + targetPanel.get().attributeValue("id") + "}");
		}
		return sb.toString();
	}
}
