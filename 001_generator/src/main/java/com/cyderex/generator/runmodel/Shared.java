package com.cyderex.generator.runmodel;

import com.google.common.base.Function;

/**
 * Copy-on-write handle on a value shared between forked {@link PlanBuildState}s:
 * the first modification through a shared handle copies the value.
 */
final class Shared<T> {

	private final Function<T, T> copier;
	private T value;
	private boolean owned;

	Shared(T value, Function<T, T> copier) {
		this.value = value;
		this.copier = copier;
		this.owned = true;
	}

	T get() {
		return value;
	}

	T getModifiable() {
		if (!owned) {
			value = copier.apply(value);
			owned = true;
		}
		return value;
	}

	/**
	 * @return a new handle on the same value; both handles copy it before
	 *         modifying it
	 */
	Shared<T> share() {
		owned = false;
		Shared<T> shared = new Shared<T>(value, copier);
		shared.owned = false;
		return shared;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Shared && (value == ((Shared<?>) obj).value || value.equals(((Shared<?>) obj).value));
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
