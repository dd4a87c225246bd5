/*
 * Replacement of the app's back end: the card payment gateway behind passenger/PendingPaymentActivity
 * (RSA key, payment page, redirect page and transaction status). It is a billing service and never
 * takes money on its own: every attempt ends "Failure" (or "Aborted" when cancelled or never tried),
 * unless a test has called ReplacementServer.get().setNextPaymentPaid(true) before the attempt.
 *
 * Flow: the app posts {accessCode, environment, orderId=tourId} to the RSA key URL and gets the
 * public key; the payment page (POST access_code, merchant_id, order_id, redirect_url, cancel_url,
 * enc_val = Base64(RSA/PKCS1("amount=A&currency=C"))) shows the amount and a Pay and a Cancel
 * button; both post to the pay URL, which records the outcome and sends the browser to redirect_url
 * with order_id; the redirect page shows the recorded order_status ("Success", "Failure" or
 * "Aborted"), and the transaction status URL answers the same as JSON.
 */
package replacementserver;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

class Payment {

    static final String PAGE = "transaction/initTrans", PAY = "transaction/pay";

    private final KeyPair keys;
    private final Map<String, String> outcome = new HashMap<>();
    private boolean nextPaid;

    Payment() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // A fresh 1024-bit key pair is made on every start, so enc_val made with a key fetched
            // from an earlier run no longer decrypts.
            g.initialize(1024);
            keys = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void setNextPaid(boolean paid) {
        nextPaid = paid;
    }

    String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** "Success", "Failure" or "Aborted" (no attempt yet, or cancelled). */
    synchronized String status(String orderId) {
        String s = outcome.get(orderId);
        return s == null ? "Aborted" : s;
    }

    /** Decrypts enc_val; null when it is not ours. */
    Map<String, String> decrypt(String encVal) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            String plain = new String(c.doFinal(Base64.getMimeDecoder().decode(encVal)), StandardCharsets.UTF_8);
            return ReplacementServer.parseQuery(plain);
        } catch (Exception e) {
            return null;
        }
    }

    /** The payment page for an order whose amount is due. */
    String page(Map<String, String> f, String due, String currency, String title) {
        // access_code and merchant_id are never read. The currency shown is the caller's, not the
        // one inside enc_val; only the decrypted amount is compared with the amount due.
        Map<String, String> enc = f.get("enc_val") == null ? null : decrypt(f.get("enc_val"));
        String order = html(f.get("order_id")), back = html(f.get("redirect_url")), cancel = html(f.get("cancel_url"));
        if (enc == null || due == null) {
            return doc("Payment", "<p>Invalid payment request for order " + order + ".</p>");
        }
        String amount = enc.get("amount");
        boolean ok = amount != null && Math.abs(parse(amount) - parse(due)) < 0.005;
        String form = "<form method='post' action='pay'><input type='hidden' name='order_id' value='" + order
                + "'><input type='hidden' name='amount' value='" + html(amount) + "'><input type='hidden' name='redirect_url' value='";
        return doc("Payment", "<h3>" + html(title) + "</h3><p>Order " + order + "</p><p>Amount: " + html(currency) + " "
                + html(amount) + "</p>" + (ok ? "" : "<p>The amount does not match the amount due (" + html(due) + ").</p>")
                + form + back + "'><input type='hidden' name='action' value='pay'><button id='pay'>Pay</button></form>"
                + form + (cancel.isEmpty() ? back : cancel) + "'><input type='hidden' name='action' value='cancel'><button id='cancel'>Cancel</button></form>");
    }

    /**
     * Records a pay or cancel attempt. The attempt succeeds only when a test set the next payment
     * paid and the amount is the one due; returns the recorded status.
     */
    synchronized String attempt(String orderId, String action, String amount, String due) {
        String s;
        if (!"pay".equals(action)) {
            s = "Aborted";
        } else if (nextPaid && due != null && amount != null && Math.abs(parse(amount) - parse(due)) < 0.005) {
            nextPaid = false;
            s = "Success";
        } else {
            s = "Failure";
        }
        outcome.put(orderId, s);
        return s;
    }

    /** Auto-posting form that sends the browser on to the merchant's redirect URL. */
    static String forward(String redirectUrl, String orderId, String status) {
        return doc("Redirecting", "<form id='f' method='post' action='" + html(redirectUrl) + "'><input type='hidden' name='order_id' value='"
                + html(orderId) + "'><noscript><button>Continue</button></noscript></form><p>" + status + "</p>"
                + "<script>document.getElementById('f').submit();</script>");
    }

    /** The merchant's redirect page with the recorded status. */
    String redirectPage(String orderId) {
        String s = status(orderId);
        return doc("Payment " + s, "<p>Order " + html(orderId) + "</p><h3>" + s + "</h3><p>order_status=" + s + "</p>");
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    static String html(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    static String doc(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
