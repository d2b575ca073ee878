/*
 * Binds the interaction model helper to mobile types; MobileHelpersBean returns it from both
 * getIntModel and getMobileModel.
 */
package com.cyderex.generator.helpers.mobile;

import com.cyderex.generator.helpers.InteractionModelHelper;
import com.cyderex.model.query.mobile.MobileExplorer;

public final class MobileModelHelper extends InteractionModelHelper<MobileExplorer, MobileHelpersBean> {

  MobileModelHelper(MobileHelpersBean helpers) {
    super(helpers);
  }
}
