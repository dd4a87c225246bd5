package com.norvelia.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.networking.ResponseParser;
import com.norvelia.utils.UiUtils;
import com.norvelia.utils.AppPreferenceManager;

/**
 * Base of the screens shown inside the menu activities: the stored preferences, the response
 * parser, the header of the fragment's layout, fonts, toasts and moving between screens.
 */
public class AbstractFragment extends Fragment {

    protected AppPreferenceManager appPreferenceManager;
    protected ResponseParser responseParser;

    protected Typeface typefaceRegular;
    protected Typeface typefaceRegularRound;

    // Header views; each is null when the fragment's layout has no such view
    protected TextView txtHeader;
    protected TextView txtBadgeCount;
    protected ImageButton ibtnLeft;
    protected ImageButton ibtnRight;
    protected ImageButton ibtnRefresh;
    protected Spinner spnYear;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // These fields are set only on attach, so they are null in the constructor and before
        // attachment.
        Activity activity = getActivity();
        appPreferenceManager = new AppPreferenceManager(activity);
        responseParser = new ResponseParser(activity);
        // Typefaces go through the static cache of ActivityHelperImpl, so each font file is loaded
        // once however many screens attach.
        typefaceRegular = createTypeFace("Varela-Regular.ttf");
        typefaceRegularRound = createTypeFace("VarelaRound-Regular.ttf");
    }

    /**
     * Finds the header views in the fragment's view. The left button opens the sliding menu
     * unless the fragment sets its own listener.
     */
    public void initUI(View view) {
        txtHeader = (TextView) view.findViewById(R.id.txt_header);
        txtBadgeCount = (TextView) view.findViewById(R.id.txt_notification_count);
        ibtnLeft = (ImageButton) view.findViewById(R.id.ibtn_left);
        ibtnRight = (ImageButton) view.findViewById(R.id.ibtn_right);
        ibtnRefresh = (ImageButton) view.findViewById(R.id.ibtn_refresh);
        spnYear = (Spinner) view.findViewById(R.id.spn_year);

        if (txtBadgeCount != null) {
            // BADGE_COUNT is read only here, so later changes show only when initUI runs again.
            txtBadgeCount.setText(ApplicationController.BADGE_COUNT + "");
            // INVISIBLE keeps the badge's space at zero, unlike the activities' GONE, so the
            // header does not shift.
            txtBadgeCount.setVisibility(ApplicationController.BADGE_COUNT > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (ibtnLeft != null) {
            ibtnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Under any other host activity the left button does nothing.
                    if (getActivity() instanceof SlidingFragmentActivity) {
                        ((SlidingFragmentActivity) getActivity()).toggle();
                    }
                }
            });
        }
    }

    public void setHeaderTypeface() {
        if (txtHeader != null) {
            // Call after initUI, because before it txtHeader is null and this does nothing.
            txtHeader.setTypeface(typefaceRegularRound, Typeface.BOLD);
        }
    }

    public Typeface createTypeFace(String fontName) {
        // A font that is not cached yet is read from the activity's assets, so the fragment must
        // be attached.
        return new ActivityHelperImpl(getActivity()).createTypeFace(fontName);
    }

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void displayToastMessage(String message) {
        // getActivity() is null once the fragment is detached, for example when a late callback
        // arrives. The toast is then dropped.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void displayLongToastMessage(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the screen on top of the given activity; the bundle, if any, becomes the extras.
     */
    public void goToActivity(Activity activity, Class<?> classToOpen, Bundle bundle) {
        UiUtils.getInstance().goToActivity(activity, classToOpen, bundle);
    }

    /**
     * Opens the screen in place of the given activity, which is finished.
     */
    public void switchToActivity(Activity activity, Class<?> classToOpen, Bundle bundle) {
        UiUtils.getInstance().switchToActivity(activity, classToOpen, bundle);
    }

    /**
     * Finishes every open screen of the app and empties the list.
     */
    public void clearActivityStack() {
        UiUtils.getInstance().clearActivityStack();
    }
}
