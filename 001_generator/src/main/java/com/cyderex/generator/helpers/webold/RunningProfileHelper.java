package com.cyderex.generator.helpers.webold;

import com.cyderex.generator.helpers.AbstractHelper;
import com.cyderex.model.query.webold.OldWebExplorer;

/**
 * Running profiles helper of web projects; it offers no function to templates yet.
 */
public final class RunningProfileHelper extends AbstractHelper<OldWebExplorer, OldWebHelpersBean> {

    RunningProfileHelper(OldWebHelpersBean helpers) {
        super(helpers);
    }
}
