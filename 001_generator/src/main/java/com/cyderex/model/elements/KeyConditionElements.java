package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.domain.KeyPredicate;

/**
 * {@code KeyCondition}: a condition on the key of a domain class ({@code @predicate}).
 */
public final class KeyConditionElements {

	private KeyConditionElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "KeyCondition");
	}

	/**
	 * The {@code @predicate} ({@code in}, {@code notIn}); {@code in} when absent.
	 */
	public static KeyPredicate getPredicate(Element keyCondition) {
		return Predicates.parse(keyCondition, "predicate", KeyPredicate.class, KeyPredicate.IN);
	}
}
