package com.norvelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvelia.passenger.PassengerMenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import replacementserver.ReplacementServer;

/** Shared by the job tests: the replacement server, waiting on the main looper, screen texts. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the replacement server (once per JVM) with no state left from an earlier test. */
    public static ReplacementServer server() {
        ReplacementServer.start();
        ReplacementServer.get().reset();
        return ReplacementServer.get();
    }

    /**
     * One call to the replacement server's API as another client would make it (a driver, or the
     * passenger before the app runs): method, path under norvelia/api/, session key, JSON body.
     */
    public static JsonObject api(String method, String path, String sessionKey, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("norvelia.server",
                    "http://127.0.0.1:8089") + "/norvelia/api/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Api-Key", sessionKey == null ? "" : sessionKey);
            c.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs a passenger up on the server and verifies the phone, then logs in through LoginActivity
     * and builds the menu screen from the Intent the login started. Password "secret1".
     */
    public static PassengerMenuActivity loginPassenger(String email, String phone) {
        return loginPassenger(email, phone, "");
    }

    /** The same, for a passenger who joins with another user's referral code. */
    public static PassengerMenuActivity loginPassenger(String email, String phone, String referralCode) {
        String key = api("POST", "signup", null, "{\"firstName\":\"Asha\",\"lastName\":\"Rao\",\"email\":\""
                + email + "\",\"password\":\"secret1\",\"phoneNo\":\"" + phone + "\",\"phoneNoCode\":\"+91\",\"roleId\":\"5\""
                + ",\"referralCode\":\"" + referralCode + "\"}")
                .get("apiSessionKey").getAsString();
        api("PUT", "user/verify-phone?verificationCode=" + ReplacementServer.get().verificationCodeFor(phone), key, "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(PassengerMenuActivity.class, next).setup().get();
    }

    /**
     * Taps the button while the network fails for the path's requests: the screen stays up and
     * shows the app's no-connection message, which is then closed.
     */
    public static void tapWithoutNetwork(View button, String path) {
        ReplacementServer.get().dropRequestsTo(path);
        button.performClick();
        String message = button.getContext().getString(R.string.no_internet_connection);
        Dialog[] shown = new Dialog[1];
        idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(message)) {
                    shown[0] = dialog;
                }
            }
            return shown[0] != null;
        });
        shown[0].dismiss();
        ReplacementServer.get().dropRequestsTo(null);
    }

    /** Runs the main looper until the condition holds, as the app's background calls finish. */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
