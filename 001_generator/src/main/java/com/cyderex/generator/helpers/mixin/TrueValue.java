/*
 * Supplier whose get always returns Boolean true, by autoboxing.
 */
package com.cyderex.generator.helpers.mixin;

import com.google.common.base.Supplier;

public class TrueValue implements Supplier<Boolean> {

  @Override
  public Boolean get() {
    return true;
  }
}
