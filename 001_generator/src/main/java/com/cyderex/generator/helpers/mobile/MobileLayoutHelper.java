/*
 * Binds the shared layout helper to the mobile explorer and helpers bean, adding no behaviour of
 * its own.
 */
package com.cyderex.generator.helpers.mobile;

import com.cyderex.generator.helpers.LayoutHelper;
import com.cyderex.model.query.mobile.MobileExplorer;

public final class MobileLayoutHelper extends LayoutHelper<MobileExplorer, MobileHelpersBean> {

  MobileLayoutHelper(MobileHelpersBean helpers) {
    super(helpers);
  }
}
