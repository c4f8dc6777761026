/*
 * Start screen that records the date of first launch, shows whether the app is purchased, still in
 * its three-day trial or past it, and enables the start button to match. A stored IS_PURCHASED
 * flag decides the state. Otherwise the saved INST_DATE is compared with today. Tapping buy
 * creates an IabHelper, waits for its asynchronous setup and then launches the purchase flow. The
 * result comes back through onActivityResult into mPurchaseFinishedListener, which saves the flag
 * and updates the buttons.
 */
package com.brilatra.doorviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brilatra.doorviewer.inappbilling.util.IabHelper;
import com.brilatra.doorviewer.inappbilling.util.IabResult;
import com.brilatra.doorviewer.inappbilling.util.Purchase;
import com.brilatra.doorviewer.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

	private String TAG = "MainActivity";
	
	/**
	 * Used both to write and to parse INST_DATE, so the stored string must keep this exact
	 * pattern.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
	private SharedPreferences sharedpreferences;
	/**
	 * Loaded from IS_PURCHASED in initialize and set to true after a successful or already-owned
	 * purchase.
	 */
	private boolean isPurchased = false;
	private Date installationDate, currentDate;
	private TextView tvBuyStatus, tvBuyTitle;
	private Button btnBuy, btnMainStart, btnTerms;
	
	//In-App Billing components
	private IabHelper mHelper;

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_buy:
				initializePurchase();
				break;

			case R.id.btn_main_start:
				Intent intentHome = new Intent(getApplicationContext(), Home.class);
				startActivity(intentHome);
				break;
				
			case R.id.btn_main_terms:
				Intent intentTerms = new Intent(getApplicationContext(), Terms.class);
				startActivity(intentTerms);
				break;
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tvBuyTitle = (TextView) findViewById(R.id.tv_buy_title);
		tvBuyStatus = (TextView) findViewById(R.id.tv_buy_status);
		btnBuy = (Button) findViewById(R.id.btn_buy);
		btnMainStart = (Button) findViewById(R.id.btn_main_start);
		btnTerms = (Button) findViewById(R.id.btn_main_terms);
			
		btnBuy.setOnClickListener(buttonOnClickListener);
		btnMainStart.setOnClickListener(buttonOnClickListener);
		btnTerms.setOnClickListener(buttonOnClickListener);

		initialize();
	}


	public void initialize(){
		currentDate = new Date();
		sharedpreferences = getSharedPreferences("com.brilatra.doorviewer", Context.MODE_PRIVATE);
		isPurchased = sharedpreferences.getBoolean("IS_PURCHASED", false);

		try{
			String chkinstallDateExists = sharedpreferences.getString("INST_DATE", null);

			// Only the first launch writes INST_DATE; later launches parse the date stored then,
			// so the trial is counted from first use.
			if(chkinstallDateExists == null){
				SharedPreferences.Editor prefEditor = sharedpreferences.edit();
				prefEditor.putString("INST_DATE", this.dateFormat.format(currentDate));
				prefEditor.commit();
				chkinstallDateExists = sharedpreferences.getString("INST_DATE", this.dateFormat.format(currentDate));
			}
			installationDate = this.dateFormat.parse(chkinstallDateExists);
		} 
		catch (ParseException e) {
			Utility.showMessageBox(MainActivity.this, "Error while checking installation.", "Please uninstall and then re-install the applicaiton." + e.getMessage());
		}

		if(isPurchased){
			tvBuyStatus.setText("License Status: Purchased");
			btnBuy.setEnabled(false);
			btnMainStart.setEnabled(true);
			tvBuyTitle.setText("DoorViewer is a unique solution for converting your regular door peephole into a digitial viewer & recorder. \n"
					+ "It is ideal for small kids or old age people, who find it difficult to view form the peephole due to height or eye sight issues. You can also "
					+ "record the outside door area for any mischiefs done in your absense. And finally you can even use it for other general purpose security recording "
					+ "like baby or servent activity recording.");
		} else{
			tvBuyTitle.setText("DoorViewer is a unique solution for converting your mobile into a digital door peephole viewer & recorder. \n"
					+ "It is ideal for small kids or old age people, who find it difficult to view form the peephole due to height or eye sight issues. You can also "
					+ "record the outside door area for any mischiefs done in your absence. And finally you can even use it for other general purpose security recording "
					+ "like baby or servant activity recording.\nThe app will be fully functional during Trial period, and later you can buy to continue using it.");
			btnBuy.setEnabled(true);

			// The trial holds only if today is not before the install date and
			// Utility.dateDifference is at most 3; a difference of 1 shows "2 days Trial
			// remaining".
			if(currentDate.compareTo(installationDate) >= 0 && Utility.dateDifference(installationDate, currentDate) <= 3){
				tvBuyStatus.setText("License Status: " + (3 - Utility.dateDifference(installationDate, currentDate)) + " days Trial remaining.");
				btnMainStart.setEnabled(true);
			} else{
				tvBuyStatus.setText("License Status: Trial period over.");
				btnMainStart.setEnabled(false);
			}
		}
	}

	public void initializePurchase(){
		// A new helper is built on each buy tap; onDestroy disposes only the last one.
		mHelper = new IabHelper(this, "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER");
		// Setup finishes asynchronously, so makePurchase is called from this callback only after
		// setup succeeds.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) {
					Toast.makeText(MainActivity.this, "In-app Billing initialization Failed.", Toast.LENGTH_SHORT).show();
					Log.d(TAG, "In-app Billing initialization Failed");
				} else{
					Toast.makeText(MainActivity.this, "In-app Billing initialization Successful.", Toast.LENGTH_SHORT).show();
					Log.d(TAG, "In-app Billing setup Successful: " + result);
					makePurchase();
				}
			}
		});
	}

	public void makePurchase(){
		try
		{
			// Request code 10001 comes back through onActivityResult, where
			// mHelper.handleActivityResult routes it to mPurchaseFinishedListener; the SKU must
			// match the one checked there.
			mHelper.launchPurchaseFlow(this,"com.brilatra.doorviewer.license",10001,mPurchaseFinishedListener, "licensepurchasetoken");
		}
		catch (Exception e) {
			Utility.showMessageBox(MainActivity.this, "Error occured while Purchase operation.", e.getMessage());
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (result.isFailure()) {
				try{
					// Response 7 is handled like a successful purchase: the flag is saved and the
					// buttons are updated the same way.
					if (result.getResponse() == 7){//ITEM ALREADY PURCHASED
						SharedPreferences.Editor prefEditor = sharedpreferences.edit();
						prefEditor.putBoolean("IS_PURCHASED", true);
						prefEditor.commit();
						isPurchased = true;
						btnBuy.setEnabled(false);
						btnMainStart.setEnabled(true);
						tvBuyStatus.setText("License Status: Purchased");
						Utility.showMessageBox(MainActivity.this, "You have already purchased the app", "Enjoy full functionalities of the applicaiton.");
					} else{
						Utility.showMessageBox(MainActivity.this, "Error while purchasing", "Check internet & retry.");
					}
				}catch (Exception e){
					Utility.showMessageBox(MainActivity.this, "Error while purchasing.", e.getMessage());
				}
			}
			else if (purchase.getSku().equals("com.brilatra.doorviewer.license")) {
				// record the purchase and update the UI
				SharedPreferences.Editor prefEditor = sharedpreferences.edit();
				prefEditor.putBoolean("IS_PURCHASED", true);
				prefEditor.commit();
				isPurchased = true;
				btnBuy.setEnabled(false);
				btnMainStart.setEnabled(true);
				tvBuyStatus.setText("License Status: Purchased");
				Utility.showMessageBox(MainActivity.this, "Thank you for purchasing DoorViewer", "Enjoy full functionalities of the applicaiton.");
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results the helper does not consume are passed on to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null){
			mHelper.dispose();
		}
		mHelper = null;
	}
}
