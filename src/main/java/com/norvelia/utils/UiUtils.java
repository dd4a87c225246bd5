package com.norvelia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import com.norvelia.application.ApplicationController;

import java.util.ArrayList;

/**
 * Fonts, screen changes and the list of open screens, used by dialogs, fragments and activities.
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

    /**
     * Opens the screen in place of the given activity, which is finished.
     */
    public void switchToActivity(Activity activity, Class<?> activityClass, Bundle bundle) {
        goToActivity(activity, activityClass, bundle);
        activity.finish();
    }

    /**
     * Finishes every open screen of the app and empties the list.
     */
    public void clearActivityStack() {
        for (Activity activity : new ArrayList<>(ApplicationController.activityStack)) {
            activity.finish();
        }
        ApplicationController.activityStack.clear();
    }
}
