/*
 * Gives a mobile project lazily created sub-explorers for the mobile model, the mobile layout
 * model and conditional expressions. Each accessor builds its sub-explorer on first call, passing
 * this explorer, and returns that same instance until reset clears it. Accessors and reset are
 * synchronized on this explorer, so concurrent first calls create one instance.
 */
package com.cyderex.model.query.mobile;

import com.cyderex.model.query.ConditionalExpressionsExplorer;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;

/**
 * The explorer of mobile projects.
 */
public class MobileExplorer extends Explorer {

	private MobileModelExplorer mobileModel;
	private MobileLayoutModelExplorer layoutModel;
	private ConditionalExpressionsExplorer conditionalExpressions;

	public MobileExplorer(Context context) {
		super(context);
	}

	public synchronized MobileModelExplorer mobileModel() {
		if (mobileModel == null) {
			mobileModel = new MobileModelExplorer(this);
		}
		return mobileModel;
	}

	@Override
	public synchronized MobileLayoutModelExplorer layoutModel() {
		if (layoutModel == null) {
			layoutModel = new MobileLayoutModelExplorer(this);
		}
		return layoutModel;
	}

	public synchronized ConditionalExpressionsExplorer conditionalExpressions() {
		if (conditionalExpressions == null) {
			conditionalExpressions = new ConditionalExpressionsExplorer(this);
		}
		return conditionalExpressions;
	}

	@Override
	protected synchronized void reset() {
		super.reset();
		// Clearing after the base reset means the next accessor call builds a fresh sub-explorer
		// instead of returning one created before the reset.
		mobileModel = null;
		layoutModel = null;
		conditionalExpressions = null;
	}
}
