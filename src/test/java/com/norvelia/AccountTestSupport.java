package com.norvelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Shared by the passenger account job tests: accounts, the login form, message dialogs, photos. */
public final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /** Signs a passenger up at the server (phone +91, password "secret1"), phone not yet verified. */
    public static String signUpAtServer(String email, String phone) {
        return AppTestSupport.api("POST", "signup", null, "{\"firstName\":\"Asha\",\"lastName\":\"Rao\",\"email\":\"" + email
                + "\",\"password\":\"secret1\",\"phoneNo\":\"" + phone + "\",\"phoneNoCode\":\"+91\",\"roleId\":\"5\"}")
                .get("apiSessionKey").getAsString();
    }

    /** Types the user name and password into the login screen and clicks its login button. */
    public static void logIn(LoginActivity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(userName);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Waits until the activity starts another screen and gives that screen's Intent. */
    public static Intent nextScreen(Activity activity) {
        // a screen of another app (the permission request the booking map makes) is passed over:
        // the app's own next screen counts
        AppTestSupport.idleUntil(() -> {
            Intent peek = shadowOf(activity).peekNextStartedActivity();
            if (peek != null && peek.getComponent() == null) {
                shadowOf(activity).getNextStartedActivity();
                return false;
            }
            return peek != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for a message dialog to show, closes it with its OK button and gives its message. */
    public static String closeMessage() {
        AppTestSupport.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txt_common_msg) != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.txt_common_msg)).getText().toString();
        dialog.findViewById(R.id.btn_okay).performClick();
        return message;
    }

    /**
     * Clicks the screen's photo, picks a new picture from the gallery and runs the crop screen
     * that the app starts for it, handing its result back to the screen.
     */
    public static void choosePhoto(Activity screen, int photoViewId) throws Exception {
        // FileProvider keeps the folders of its first use in a static cache, but each test has its own.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(photoViewId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        File picture = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        AppTestSupport.idleUntil(cropper::isFinishing);
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(screen).clearNextStartedActivities();
    }
}
