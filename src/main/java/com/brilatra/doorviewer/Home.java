/*
 * Hosts the camera preview and the record/stop control, watches battery level and temperature, and
 * dims the screen when idle in power-saving mode. onCreate loads saved settings into
 * GlobalVariables and waits for the preview layout to be measured before it builds the
 * CameraWrapper, so camWrapper stays null until then. Battery broadcasts arrive on a background
 * HandlerThread and are passed to the UI thread. At the temperature limit the broadcast path stops
 * recording. The GlobalVariables recording flags are shared with the capture button, the lifecycle
 * methods and CameraWrapper.
 */
package com.brilatra.doorviewer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.brilatra.doorviewer.core.CameraWrapper;
import com.brilatra.doorviewer.core.SaveCamFiles;
import com.brilatra.doorviewer.utils.GlobalVariables;
import com.brilatra.doorviewer.utils.Utility;

import java.io.IOException;

public class Home extends Activity {

	/**
	 * Opened in getDefaultSettings under the app's package name, the same store MainActivity reads
	 * for license and install date.
	 */
	private SharedPreferences sharedpreferences;
	private TextView tvBatteryRemaining, tvBatteryTemperature;
	private WindowManager.LayoutParams lp;
	/**
	 * Written on the battery thread by mBatInfoReceiver and read by the UI runnable it posts.
	 */
	private int batteryPct, temperature, tempTextColor;

	private CameraWrapper camWrapper;

	private FrameLayout previewLayout;
	private Button captureButton;
	private View viewRecState;
	private ZoomControls zoomControls;

	/**
	 * Bound to the looper of the "BatInfoReceiverThread" started in onCreate; onDestroy quits that
	 * looper.
	 */
	private Handler handlerBatInfoReceiver;
	private Handler handlerBrightness = new Handler();

