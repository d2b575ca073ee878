/*
 * Panel run info for a screen: it exposes the panel as the screen, labels itself "Screen", and
 * releases helpers after construction.
 */
package com.cyderex.generator.logic;

import org.dom4j.Element;

public class ScreenRunInfo extends AbstractPanelRunInfo {

  public ScreenRunInfo(Element screen, ModelProvider modelProvider) {
    super(screen, modelProvider);
    releaseHelpers();
  }
  
  public Element getScreen() {
    return getPanel();
  }

  @Override
  protected String getLabel() {
    return "Screen";
  }
  
}
