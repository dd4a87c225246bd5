package com.norvelia.permissions;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvelia.R;

/**
 * Shown when a permission was refused for good: shows the caller's message on why the app needs
 * it and offers the app's settings page (allow listener) or giving up (cancel listener). Both listeners come
 * from the caller, which closes the dialog in them. It cannot be cancelled any other way.
 */
public class PermissionDialog extends Dialog {

    private final String permissionMessage;
    private final android.view.View.OnClickListener allowClickListener;
    private final android.view.View.OnClickListener cancelClickListener;

    /**
     * @param permissionMessage what the permission is needed for, e.g. R.string.location_permission
     */
    public PermissionDialog(Activity activity, String permissionMessage,
                            android.view.View.OnClickListener allowClickListener,
                            android.view.View.OnClickListener cancelClickListener) {
        super(activity);
        this.permissionMessage = permissionMessage;
        this.allowClickListener = allowClickListener;
        this.cancelClickListener = cancelClickListener;
        // Back and outside taps do nothing, so the two buttons are the only way out, and their
        // listeners must dismiss the dialog.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_permission);
        // A transparent window shows only the layout's own shape, without the default dialog frame
        // behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtMessage = (TextView) findViewById(R.id.txt_permission_msg);
        Button btnAllow = (Button) findViewById(R.id.btn_allow);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        txtMessage.setText(permissionMessage);
        btnAllow.setOnClickListener(allowClickListener);
        btnCancel.setOnClickListener(cancelClickListener);
    }
}
