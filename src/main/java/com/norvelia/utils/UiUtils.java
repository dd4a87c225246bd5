package com.norvelia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

/**
 * Fonts and screen changes used by dialogs and fragments.
 */
public class UiUtils {

    private static final UiUtils INSTANCE = new UiUtils();

    public static UiUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The font of the given asset file (e.g. "VarelaRound-Regular.ttf"); the default font when the
     * app does not ship it.
     */
    public Typeface createTypeFace(Context context, String fontFileName) {
        try {
            return Typeface.createFromAsset(context.getAssets(), fontFileName);
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Opens the screen, passing the bundle (if any) as its extras.
     */
    public void goToActivity(Activity activity, Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent(activity, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }
}
