/*
 * Gives a web project lazily created sub-explorers for the web model, page propagation and the
 * layout model. Each is built on first access with this explorer and reused until reset.
 * Synchronization on this explorer keeps concurrent first calls to one instance.
 */
package com.cyderex.model.query.webold;

import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;

/**
 * The explorer of web projects.
 */
public class OldWebExplorer extends Explorer {

	private WebModelExplorer webModel;
	private PagePropagationExplorer pagePropagation;
	private LayoutModelExplorer layoutModel;

	public OldWebExplorer(Context context) {
		super(context);
	}

	public synchronized WebModelExplorer webModel() {
		if (webModel == null) {
			webModel = new WebModelExplorer(this);
		}
		return webModel;
	}

	public synchronized PagePropagationExplorer pagePropagation() {
		if (pagePropagation == null) {
			pagePropagation = new PagePropagationExplorer(this);
		}
		return pagePropagation;
	}

	@Override
	public synchronized LayoutModelExplorer layoutModel() {
		if (layoutModel == null) {
			layoutModel = new LayoutModelExplorer(this);
		}
		return layoutModel;
	}

	@Override
	protected synchronized void reset() {
		// Fields are nulled after the base reset, so later accessor calls build new sub-explorers.
		super.reset();
		webModel = null;
		pagePropagation = null;
		layoutModel = null;
	}
}
