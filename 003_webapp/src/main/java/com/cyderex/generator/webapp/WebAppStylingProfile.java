/*
 * Maps layout names from the model onto paths under the WRDefault style, and sorts layout paths
 * into grid, simple stack and framed stack kinds. A cell or frame layout name translates to a
 * fixed path, to an empty string, or to null when no mapping applies.
 */
package com.cyderex.generator.webapp;

import com.google.common.base.Preconditions;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.StylingProfile;

class WebAppStylingProfile implements StylingProfile {

  private static final String WRDEFAULT = "WRDefault";

  @Override
  public String getDefaultStyle() {
    return "WRDefault";
  }

  @Override
  public String getTranslatedLayoutPath(String path, LayoutType layoutType) {

    // A cell with "Print Frame" becomes "WRDefault/Frame", a cell with "None" becomes "", and a
    // frame with "None" becomes "WRDefault/Empty". Every other pair returns null. A null
    // layoutType throws.
    if (layoutType.equals(LayoutType.CELL) && path.equals("Print Frame")) {
      return WRDEFAULT + "/Frame";
    } else if (layoutType.equals(LayoutType.CELL) && path.equals("None")) {
      return "";
    } else if (layoutType.equals(LayoutType.FRAME) && path.equals("None")) {
      return WRDEFAULT + "/Empty";
    } else {
      return null;
    }
  }

  @Override
  public boolean isTabularGridLayout(String path) {
    // Only the exact path "WRDefault/Default" matches, and a null path gives false.
    return (WRDEFAULT + "/Default").equals(path);
  }

  @Override
  public boolean isSimpleStackCellLayout(String path) {
    Preconditions.checkNotNull(path);
    if ("".equals(path) || "None".equals(path)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isFramedStackCellLayout(String path) {
    Preconditions.checkNotNull(path);
    // Matches the "WRDefault/Frame" path produced above as well as names ending in "_Frame".
    if (path.endsWith("/Frame") || path.endsWith("_Frame")) {
      return true;
    }
    return false;
  }

  @Override
  public String getDefaultComponentsCssPath() {
    // Gives "wrdefault/css/units.css".
    return WRDEFAULT.toLowerCase() + "/css/units.css";
  }
}
