/*
 * Styling profile for mobile projects, with "MobileDefault" as its default style and three layout
 * names mapped to paths inside it. It reports no layout as a tabular grid or stack cell layout,
 * and has no default components CSS.
 */
package com.cyderex.generator.mobile;

import static com.google.common.base.Preconditions.checkNotNull;

import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.StylingProfile;

class MobileStylingProfile implements StylingProfile {
	private static final String MOBILE_DEFAULT = "MobileDefault";

	@Override
	public String getDefaultStyle() {
		return MOBILE_DEFAULT;
	}

	@Override
	public String getTranslatedLayoutPath(String layoutPath, LayoutType type) {
		// For example, CELL with "Print Frame" gives "MobileDefault/Frame". Any unmatched pair,
		// such as FRAME with "Print Frame", returns null.
		if (type.equals(LayoutType.CELL) && layoutPath.equals("Print Frame")) {
			return MOBILE_DEFAULT + "/Frame";
		}
		if (type.equals(LayoutType.CELL) && layoutPath.equals("None")) {
			return MOBILE_DEFAULT + "/Default";
		}
		if (type.equals(LayoutType.FRAME) && layoutPath.equals("None")) {
			return MOBILE_DEFAULT + "/Empty";
		}
		return null;
	}

	@Override
	public boolean isTabularGridLayout(String layoutPath) {
		// A null path throws NullPointerException even though the result is always false.
		checkNotNull(layoutPath);
		return false;
	}

	@Override
	public boolean isSimpleStackCellLayout(String layoutPath) {
		checkNotNull(layoutPath);
		return false;
	}

	@Override
	public boolean isFramedStackCellLayout(String layoutPath) {
		checkNotNull(layoutPath);
		return false;
	}

	@Override
	public String getDefaultComponentsCssPath() {
		return null;
	}
}
