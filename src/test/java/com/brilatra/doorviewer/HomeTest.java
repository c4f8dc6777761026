/*
 * Robolectric tests of the Home recording screen on a faked device with one back camera zooming up
 * to 1, a QUALITY_HIGH profile, free storage, a sticky battery broadcast and a fixed system
 * brightness. Tests tap the capture button and advance the main looper's clock to run the part and
 * rest timers. Results are read through state(), dialogs, toasts and CameraWrapper fields taken by
 * reflection. The menu tests also open Settings, History, Terms and the purchase screen.
 */
package com.brilatra.doorviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.brilatra.doorviewer.utils.GlobalVariables;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static final int GREY = Color.parseColor("#cbc5c5"), RED = Color.parseColor("#cd2712");
	private Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Home> controller;
	private Home home;

	@Before
	public void setUpDevice() {
		// The recording flags are statics that outlive a test in the same JVM, so each test clears
		// them first.
		GlobalVariables.setRecording(false); // a fresh process
		GlobalVariables.setUserRecording(false);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		// Setting these keys once here gives the tests a zoom range of 0 to 1.
		camera.getParameters().set("zoom-supported", "true");
		camera.getParameters().set("max-zoom", "1");
		camera.release();
		// Without this profile prepareVideoRecorder returns false; one test removes the profile to
		// get exactly that failure.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
				CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 1, 44100));
		// 50000 blocks of 4096 bytes are 204800000 bytes, above the 104857600 that isEnoughSpace
		// requires.
		freeBlocks(50000); // of 4096 bytes
		battery(300);
		android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 102);
		controller = Robolectric.buildActivity(Home.class).setup();
		home = controller.get();
	}

	private void freeBlocks(int blocks) {
		ShadowStatFs.registerStats(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), 100000, blocks, blocks);
	}

	private void battery(int tenthsOfDegree) {
		// The broadcast is sticky, so a receiver registered later still gets it; idling the
		// loopers delivers it to a receiver that is already registered.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80)
				.putExtra("scale", 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void record() {
		home.findViewById(R.id.btn_start_capture).performClick();
	}

	// recording flags, capture button, indicator
	private String state() {
		Button button = (Button) home.findViewById(R.id.btn_start_capture);
		int color = ((ColorDrawable) home.findViewById(R.id.view_rec_state).getBackground()).getColor();
		// During a rest, for example, this reads false true Stop disabled grey: no part is
		// running, but the user is still recording.
		return GlobalVariables.isRecording() + " " + GlobalVariables.isUserRecording() + " " + button.getText()
				+ (button.isEnabled() ? "" : " disabled") + (color == RED ? " red" : color == GREY ? " grey" : "");
	}

	private <T> T wrapper(String field) {
		// Reads Home's private camWrapper field, then the named field of that CameraWrapper.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(home, "camWrapper"), field);
	}

	private ShadowMediaRecorder recorder() {
		MediaRecorder recorder = wrapper("mMediaRecorder");
		return recorder == null ? null : shadowOf(recorder);
	}

	private ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private void idleFor(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	@Test
	public void previewAndZoomControlsAppearWithABackCamera() {
		ViewGroup preview = (ViewGroup) home.findViewById(R.id.camera_preview);
		assertTrue(preview.getChildAt(0) instanceof SurfaceView && preview.getChildAt(1) instanceof ZoomControls);
		// The chosen preview height is bounded by the smaller side of the frame, so it cannot
		// exceed the frame width.
		assertTrue(((Camera) wrapper("mCamera")).getParameters().getPreviewSize().height <= preview.getWidth());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		Robolectric.buildActivity(Home.class).setup();
		assertEquals("Camera is not detected in the device.", dialog().getMessage().toString());
	}

	@Test
	public void recordStartsAndASecondTapStops() {
		record();
		// The first tap sets both flags, turns the button to Stop and the indicator red, and
		// leaves the zoom at 0.
		assertEquals("true true Stop red", state());
		assertEquals("Zoom Level: 0", ShadowToast.getTextOfLatestToast());
		ShadowMediaRecorder recorder = recorder();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertTrue(recorder.getOutputPath().startsWith(GlobalVariables.outputDir.getPath()));

		record();
		assertEquals("false false Record grey", state());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
	}

	@Test
	public void recordIsRefusedWithoutSpaceWhenHotOrWhenPrepareFails() {
		// 10000 blocks are 40960000 bytes, which is 39 whole MiB and below the 100 MiB minimum.
		freeBlocks(10000);
		record();
		assertEquals("Error - Insufficient space", dialog().getTitle().toString());
		assertTrue(dialog().getMessage().toString().contains("Only 39 MB"));

		freeBlocks(50000);
		battery(420);
		// The latest dialog after the 42 C broadcast is kept, so that the next check proves record
		// showed a dialog of its own.
		AlertDialog receiverAlert = ShadowAlertDialog.getLatestAlertDialog();
		record();
		assertNotSame(receiverAlert, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Device Temperature Alert", dialog().getTitle().toString());

		battery(300);
		// With no profile left, prepareVideoRecorder returns false and the screen returns to idle.
		ShadowCamcorderProfile.reset();
		record();
		assertEquals("Prepare Failed", dialog().getTitle().toString());
		assertEquals("false false Record grey", state());
	}

	@Test
	public void partsCoolDownAndPauseStopTheNext() throws InterruptedException {
		record();
		String firstPart = recorder().getOutputPath();
		// 30 minutes is the default split duration shown by Settings, so the first part ends here
		// and the rest begins.
		idleFor(Duration.ofMinutes(30));
		assertEquals("false true Stop disabled grey", state());

		Thread.sleep(2); // parts are named by their start time, in ms
		// After the 5-minute rest a second part starts, in a file with a different name.
		idleFor(Duration.ofMinutes(5));
		assertEquals("true true Stop red", state());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
		assertNotEquals(firstPart, recorder().getOutputPath());

		// Pausing releases the camera and cancels the timers, so no recorder exists 40 minutes
		// later; resuming then reports that recording stopped.
		controller.pause();
		assertNull(wrapper("mCamera"));
		idleFor(Duration.ofMinutes(40));
		assertNull(recorder());
		controller.resume();
		assertEquals("Recording was stopped.", dialog().getMessage().toString());
		assertEquals("false false Record grey", state());
	}

	@Test
	public void zoomStepsStayWithinBoundsAndComeBackOnTheNextStart() {
		ZoomControls zoom = (ZoomControls) ((ViewGroup) home.findViewById(R.id.camera_preview)).getChildAt(1);
		// Zooming out at 0, and the second zoom in at the maximum of 1, are both ignored.
		zoom.getChildAt(0).performClick(); // out
		assertEquals(0, GlobalVariables.zoomValue);
		zoom.getChildAt(1).performClick(); // in
		zoom.getChildAt(1).performClick();
		Camera.Parameters parameters = ((Camera) wrapper("mCamera")).getParameters();
		assertEquals(1, parameters.getZoom());
		assertEquals(1, prefs().getInt("ZOOM", 0));

		// Resetting the zoom in these parameters to 0 means the 1 seen after a restart can only
		// come from the saved ZOOM value.
		parameters.setZoom(0);
		controller.pause().stop().destroy();
		home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(1, ((Camera) wrapper("mCamera")).getParameters().getZoom());
	}

	@Test
	public void batteryShowsPercentAndTemperatureAndAtMaximumStopsRecording() {
		TextView temperature = (TextView) home.findViewById(R.id.tv_battery_temperature);
		// Level 80 of scale 100 shows as 80%, and 300 tenths of a degree show as 30 C.
		assertEquals("80%", ((TextView) home.findViewById(R.id.tv_battery_remaining)).getText().toString());
		assertEquals("30 C", temperature.getText().toString());
		assertEquals(Color.WHITE, temperature.getCurrentTextColor());
		// At 39 C the text turns to the warning colour.
		battery(390);
		assertEquals(Color.parseColor("#ff8300"), temperature.getCurrentTextColor());

		record();
		// At 42 C the running recording is stopped and the alert appears.
		battery(420);
		assertEquals(RED, temperature.getCurrentTextColor());
		assertEquals("Device Temperature Alert", dialog().getTitle().toString());
		assertEquals("false false Record grey", state());
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("com.brilatra.doorviewer", 0);
	}

	private Settings settingsFromMenu() {
		shadowOf(home).clickMenuItem(R.id.action_settings);
		return Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	@Test
	public void settingsSaveEnteredValuesAndRefuseAnEmptyField() {
		Settings settings = settingsFromMenu();
		EditText split = settings.findViewById(R.id.et_video_split_duration);
		// The default split duration of 1800000 ms shows as 30 minutes.
		assertEquals("30", split.getText().toString());
		split.setText("");
		settings.findViewById(R.id.btn_settings_save).performClick();
		assertEquals("Invalid value", dialog().getTitle().toString());
		assertFalse(prefs().contains("VIDEO_SPLIT_DURATION"));

		split.setText("10");
		settings.findViewById(R.id.btn_settings_save).performClick();
		// 10 minutes are stored as 600000 ms in both the preferences and GlobalVariables, and
		// Settings finishes.
		assertEquals(600000, prefs().getInt("VIDEO_SPLIT_DURATION", 0));
		assertEquals(600000, GlobalVariables.VIDEO_SPLIT_DURATION);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void powerSavingDimsTwentySecondsAfterTheLastTouch() {
		Settings settings = settingsFromMenu();
		settings.findViewById(R.id.cb_power_saving_mode).performClick();
		settings.findViewById(R.id.btn_settings_save).performClick();

		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		home.dispatchTouchEvent(touch);
		// The touch at 15 s restarts the count, so at 30 s, only 15 s after the last touch, the
		// brightness is still 0.4.
		idleFor(Duration.ofSeconds(15));
		home.dispatchTouchEvent(touch);
		idleFor(Duration.ofSeconds(15));
		assertEquals(0.4f, home.getWindow().getAttributes().screenBrightness, 0);
		// Five more seconds make 20 s since the last touch and dim the screen to 0.1; the next
		// touch restores 0.4.
		idleFor(Duration.ofSeconds(5));
		assertEquals(0.1f, home.getWindow().getAttributes().screenBrightness, 0);
		home.dispatchTouchEvent(touch);
		assertEquals(0.4f, home.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void menuStartsHistoryBuyAndTerms() { // Settings: settingsFromMenu
		// Each menu item must start its own screen; the buy item opens MainActivity.
		int[] items = { R.id.action_history, R.id.action_buy, R.id.action_terms };
		Class<?>[] screens = { History.class, MainActivity.class, Terms.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(home).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
