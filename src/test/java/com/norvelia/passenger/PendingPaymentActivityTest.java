/*
 * Runs a pending card payment end to end against the test server. The trip is booked, accepted,
 * started and ended through the API, and logging in then leads to PendingPaymentActivity. Payment
 * goes through the gateway WebView activity: a shadow WebView keeps what the app posts, and the
 * test plays the browser by fetching the page, submitting its form and reporting the page end. The
 * first attempt is unpaid and must leave the trip pending. After setNextPaymentPaid(true) the
 * second attempt must clear it.
 */
package com.norvelia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonParser;
import com.norvelia.AccountTestSupport;
import com.norvelia.AppTestSupport;
import com.norvelia.CCAvenuePayment.CCAvenueWebViewActivity;
import com.norvelia.LoginActivity;
import com.norvelia.R;
import com.norvelia.utils.AppPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingPaymentActivityTest.BrowserWebView.class)
public class PendingPaymentActivityTest {

    /** Keeps what the app posts into its WebView, so that the test can act as the browser. */
    @Implements(WebView.class)
    public static class BrowserWebView extends ShadowWebView {
        /**
         * Both fields stay null until the app calls postUrl, so pay() relies on the gateway
         * activity posting during setup.
         */
        String postedUrl;
        String postedForm;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Nothing is loaded. The target and the body, decoded as UTF-8, are only kept for the
            // test to post itself.
            postedUrl = url;
            postedForm = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the response body read whole as UTF-8 text. It is used both to fetch the gateway
     * page and to submit its pay form.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A verified passenger whose finished card trip (tour id returned) is not paid yet. */
    private static String unpaidCardTrip() {
        String passenger = AccountTestSupport.signUpAtServer("asha@example.com", "9876543210");
        // The passenger's phone is verified with the code the server holds for that number.
        AppTestSupport.api("PUT", "user/verify-phone?verificationCode=" + ReplacementServer.get().verificationCodeFor("9876543210"), passenger, "");
        // The driver's car type "5" matches the booking's carTypeId, and the driver's position is
        // near the pickup point. The returned apiSessionKey is used for every driver call below.
        String driver = JsonParser.parseString(ReplacementServer.get().seedDriver("Ravi", "Kumar", "ravi@example.com", "secret1",
                "9000000001", "5", 12.9755, 77.6069)).getAsJsonObject().get("apiSessionKey").getAsString();
        // The driver goes on duty before the booking, and accept, start and end then follow in
        // that order.
        AppTestSupport.api("PUT", "driver/duty/true.json", driver, "");
        String tour = AppTestSupport.api("POST", "passenger/book-now", passenger, "{\"carTypeId\":\"5\",\"sLatitude\":\"12.9760\","
                + "\"sLongitude\":\"77.6070\",\"sourceAddress\":\"MG Road Metro Station\",\"paymentType\":2}").get("tourId").getAsString();
        AppTestSupport.api("PUT", "driver/tours/accept/" + tour + ".json", driver, "");
        AppTestSupport.api("PUT", "driver/tours/start/" + tour + ".json", driver, "");
        AppTestSupport.api("POST", "driver/tours/end", driver, "{\"tourId\":\"" + tour + "\",\"distance\":\"3000\"}");
        return tour;
    }

    /** Pays on the pending payment screen: the gateway's page is posted to and its Pay button pressed. */
    private static CCAvenueWebViewActivity pay(PendingPaymentActivity screen) throws Exception {
        screen.findViewById(R.id.btn_pay_now).performClick();
        Intent gatewayIntent = AccountTestSupport.nextScreen(screen);
        CCAvenueWebViewActivity gateway = Robolectric.buildActivity(CCAvenueWebViewActivity.class, gatewayIntent).setup().get();
        WebView webView = gateway.findViewById(R.id.web_view_payment);
        BrowserWebView browser = Shadow.extract(webView);
        // The gateway page is fetched by sending the captured form to the captured URL.
        String page = post(browser.postedUrl, browser.postedForm);
        // Only the text from the first "<form" up to its "</form>" is searched for fields.
        String payForm = page.substring(page.indexOf("<form"), page.indexOf("</form>"));
        StringBuilder form = new StringBuilder();
        // Only single-quoted name/value pairs are matched. For example, name='a' value='1' and
        // name='b' value='2' become a=1&b=2, with values sent as found.
        Matcher field = Pattern.compile("name='(\\w+)' value='([^']*)'").matcher(payForm);
        while (field.find()) {
            // An "&" is added only before the second and later fields.
            form.append(form.length() == 0 ? "" : "&").append(field.group(1)).append('=').append(field.group(2));
        }
        // The pay address is the page address with "/page" replaced by "/pay".
        post(browser.postedUrl.replace("/page", "/pay"), form.toString());
        // Calls onPageFinished with the intent's redirect_url, as the WebView would on reaching
        // it, so the activity checks the outcome. The test then waits for the activity to finish.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, gatewayIntent.getStringExtra("redirect_url"));
        AppTestSupport.idleUntil(gateway::isFinishing);
        return gateway;
    }

    @Test
    public void theUnpaidTripsInvoiceShowsAtLoginAndIsPaidAtTheGateway() throws Exception {
        AppTestSupport.server();
        String tour = unpaidCardTrip();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AccountTestSupport.logIn(login, "asha@example.com", "secret1");
        Intent next = AccountTestSupport.nextScreen(login);
        // Because a card trip is still unpaid, login leads to the pending payment screen.
        assertEquals(PendingPaymentActivity.class.getName(), next.getComponent().getClassName());
        PendingPaymentActivity screen = Robolectric.buildActivity(PendingPaymentActivity.class, next).setup().get();
        String shown = AppTestSupport.texts(screen.getWindow().getDecorView()).toString();
        // The shown texts are the failure message, so a mismatch prints what the screen held.
        assertTrue(shown, shown.contains("Trip ID: NV100001") && shown.contains("MG Road Metro Station") && shown.contains("Rs. 48.30"));

        CCAvenueWebViewActivity gateway = pay(screen);
        assertEquals(screen.getString(R.string.widgets_payment_failed), ShadowToast.getTextOfLatestToast());
        // An unpaid attempt starts no further screen.
        assertEquals(null, shadowOf(gateway).getNextStartedActivity());
        String session = new AppPreferenceManager(screen).getSessionKey();
        // The server still reports the same tour as pending.
        assertEquals(tour, AppTestSupport.api("GET", "passenger/pending-payment", session, null).get("tourId").getAsString());

        // This server flag makes the next payment come back as paid.
        ReplacementServer.get().setNextPaymentPaid(true);
        gateway = pay(screen);
        assertEquals(screen.getString(R.string.card_payment_received), ShadowToast.getTextOfLatestToast());
        assertEquals(PassengerMenuActivity.class.getName(), shadowOf(gateway).getNextStartedActivity().getComponent().getClassName());
        // A tourId of "-1" is what the server returns when nothing is pending.
        assertEquals("-1", AppTestSupport.api("GET", "passenger/pending-payment", session, null).get("tourId").getAsString());
    }
}
