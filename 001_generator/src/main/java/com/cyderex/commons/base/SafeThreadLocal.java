package com.cyderex.commons.base;

/**
 * A {@link ThreadLocal} carrying a diagnostic name.
 *
 * @param <T> the type of the thread local value
 */
public class SafeThreadLocal<T> extends ThreadLocal<T> {

	private final String name;

	/**
	 * Constructs a SafeThreadLocal with the given diagnostic name.
	 * @param name the name used in {@link #toString()}
	 */
	public SafeThreadLocal(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "SafeThreadLocal[" + name + "]";
	}
}
