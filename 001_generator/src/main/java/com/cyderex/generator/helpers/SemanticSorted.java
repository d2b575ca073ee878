package com.cyderex.generator.helpers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation denoting that a method's result, such as a
 * {@link java.util.Set}, a {@link java.util.Map} or another
 * {@link java.util.Collection}, is a "<i>semantically sorted</i>"
 * collection, meaning that its iteration order must be preserved
 * instead of being replaced by the natural ordering of its elements.
 * 
 * @see SortedProxyObject
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SemanticSorted {
}
