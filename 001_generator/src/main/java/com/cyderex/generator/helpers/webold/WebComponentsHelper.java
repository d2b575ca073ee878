/*
 * Binds the generic components helper to the old web explorer and helpers bean; the constructor
 * only forwards the bean.
 */
package com.cyderex.generator.helpers.webold;

import com.cyderex.generator.helpers.ComponentsHelper;
import com.cyderex.model.query.webold.OldWebExplorer;

/**
 * Components helper of web projects.
 */
public final class WebComponentsHelper extends ComponentsHelper<OldWebExplorer, OldWebHelpersBean> {

    WebComponentsHelper(OldWebHelpersBean helpers) {
        super(helpers);
    }
}
