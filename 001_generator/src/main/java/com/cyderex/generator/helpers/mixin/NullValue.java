/*
 * Supplier that always returns null, referenced by @MixinImplied on nullable parameters.
 */
package com.cyderex.generator.helpers.mixin;

import com.google.common.base.Supplier;

public class NullValue implements Supplier<Object> {

  @Override
  public Object get() {
    return null;
  }

}
