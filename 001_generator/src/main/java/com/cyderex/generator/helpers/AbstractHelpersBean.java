/*
 * Keeps a context together with its explorer, cast to the bean's explorer type, and its cache,
 * which each helper copies in its constructor; createMixin merges this bean and every helper
 * registered through addHelper into one Mixin.
 */
package com.cyderex.generator.helpers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.transform.groovy.mixin.Mixin;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.cache.Cache;

import java.util.List;

public abstract class AbstractHelpersBean<X extends Explorer> {
	final Context wr; 
	final X explorer;
	final Cache cache;
	
	private List<AbstractHelper<?, ?>> childHelpers;
	
	public AbstractHelpersBean(Class<X> explorerClass, Context wr) {
		this.wr = Preconditions.checkNotNull(wr);
		// Throws ClassCastException when the context's explorer is not an instance of
		// explorerClass.
		this.explorer = explorerClass.cast(wr.getExplorer()); 
        this.cache = wr.getCache();
        this.childHelpers = Lists.newArrayList();
	}
	
	/**
	 * Returns its argument so a subclass can register and assign a helper in one expression.
	 */
	protected final <T extends AbstractHelper<? super X, ?>> T addHelper(T helper) {
		this.childHelpers.add(helper);
		return helper;
	}
	
    /**
     * Creates the mixin of this bean and of its child helpers
     * 
     * @return The mixin
     */
    public Mixin createMixin() {
        Mixin.Builder builder = new Mixin.Builder();
        // The bean is added before its helpers, which follow in registration order.
        builder.addObject(this);
        for (AbstractHelper<?, ?> child : this.childHelpers) {
			builder.addObject(child);
		}
        return builder.build();
    }
}
