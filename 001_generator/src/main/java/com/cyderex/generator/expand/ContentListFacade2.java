/*
 * Wraps dom4j's ContentListFacade to give it a typed backing list, and asList returns the facade
 * itself as a List<E>, not the backing list.
 */
package com.cyderex.generator.expand;

import java.util.List;

import org.dom4j.Node;
import org.dom4j.tree.AbstractBranch;
import org.dom4j.tree.ContentListFacade;

/**
 * Unexposes the underlying list.
 */
final class ContentListFacade2<E extends Node> extends ContentListFacade {
	
	ContentListFacade2(AbstractBranch branch, List<E> branchContent) {
		super(branch, branchContent);
	}
	
	@Override
	protected List<E> getBackingList() {
		return (List<E>) super.getBackingList();
	}
	
	List<E> asList() {
		return this;
	}
	
}
