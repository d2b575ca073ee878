package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.domain.AttributePredicate;
import com.cyderex.model.domain.BinaryLogicOperator;

/**
 * {@code AttributesCondition}: a comparison of attributes ({@code @attributes},
 * {@code @value}, {@code @ignoreCase}, {@code @predicate}, {@code @booleanOperator}).
 */
public final class AttributesConditionElements {

	private AttributesConditionElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "AttributesCondition");
	}

	/**
	 * The {@code @predicate} ({@code equal}, {@code notEqual}, {@code beginsWith}...);
	 * {@code equal} when absent.
	 */
	public static AttributePredicate getPredicate(Element c) {
		return Predicates.parse(c, "predicate", AttributePredicate.class, AttributePredicate.EQUAL);
	}

	/**
	 * The {@code @booleanOperator} joining the values ({@code and}, {@code or}); {@code or}
	 * when absent.
	 */
	public static BinaryLogicOperator getBooleanOperator(Element c) {
		return Predicates.parse(c, "booleanOperator", BinaryLogicOperator.class, BinaryLogicOperator.OR);
	}
}
