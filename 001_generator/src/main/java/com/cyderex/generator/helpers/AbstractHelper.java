package com.cyderex.generator.helpers;

import com.google.common.base.Preconditions;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.cache.Cache;

/**
 * Base superclass for all helpers. It holds a reference to the parent
 * {@link AbstractHelpersBean}, which is the compound helper bean that created
 * this helper, together with the context, explorer and cache taken from it.
 * 
 */
public abstract class AbstractHelper<X extends Explorer, H extends AbstractHelpersBean<? extends X>> {
	protected final H helpers;
	
	protected final Context wr;
	protected final X explorer;
	protected final Cache cache;

	protected AbstractHelper(H helpers) {
		// The null check has to come first, because the next lines read the bean's fields.
		// Context, explorer and cache are taken once here, so each helper shares the same
		// instances as the bean that created it.
		this.helpers = Preconditions.checkNotNull(helpers);
		this.wr = helpers.wr;
		this.explorer = helpers.explorer;
		this.cache = helpers.cache;
	}

}
