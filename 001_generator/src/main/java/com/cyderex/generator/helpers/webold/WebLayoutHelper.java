/*
 * Binds the generic layout helper to the old web explorer and helpers bean, and adds no behaviour
 * of its own.
 */
package com.cyderex.generator.helpers.webold;

import com.cyderex.generator.helpers.LayoutHelper;
import com.cyderex.model.query.webold.OldWebExplorer;

/**
 * Layout helper of web projects.
 */
public final class WebLayoutHelper extends LayoutHelper<OldWebExplorer, OldWebHelpersBean> {

    WebLayoutHelper(OldWebHelpersBean helpers) {
        super(helpers);
    }
}
