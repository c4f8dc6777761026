// Stand-in for the in-app billing service, which is not rebuilt here: it answers unpaid.
// Only a test's own call to answerNextPurchase makes it answer otherwise, once.
package com.brilatra.doorviewer.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static int nextResponse = BILLING_RESPONSE_RESULT_ERROR;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// for tests: the response of the next purchase flow
	public static void answerNextPurchase(int response) {
		nextResponse = response;
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result = new IabResult(nextResponse, "Purchase flow ended.");
		nextResponse = BILLING_RESPONSE_RESULT_ERROR;
		listener.onIabPurchaseFinished(result, result.isSuccess() ? new Purchase(sku) : null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
