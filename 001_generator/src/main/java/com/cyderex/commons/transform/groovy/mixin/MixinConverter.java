package com.cyderex.commons.transform.groovy.mixin;

import com.google.common.base.Function;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Converts the result of a {@link MixinMethod} before templates receive it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MixinConverter {

	/**
	 * The function applied to the result; it must have a public no-arg constructor.
	 */
	Class<? extends Function<?, ?>> value();
}
