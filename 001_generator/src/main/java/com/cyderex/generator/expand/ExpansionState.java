package com.cyderex.generator.expand;

import com.google.common.base.Preconditions;

public enum ExpansionState
{
  /** Expansion enabled; cannot be overridden by a disabling state. */
  ENABLED_LOCKED(true, true),
  
  /** Expansion enabled; may be overridden by any state. */
  ENABLED(true, false),
  
  /** Expansion disabled; may be overridden by any state. */
  DISABLED(false, false),
  
  /** Expansion disabled; cannot be overridden by an enabling state. */
  DISABLED_LOCKED(false, true);
  
  private final boolean enabled;
  
  private final boolean locked;
  
  ExpansionState(boolean enabled, boolean locked)
  {
    this.enabled = enabled;
    this.locked = locked;
  }
  
  boolean isEnabled()
  {
    return this.enabled;
  }
  
  /**
   * True when both share the same enabled flag; otherwise only if the current state is unlocked.
   * E.g. ENABLED over DISABLED_LOCKED is false, DISABLED_LOCKED over ENABLED is true.
   */
  boolean mayOverride(ExpansionState state)
  {
    Preconditions.checkNotNull(state);
    if (this.enabled == state.enabled) return true;
    else return !state.locked;
  }
}
