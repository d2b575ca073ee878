package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.cyderex.generator.helpers.RuntimeHelper;
import com.cyderex.generator.runmodel.DefaultAnalyzeContext;
import com.cyderex.generator.runmodel.GlobalEstimates;
import com.cyderex.model.query.Explorer;

/**
 * Analyze context for generation that holds, besides the global estimates kept by the default
 * context, the model explorer and the runtime helper, both required and fixed for the context's
 * life.
 */
public final class GenerationContext extends DefaultAnalyzeContext {
  
  private final Explorer explorer;
  private final RuntimeHelper<?, ?> runtimeHelper;
  
  public GenerationContext(GlobalEstimates globalEstimates, 
      Explorer explorer, RuntimeHelper<?, ?> runtimeHelper) {
    super(globalEstimates);
    // A null explorer or helper fails here with a NullPointerException instead of later during
    // generation.
    this.explorer = Preconditions.checkNotNull(explorer);
    this.runtimeHelper = Preconditions.checkNotNull(runtimeHelper);
  }

  public Explorer getExplorer() {
    return explorer;
  }

  public RuntimeHelper<?, ?> getRuntimeHelper() {
    return runtimeHelper;
  }
  
}
