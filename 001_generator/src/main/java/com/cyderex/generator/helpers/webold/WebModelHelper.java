/*
 * Binds the generic interaction model helper to the old web explorer and helpers bean; its
 * package-private constructor only forwards the bean.
 */
package com.cyderex.generator.helpers.webold;

import com.cyderex.generator.helpers.InteractionModelHelper;
import com.cyderex.model.query.webold.OldWebExplorer;

/**
 * Interaction model helper of web projects.
 */
public final class WebModelHelper extends InteractionModelHelper<OldWebExplorer, OldWebHelpersBean> {

    WebModelHelper(OldWebHelpersBean helpers) {
        super(helpers);
    }
}
