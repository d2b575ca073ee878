package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.domain.KeyPredicate;

/**
 * {@code RoleCondition}: a condition on objects related through roles ({@code @role}, the
 * dot-separated role ids, and {@code @predicate}).
 */
public final class RoleConditionElements {

	private RoleConditionElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "RoleCondition");
	}

	/**
	 * The {@code @predicate} ({@code in}, {@code notIn}); {@code in} when absent.
	 */
	public static KeyPredicate getPredicate(Element roleCondition) {
		return Predicates.parse(roleCondition, "predicate", KeyPredicate.class, KeyPredicate.IN);
	}
}
