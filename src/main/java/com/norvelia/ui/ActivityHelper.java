package com.norvelia.ui;

import android.graphics.Typeface;

/**
 * Screen helpers for classes that are not activities themselves (dialogs, adapters) but work
 * for one.
 */
public interface ActivityHelper {

    /**
     * The typeface of a font file in the app's assets, e.g. "VarelaRound-Regular.ttf"; the
     * system default when the app does not ship that font.
     */
    Typeface createTypeFace(String fontName);
}
