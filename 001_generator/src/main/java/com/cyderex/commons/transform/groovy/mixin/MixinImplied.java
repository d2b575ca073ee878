package com.cyderex.commons.transform.groovy.mixin;

import com.google.common.base.Supplier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a trailing parameter of a {@link MixinMethod} that templates may leave out. Its value
 * then comes from a new instance of the supplier class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface MixinImplied {

	/**
	 * The supplier of the implied value; it must have a public no-arg constructor.
	 */
	Class<? extends Supplier<?>> value();
}
