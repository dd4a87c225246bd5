package com.norvelia.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard control.
 */
public class InputUtils {

    private static final InputUtils INSTANCE = new InputUtils();

    public static InputUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Hides the soft keyboard shown for the view.
     */
    public void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