	/**
	 * Pairs registerReceiver with unregisterReceiver across onCreate, onRestart and onStop, so an
	 * unregistered receiver is never unregistered again.
	 */
	private boolean isRegistered = false;

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The preview layout shares this listener, but only the capture button's id matches a
			// case, so taps on the preview do nothing here.
			switch (v.getId()) {

			case R.id.btn_start_capture:
				try {
					if (GlobalVariables.isUserRecording()) {
						// stop recording
						camWrapper.stopRecording();
						GlobalVariables.setUserRecording(false);
						viewRecState.setBackgroundColor(Color
								.parseColor("#cbc5c5"));
						setCaptureButtonText("Record");
					} else {
						// Recording starts only when there is enough free space and the battery is
						// under the configured maximum temperature.
						if (SaveCamFiles.isEnoughSpace()) {
							int temperature = batteryTemperature(Home.this);
							if (temperature < GlobalVariables.BATTERY_MAX_TEMPERATURE) {
								// The media recorder and camera held by the preview are released
								// before prepareVideoRecorder runs; startRecording is called only
								// if that preparation returned true.
								camWrapper.releaseMediaRecorder();
								camWrapper.releaseCamera();
								boolean isPrepVideoSuccess = camWrapper
										.prepareVideoRecorder();
								if (isPrepVideoSuccess) {
									camWrapper.startRecording();
									GlobalVariables.setUserRecording(true);
									viewRecState.setBackgroundColor(Color
											.parseColor("#cd2712"));
									setCaptureButtonText("Stop");

									Toast.makeText(
											Home.this,
											"Zoom Level: "
													+ GlobalVariables.zoomValue,
											Toast.LENGTH_SHORT).show();
								} else {
									Utility.showMessageBox(
											Home.this,
											"Prepare Failed",
											"Camera is not available - in use by other application or back camera does not exist. Please close all other camera apps running in background & then restart DoorViewer.");
								}
							} else {
								Utility.showMessageBox(
										Home.this,
										"Device Temperature Alert",
										"Camera/Recording will be stopped, device has reached critical temperature: "
												+ temperature + " C.");
								// The flags and button are reset only if the wrapper reports
								// recording, so a refusal while idle just shows the alert.
								if (GlobalVariables.isRecording()) {
									GlobalVariables.setUserRecording(false);
									GlobalVariables.setRecording(false);
									viewRecState.setBackgroundColor(Color
											.parseColor("#cbc5c5"));
									setCaptureButtonText("Record");
								}
							}
						} else {
							// Turns bytes into whole megabytes; for example 52,428,800 bytes gives
							// 50.
							long availSpace = (SaveCamFiles
									.getAvailableStorageSize() / (1024 * 1024));
							Utility.showMessageBox(
									Home.this,
									"Error - Insufficient space",
									"Recording stopped. Only "
											+ availSpace
											+ " MB is available, require more than 100 MB free space.");
						}
					}
				} catch (IllegalStateException e) {
					// Every failure path releases the media recorder, so a half-prepared recorder
					// is not left holding the camera.
					Utility.showMessageBox(Home.this, "Error",
							"Camera Preview Failed.");
					camWrapper.releaseMediaRecorder();
					e.printStackTrace();
				} catch (IOException e) {
					Utility.showMessageBox(Home.this, "Error",
							"IOException - Camera Preview Failed.");
					camWrapper.releaseMediaRecorder();
					e.printStackTrace();
				} catch (Exception e) {
					Utility.showMessageBox(Home.this, "Error",
							"Exception - Camera Operation Failed.");
					camWrapper.releaseMediaRecorder();
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		getDefaultSettings();
		// Keeps the display on while this screen is shown, so the preview does not time out.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		lp = getWindow().getAttributes();
		// Saves the system brightness (0 to 255, or -1 if unreadable) for resetBrightness to
		// restore after a touch.
		GlobalVariables.defaultSystemBrightness = android.provider.Settings.System
				.getInt(getContentResolver(),
						android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);

		if (GlobalVariables.powerSavingMode) {
			resetBrightness();
		}

		previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
		captureButton = (Button) findViewById(R.id.btn_start_capture);
		tvBatteryRemaining = (TextView) findViewById(R.id.tv_battery_remaining);
		tvBatteryTemperature = (TextView) findViewById(R.id.tv_battery_temperature);
		viewRecState = findViewById(R.id.view_rec_state);

		previewLayout.setOnClickListener(buttonOnClickListener);
		captureButton.setOnClickListener(buttonOnClickListener);

		// making sure the layout is measured before getting its width and
		// height.
		previewLayout.post(new Runnable() {

			@Override
			public void run() {
				int width = previewLayout.getWidth();
				int height = previewLayout.getHeight();

				camWrapper = new CameraWrapper(Home.this, captureButton,
						viewRecState);

				if (camWrapper.checkCameraHardware(Home.this)) {
					if (camWrapper.initializeCameraWrapper(width, height)) {
						// enableZoom must run before addView(zoomControls), because it creates
						// zoomControls.
						enableZoom();
						previewLayout.addView(camWrapper.getmPreview());
						previewLayout.addView(zoomControls);
					} else {
						Utility.showMessageBox(
								Home.this,
								"Error",
								"Camera is not available - in use by other application or back camera does not exist."
										+ " Please close all other camera apps running in background & then restart DoorViewer.");
					}
				} else {
					Utility.showMessageBox(Home.this, "Error",
							"Camera is not detected in the device.");
				}
			}
		});

		// Battery broadcasts are delivered on this thread instead of the main thread, which is why
		// onReceive hands UI work to runOnUiThread.
		HandlerThread handlerThreadBatInfoReceiver = new HandlerThread(
				"BatInfoReceiverThread");
		handlerThreadBatInfoReceiver.start();
		handlerBatInfoReceiver = new Handler(
				handlerThreadBatInfoReceiver.getLooper());
		this.registerReceiver(this.mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED), null, handlerBatInfoReceiver);
		isRegistered = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// In power-saving mode any touch restores full brightness and restarts the 20-second dim
		// timer.
		if (GlobalVariables.powerSavingMode) {
			resetBrightness();
		}

		return super.dispatchTouchEvent(ev);
	};

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Turns level and scale into a percentage; level 45 of scale 100 gives 45.
			batteryPct = level * 100 / scale;
			// EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 415 becomes 41.
			temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
					0) / 10;

			// With the default limit of 42, readings of 38 to 41 get the warning color and 42 or
			// more get the alert color.
			if (temperature >= GlobalVariables.BATTERY_MAX_TEMPERATURE) {
				tempTextColor = Color.parseColor("#cd2712");
			} else if (temperature >= 38
					&& temperature < GlobalVariables.BATTERY_MAX_TEMPERATURE) {
				tempTextColor = Color.parseColor("#ff8300");
			} else {
				tempTextColor = Color.parseColor("#ffffff");
			}

			Home.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tvBatteryRemaining.setText(String.valueOf(batteryPct) + "%");
					tvBatteryTemperature.setText(String.valueOf(temperature)
							+ " C");
					tvBatteryTemperature.setTextColor(tempTextColor);

					if (temperature >= GlobalVariables.BATTERY_MAX_TEMPERATURE) {
						Utility.showMessageBox(
								Home.this,
								"Device Temperature Alert",
								"Camera/Recording will be stopped, device has reached critical temperature: "
										+ temperature + " C.");
						if (GlobalVariables.isRecording()) {
							captureButton.setEnabled(true);
							setCaptureButtonText("Record");
							viewRecState.setBackgroundColor(Color
									.parseColor("#cbc5c5"));
							GlobalVariables.setUserRecording(false);
							GlobalVariables.setRecording(false);
						}
						// camWrapper is null until the posted setup runnable in onCreate has run,
						// so an early broadcast skips the shutdown.
						if (camWrapper != null) {
							camWrapper.completeRecShutDown();
						}
					}
				}
			});
		}
	};

	private void setCaptureButtonText(String btnName) {
		captureButton.setText(btnName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is given up whenever the activity leaves the foreground, so another app can
		// use it.
		if (camWrapper != null) {
			camWrapper.releaseMediaRecorder();
			camWrapper.releaseCamera();
		}

		// The recording flags are left set here; onResume reads them to tell the user that
		// recording was stopped, and then clears them.
		if (GlobalVariables.isRecording() || GlobalVariables.isUserRecording()) {
			if (camWrapper != null) {
				camWrapper.stopCoolDownHandler();
			}
			captureButton.setEnabled(true);
			setCaptureButtonText("Record");
			viewRecState.setBackgroundColor(Color.parseColor("#cbc5c5"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onPause has released the camera, so any recording that was active then has
		// ended.
		if (GlobalVariables.isRecording() || GlobalVariables.isUserRecording()) {
			Utility.showMessageBox(this, "Alert", "Recording was stopped.");
			GlobalVariables.setUserRecording(false);
			GlobalVariables.setRecording(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// The flag check makes a repeated onStop safe, since unregistering a receiver that is not
		// registered throws.
		if (isRegistered) {
			isRegistered = false;
			this.unregisterReceiver(this.mBatInfoReceiver);
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		// This registration passes no Handler, so later broadcasts arrive on the main thread
		// rather than the battery thread.
		if (!isRegistered) {
			this.registerReceiver(this.mBatInfoReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			isRegistered = true;
		}
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the battery HandlerThread so it does not keep running after the activity is gone.
		handlerBatInfoReceiver.getLooper().quit();
		if (camWrapper != null) {
			camWrapper.releaseMediaRecorder();
			camWrapper.releaseCamera();
		}
	}

	private void enableZoom() {
		// Both buttons pass a direction to camWrapper.zoomCamera; true zooms in and false zooms
		// out.
		zoomControls = new ZoomControls(this);
		zoomControls.setIsZoomInEnabled(true);
		zoomControls.setIsZoomOutEnabled(true);

		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				camWrapper.zoomCamera(true);
			}
		});

		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				camWrapper.zoomCamera(false);
			}
		});
	}

	public static int batteryTemperature(Context context) {
		// Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
		// registering anything, so this is a one-off read in whole degrees Celsius.
		Intent intent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		return intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intentSettings = new Intent(getApplicationContext(),
					Settings.class);
			startActivity(intentSettings);
			break;
		case R.id.action_history:
			Intent intentHistory = new Intent(getApplicationContext(),
					History.class);
			startActivity(intentHistory);
			break;

		case R.id.action_buy:
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			// NEW_TASK together with CLEAR_TASK removes the current task's activities, leaving
			// MainActivity as the only screen.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			break;
			
		case R.id.action_terms:
			Intent intentTerms = new Intent(getApplicationContext(),
					Terms.class);
			startActivity(intentTerms);
			break;
		}
		return true;
	}

	public void getDefaultSettings() {
		sharedpreferences = getSharedPreferences("com.brilatra.doorviewer",
				Context.MODE_PRIVATE);

		// Defaults apply when a key has never been saved: 30 minutes (1,800,000 ms) per video
		// split, a 5-minute (300,000 ms) cool-down, 42 degrees, zoom 0 and power saving off.
		GlobalVariables.VIDEO_SPLIT_DURATION = sharedpreferences.getInt(
				"VIDEO_SPLIT_DURATION", (30 * 60 * 1000));

		GlobalVariables.COOL_DOWN_DURATION = sharedpreferences.getInt(
				"COOL_DOWN_DURATION", (5 * 60 * 1000));

		GlobalVariables.BATTERY_MAX_TEMPERATURE = sharedpreferences.getInt(
				"BATTERY_MAX_TEMPERATURE", (42));

		GlobalVariables.zoomValue = sharedpreferences.getInt("ZOOM", 0);

		GlobalVariables.powerSavingMode = sharedpreferences.getBoolean(
				"POWER_SAVING_MODE", false);

		GlobalVariables.cameraID = Utility.getCameraID();
		// A camera ID of -1 means Utility.getCameraID found no camera; the alert is shown but
		// setup continues.
		if (GlobalVariables.cameraID == -1) {
			Utility.showMessageBox(Home.this, "No Camera Not Found",
					"Please use a mobile device which has camera.");
		}

		GlobalVariables.outputDir = SaveCamFiles.getOutputDirectory(Home.this);
	}

	public void resetBrightness() {
		// Restores the saved system level as a 0 to 1 fraction, for example 128 / 255 gives about
		// 0.5; an unreadable -1 gives a negative value, which leaves brightness to the system.
		lp.screenBrightness = GlobalVariables.defaultSystemBrightness / 255f;
		getWindow().setAttributes(lp);
		// Drops any pending dim task first, so only the newest 20-second timer can dim the screen.
		handlerBrightness.removeCallbacksAndMessages(null);
		handlerBrightness.postDelayed(new Runnable() {
			float brightness = 0.1f;

			@Override
			public void run() {
				lp.screenBrightness = this.brightness;
				getWindow().setAttributes(lp);
			}
		}, 20000); // 20seconds
	}
}
