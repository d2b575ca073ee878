package com.cyderex.model.query.layout;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * A visibility or disable condition attached to a layout element: the id of the activation
 * expression (or variable) it evaluates, and whether its result is negated.
 */
public final class ConditionInfo {

	private static final ConditionInfo ABSENT = new ConditionInfo(null, false, false);

	@Nullable
	private final String conditionId;

	private final boolean variable;

	private final boolean negated;

	private ConditionInfo(@Nullable String conditionId, boolean variable, boolean negated) {
		this.conditionId = conditionId;
		this.variable = variable;
		this.negated = negated;
	}

	/**
	 * Returns the info of a layout element that has no condition.
	 */
	public static ConditionInfo absent() {
		return ABSENT;
	}

	/**
	 * Returns the info of a condition.
	 * 
	 * @param conditionId the id of the activation expression or variable
	 * @param variable whether the id refers to a variable
	 * @param negated whether the condition is negated
	 */
	public static ConditionInfo of(String conditionId, boolean variable, boolean negated) {
		return new ConditionInfo(Preconditions.checkNotNull(conditionId), variable, negated);
	}

	/**
	 * Returns whether a condition is set.
	 */
	public boolean isPresent() {
		return conditionId != null;
	}

	/**
	 * Returns the id of the activation expression or variable, if a condition is set.
	 */
	public Optional<String> getConditionId() {
		return Optional.fromNullable(conditionId);
	}

	/**
	 * Returns whether the condition result is negated.
	 */
	public boolean isNegated() {
		return negated;
	}

	/**
	 * Returns whether the condition id refers to a variable rather than an activation
	 * expression.
	 */
	public boolean isVariable() {
		return variable;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("conditionId", conditionId).add("variable", variable)
				.add("negated", negated).toString();
	}
}
