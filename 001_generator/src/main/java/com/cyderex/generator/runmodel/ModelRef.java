/*
 * Typed reference to a Model that redeclares equals and hashCode as abstract.
 */
package com.cyderex.generator.runmodel;

public interface ModelRef<M extends Model> {

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();

}
