/*
 * Robolectric tests of the licence screen: the trial counted from the stored install date, the
 * purchase flow that IabHelper answers with the response a test sets, and the Start and Terms
 * buttons. The checks read the shared preference file, the status text and the latest dialog.
 */
package com.brilatra.doorviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.brilatra.doorviewer.inappbilling.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * This is the preference file the app uses, so a test can seed INST_DATE before MainActivity
	 * starts and read IS_PURCHASED afterwards.
	 */
	private SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.brilatra.doorviewer", 0);

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.tv_buy_status)).getText().toString();
	}

	private String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	// the trial is over; a purchase flow that the stand-in answers with the given response
	private MainActivity buyAfterTheTrial(int response) {
		// Four days back from now, one more than the three-day trial that a first start reports,
		// so the trial is over.
		Date fourDaysAgo = new Date(System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000);
		// Seeding the date before start keeps the first start from storing today's date, as the
		// trial-over status check confirms.
		prefs.edit().putString("INST_DATE", new SimpleDateFormat("yyyyMMdd_hhmmss").format(fourDaysAgo)).commit();
		MainActivity activity = start();
		assertEquals("License Status: Trial period over.", status(activity));
		assertFalse(activity.findViewById(R.id.btn_main_start).isEnabled());
		// Set right before the click because IabHelper uses the answer for one purchase flow only
		// and then falls back to the error response.
		IabHelper.answerNextPurchase(response);
		activity.findViewById(R.id.btn_buy).performClick();
		return activity;
	}

	@Test
	public void firstStartStoresTheInstallDateAndStartsTheTrial() {
		MainActivity activity = start();
		// With no INST_DATE stored, start reports the full three days and enables Start.
		assertEquals("License Status: 3 days Trial remaining.", status(activity));
		assertTrue(activity.findViewById(R.id.btn_main_start).isEnabled());
		assertTrue(prefs.contains("INST_DATE"));
	}

	@Test
	public void buyWithTheUnpaidStandInStoresNothing() {
		MainActivity activity = buyAfterTheTrial(IabHelper.BILLING_RESPONSE_RESULT_ERROR);
		assertEquals("Error while purchasing", dialogTitle());
		// An error response must leave IS_PURCHASED unset and Start disabled.
		assertFalse(prefs.contains("IS_PURCHASED") || activity.findViewById(R.id.btn_main_start).isEnabled());
	}

	@Test
	public void purchaseUnlocksStart() {
		MainActivity activity = buyAfterTheTrial(IabHelper.BILLING_RESPONSE_RESULT_OK);
		assertEquals("Thank you for purchasing DoorViewer", dialogTitle());
		assertTrue(prefs.getBoolean("IS_PURCHASED", false) && activity.findViewById(R.id.btn_main_start).isEnabled());
		assertEquals("License Status: Purchased", status(start()));
	}

	@Test
	public void alreadyPurchasedAnswerUnlocksStart() {
		// Response 7 is handled like a success: the already-purchased message, IS_PURCHASED stored
		// and Start enabled.
		MainActivity activity = buyAfterTheTrial(7);
		assertEquals("You have already purchased the app", dialogTitle());
		assertTrue(prefs.getBoolean("IS_PURCHASED", false) && activity.findViewById(R.id.btn_main_start).isEnabled());
	}

	@Test
	public void startOpensHomeAndTermsOpensTerms() {
		MainActivity activity = start();
		activity.findViewById(R.id.btn_main_start).performClick();
		assertEquals(Home.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_main_terms).performClick();
		assertEquals(Terms.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
