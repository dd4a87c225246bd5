/*
 * Dismisses the dialog on any button click, ignoring which button was pressed.
 */
package com.norvelia.utils;

import android.content.DialogInterface;

public class AlerDialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
