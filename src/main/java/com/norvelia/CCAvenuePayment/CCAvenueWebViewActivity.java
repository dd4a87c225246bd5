package com.norvelia.CCAvenuePayment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norvelia.R;
import com.norvelia.model.MessageModel;
import com.norvelia.model.RSAResponseModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Pays a trip's unpaid fare at the payment gateway, opened from passenger/PendingPaymentActivity
 * with its extras: access_code, merchant_id, currency, redirect_url, cancel_url, rsa_key_url,
 * rsa_response (the gateway's RSA key answer) and TRIP_INVOICE_DATA (the invoice JSON).
 *
 * The amount and currency are encrypted with the gateway's RSA key and posted with the order (the
 * trip's tour id) to the gateway's payment page in a WebView. When the gateway sends the browser
 * to redirect_url (or cancel_url) the attempt is over, and the transaction status is asked from
 * the server. A paid trip leaves the pending payment screen for the passenger menu; otherwise the
 * reason is shown and this screen closes, back to the pending payment screen and its invoice.
 */
public class CCAvenueWebViewActivity extends AbstractFragmentActivity {

	/**
	 * The gateway's payment page, on the server that also gives the RSA key.
	 */
	private static final String TRANSACTION_URL = AbstractApiModel.SERVER_BASE_URL + "payment/page";

	private Activity activity;
	private WebView webView;
	private ProgressBar progressBar;

	private String accessCode;
	private String merchantId;
	private String currency;
	private String redirectUrl;
	private String cancelUrl;
	private String rsaKey;
	private String orderId;
	private String amount;
	/**
	 * Set once the gateway has come back to the redirect address, so that the status is asked
	 * only once.
	 */
	private boolean transactionFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ccavenue_web_view);
		activity = this;
		initUI();
		setStatusBar();
		// Without a key, an order or a redirect address there is nothing to post, so the screen
		// closes at once with a toast.
		if (readIntentData()) {
			loadPaymentPage();
		} else {
			displayToastMessage(getResources().getString(R.string.try_after_sometime));
			finish();
		}
	}

	@Override
	public void initUI() {
		super.initUI();
		txtHeader.setText(getResources().getString(R.string.widgets_payment));
		webView = (WebView) findViewById(R.id.web_view_payment);
		progressBar = (ProgressBar) findViewById(R.id.progress_payment);
		// The gateway's pages post their forms on with a script.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PaymentWebViewClient());
	}

	/**
	 * Reads the caller's extras; false when the key, the order or the amount is missing.
	 */
	private boolean readIntentData() {
		// getExtras() is null when the activity was started with no extras at all.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			return false;
		}
		accessCode = bundle.getString("access_code");
		merchantId = bundle.getString("merchant_id");
		currency = bundle.getString("currency");
		redirectUrl = bundle.getString("redirect_url");
		cancelUrl = bundle.getString("cancel_url");
		try {
			// Gson gives null for a null string, so a missing extra leaves rsaKey unset instead of
			// throwing.
			RSAResponseModel rsaResponseModel = new Gson().fromJson(bundle.getString("rsa_response"), RSAResponseModel.class);
			if (rsaResponseModel != null) {
				rsaKey = rsaResponseModel.getRsaKey();
			}
			TripInvoiceModel invoiceModel = new Gson().fromJson(bundle.getString("TRIP_INVOICE_DATA"), TripInvoiceModel.class);
			if (invoiceModel != null) {
				orderId = invoiceModel.getTourId();
				amount = CommonUtils.formatFigureToTwoPlaces(invoiceModel.getFinalAmountCollected());
			}
		} catch (JsonParseException e) {
			Logger.error("Unreadable payment data: " + e.getMessage());
			return false;
		}
		// Access code, merchant id, currency and cancel address may be empty; addParam posts them
		// as empty values.
		return !TextUtils.isEmpty(rsaKey) && !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(redirectUrl);
	}

	private void loadPaymentPage() {
		// Amount and currency travel only inside enc_val, never as plain parameters.
		String encryptedValue = encrypt("amount=" + amount + "&currency=" + currency, rsaKey);
		if (encryptedValue == null) {
			displayToastMessage(getResources().getString(R.string.something_went_wrong));
			finish();
			return;
		}
		StringBuilder postData = new StringBuilder();
		addParam(postData, "access_code", accessCode);
		addParam(postData, "merchant_id", merchantId);
		addParam(postData, "order_id", orderId);
		addParam(postData, "redirect_url", redirectUrl);
		// With no cancel address, cancelling also ends at redirect_url, so isReturnUrl still
		// recognises it.
		addParam(postData, "cancel_url", TextUtils.isEmpty(cancelUrl) ? redirectUrl : cancelUrl);
		addParam(postData, "enc_val", encryptedValue);
		try {
			webView.postUrl(TRANSACTION_URL, postData.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available on Android, so this cannot happen in practice.
			throw new IllegalStateException(e);
		}
	}

	private static void addParam(StringBuilder postData, String name, String value) {
		// '&' goes only between parameters, never before the first.
		if (postData.length() > 0) {
			postData.append('&');
		}
		try {
			// Each value is URL-encoded so that '+', '/' and '=' in the Base64 enc_val reach the
			// page unchanged. A null value is posted as empty.
			postData.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * RSA-encrypts the text with the gateway's public key (Base64 of its X.509 form, with or
	 * without PEM header lines) and gives the result in Base64; null when the key is unusable.
	 */
	private static String encrypt(String plainText, String key) {
		try {
			// Removes "-----BEGIN ... KEY-----" style lines and every whitespace character, line
			// breaks included, leaving bare Base64.
			String base64Key = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			PublicKey publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
			// PKCS#1 v1.5 padding allows at most the key size in bytes minus 11 of input, e.g. 245
			// bytes for a 2048-bit key. The short amount/currency text fits well inside that.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// NO_WRAP keeps the result on one line; DEFAULT would insert line breaks into enc_val.
			return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
			Logger.error("Payment data cannot be encrypted: " + e);
			return null;
		}
	}

	private boolean isReturnUrl(String url) {
		// A prefix match, so query parameters the gateway appends to the address still count.
		// redirectUrl is never empty here, because readIntentData checked it.
		return url != null && (url.startsWith(redirectUrl)
				|| (!TextUtils.isEmpty(cancelUrl) && url.startsWith(cancelUrl)));
	}

	private class PaymentWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
			// onPageFinished can fire more than once for the same address, so the flag keeps the
			// status request to one per attempt.
			if (isReturnUrl(url) && !transactionFinished) {
				transactionFinished = true;
				callTransactionStatusApi();
			}
		}
	}

	private void callTransactionStatusApi() {
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCCAvenueTransactionStatusApiTask(orderId, activity,
				new TransactionStatusApiCallResult());
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private class TransactionStatusApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String json) {
			String orderStatus = null;
			// An HTML error page instead of JSON gives no status and ends in the general message.
			if (!json.contains("<!DOCTYPE html><html><head>")) {
				try {
					// Gives null when the key is absent, which is handled like an unreadable
					// answer.
					orderStatus = new JSONObject(json).optString("orderStatus", null);
				} catch (JSONException e) {
					Logger.error("Unreadable transaction status: " + e.getMessage());
				}
			}
			if ("Success".equalsIgnoreCase(orderStatus)) {
				onPaymentSuccess();
			} else if ("Aborted".equalsIgnoreCase(orderStatus)) {
				onPaymentNotDone(getResources().getString(R.string.widgets_payment_cancelled));
			} else if (orderStatus != null) {
				onPaymentNotDone(getResources().getString(R.string.widgets_payment_failed));
			} else {
				// No status at all: show the server's own message if the answer carries one.
				onPaymentNotDone(getErrorMessage(json));
			}
		}
	}

	/**
	 * The server's own message when the answer is one, else a general one.
	 */
	private String getErrorMessage(String json) {
		try {
			MessageModel messageModel = new Gson().fromJson(json, MessageModel.class);
			if (messageModel != null && messageModel.getMessages() != null && messageModel.getMessages().length > 0) {
				return TextUtils.join(",", messageModel.getMessages());
			}
		} catch (JsonParseException e) {
			Logger.error("Unreadable answer: " + e.getMessage());
		}
		return getResources().getString(R.string.something_went_wrong);
	}

	/**
	 * The trip is paid: the pending payment screen and every other one close and the passenger
	 * goes on to the menu.
	 */
	private void onPaymentSuccess() {
		displayToastMessage(getResources().getString(R.string.card_payment_received));
		clearActivityStack();
		switchToActivity(activity, PassengerMenuActivity.class, null);
	}

	/**
	 * The trip is still unpaid: back to the pending payment screen, which still shows its invoice
	 * and lets the passenger try again.
	 */
	private void onPaymentNotDone(String message) {
		displayLongToastMessage(message);
		finish();
	}
}
