package com.norvelia.ui;

import android.app.Activity;
import android.graphics.Typeface;

import com.norvelia.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * ActivityHelper bound to one activity. Typefaces are loaded once per font file and shared by
 * every screen.
 */
public class ActivityHelperImpl implements ActivityHelper {

    /**
     * This static map is shared by every instance. It is a plain HashMap, so all access goes
     * through the lock below.
     */
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    /**
     * The activity is used only for getAssets(), when a font is not cached yet.
     */
    private final Activity activity;

    public ActivityHelperImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Typeface createTypeFace(String fontName) {
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(fontName);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(activity.getAssets(), fontName);
                } catch (RuntimeException e) {
                    // The font file is not among the assets
                    Logger.debug("Font " + fontName + " not found, using the default typeface");
                    // The fallback is cached too, so a missing font is tried and logged only once.
                    typeface = Typeface.DEFAULT;
                }
                TYPEFACES.put(fontName, typeface);
            }
            return typeface;
        }
    }
}
