package com.cyderex.generator.runmodel;

import com.google.common.base.Preconditions;

/**
 * The label of a transition between nodes: a flow id or one of the special
 * labels. {@link #NIL} is the unnamed, default transition.
 */
public final class Label {

	public static final Label NIL = new Label("");

	private final String name;

	private Label(String name) {
		this.name = Preconditions.checkNotNull(name);
	}

	public static Label of(String name) {
		return new Label(name);
	}

	/**
	 * @return whether the name of this label starts with the given prefix
	 */
	public boolean hasPrefix(String prefix) {
		return name.startsWith(prefix);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Label && name.equals(((Label) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
