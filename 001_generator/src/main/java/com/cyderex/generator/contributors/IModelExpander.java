package com.cyderex.generator.contributors;

import com.cyderex.model.query.Context;

/**
 * Contributor that expands the original model to add artifacts needed at
 * runtime.
 */
public interface IModelExpander {

    /**
     * Performs any custom expansion process of the input model. The expansion
     * is done in-memory during the generation process.
     */
    void expand(Context wr) throws Exception;

}
