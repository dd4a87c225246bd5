/*
 * Shows the about-us layout under a fixed "Privacy Policy" header and consumes Home key events.
 */
package com.norvelia;

import android.os.Bundle;
import android.view.KeyEvent;

import com.norvelia.ui.AbstractFragmentActivity;

public class PrivacyPolicyActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initUI();
    }

    @Override
    public void initUI() {
        super.initUI();
        txtHeader.setText("Privacy Policy");
        setStatusBar();
        setHeaderTypeface();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Home prints a log line and returns true to mark the event handled; other keys get the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_HOME)
        {
            System.out.println("Home button pressed");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
