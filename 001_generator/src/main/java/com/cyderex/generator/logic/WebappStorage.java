package com.cyderex.generator.logic;

import com.cyderex.generator.runmodel.Datum;

/**
 * Each constant carries an abbreviation, a local-context flag and a local-context-copy flag. Only
 * the three LOCAL_CONTEXT constants are local context, and only the form and session copies are
 * copies.
 */
enum WebappStorage implements Datum.Storage {
  
  /**
   * Generic input set of a page. An entry into or an exit out of a page through a non-reparatory
   * flow should produce local context values. A repetitive transaction should receive local context
   * variables. An external module should receive local context variables. WS HTTP methods should
   * receive local context variables.
   * Local context variables can be integrated at any moment by repetitive transactions or cloud service
   * methods or data proxy methods.
   * Note that the editor local context notion is quite different and bears no immediate relation
   * to this kind of variable.
   */
  LOCAL_CONTEXT("lc", true, false),

  /**
   * Local context variables copied automatically from a local form: used by HTTP-linked things
   * and local input controllers.
   */
  LOCAL_CONTEXT_COPY_OF_FORM("lcf", true, true),

  /**
   * Local context variables copied automatically from a session container: used by local input
   * controllers.
   */
  LOCAL_CONTEXT_COPY_OF_SESSION("lcs", true, true),

  /**
   * Input fields of a form in form context.
   */
  FORM("f", false, false) {
    // FORM is the only storage that is both durable and passthrough-only.
    @Override
    public boolean isDurable() {
      return true;
    }
    @Override
    public boolean isPassthroughOnly() {
      return true;
    }
  },
  
  /**
   * Session-long input/output context. Entries, exits, page renewal or form submission actions should
   * fill this context with automatic/propagated outputs.
   */
  SESSION_CONTEXT("sc", false, false) {
    // SESSION_CONTEXT is durable but not passthrough-only, unlike FORM.
    @Override
    public boolean isDurable() {
      return true;
    }    
  },

  /**
   * Whole-request-long io context. Automatic/propagated outputs should be included into this context.
   */
  REQUEST("req", false, false),
  
  /**
   * Special variables that are generated automatically: no explicit confidentiality rules are needed
   * as they are automatically kept confidential.
   */
  SPECIAL("spec", false, false) {
    // SPECIAL is the only non-business storage. WebappNode returns no additional input producers
    // for inputs stored here.
    @Override
    public boolean isNonBusiness() {
      return true;
    }
  };
  
  private final String abbr;
  private final boolean localContext;
  private final boolean localContextCopy;

  WebappStorage(String abbr, boolean localContext, boolean localContextCopy) {
    // This check runs only when assertions are enabled.
    assert abbr != null;
    this.abbr = abbr;
    this.localContext = localContext;
    this.localContextCopy = localContextCopy;
  }
  
  @Override
  public String getAbbr() {
    return abbr;
  }
  
  /**
   * These are defaults. Constants with a body override them individually.
   */
  @Override
  public boolean isDurable() {
    return false;
  }
  
  @Override
  public boolean isNonBusiness() {
    return false;
  }
  
  @Override
  public boolean isPassthroughOnly() {
    return false;
  }
  
  boolean isLocalContext() {
    return localContext;
  }
  
  boolean isLocalContextCopy() {
    return localContextCopy;
  }
    
}
