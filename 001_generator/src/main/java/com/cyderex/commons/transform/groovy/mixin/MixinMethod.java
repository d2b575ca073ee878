package com.cyderex.commons.transform.groovy.mixin;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method, static or instance, that a {@link Mixin} exposes to templates as a
 * top-level function.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MixinMethod {

	/**
	 * Whether the function is listed in the documentation of the templates. It has no effect at
	 * run time.
	 */
	boolean documented() default false;

	/**
	 * The name of the function in templates; empty for the name of the method.
	 */
	String name() default "";
}
