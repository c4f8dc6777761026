/*
 * Records video in parts with the legacy camera and MediaRecorder. initializeCameraWrapper opens
 * the camera, picks a preview size and builds the SurfaceView; prepareVideoRecorder then
 * startRecording begin a part in a new file. A main-looper handler then alternates two runnables.
 * partEnd stops the part after VIDEO_SPLIT_DURATION, and coolDownEnd starts the next part after
 * COOL_DOWN_DURATION while GlobalVariables still says the user is recording. completeRecShutDown
 * cancels both runnables before stopping, which ends the cycle.
 */
package com.brilatra.doorviewer.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.brilatra.doorviewer.utils.GlobalVariables;

import java.io.IOException;

public class CameraWrapper {

	private Context context;
	private Button captureButton;
	private View viewRecState;
	private Camera mCamera;
	private MediaRecorder mMediaRecorder;
	private SurfaceView mPreview;
	/**
	 * Main looper, so both runnables run on the UI thread that owns the button and the indicator
	 * view.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	// the end of a part: the camera rests for COOL_DOWN_DURATION
	private Runnable partEnd = new Runnable() {
		@Override
		public void run() {
			stopPart();
			viewRecState.setBackgroundColor(Color.parseColor("#cbc5c5"));
			// The button stays disabled for the whole rest; coolDownEnd enables it again.
			captureButton.setEnabled(false);
			handler.postDelayed(coolDownEnd, GlobalVariables.COOL_DOWN_DURATION);
		}
	};

	// the end of the rest: the next part, while the user records
	private Runnable coolDownEnd = new Runnable() {
		@Override
		public void run() {
			captureButton.setEnabled(true);
			// With the user-recording flag cleared, only the button is re-enabled. The camera is
			// released first because prepareVideoRecorder opens it again.
			if (GlobalVariables.isUserRecording()) {
				releaseCamera();
				try {
					if (prepareVideoRecorder()) {
						startRecording();
						viewRecState.setBackgroundColor(Color.parseColor("#cd2712"));
						return;
					}
				} catch (IOException e) {
					releaseMediaRecorder();
				}
				// Reached when preparing returns false or throws: recording ends and the button
				// shows Record again.
				GlobalVariables.setUserRecording(false);
				captureButton.setText("Record");
			}
		}
	};

	public CameraWrapper(Context context, Button captureButton, View viewRecState) {
		this.context = context;
		this.captureButton = captureButton;
		this.viewRecState = viewRecState;
	}

	public boolean checkCameraHardware(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public boolean initializeCameraWrapper(int width, int height) {
		if (!openCamera()) {
			return false;
		}
		// the largest preview size that fits the frame, the first one if none does
		Camera.Parameters params = mCamera.getParameters();
		Camera.Size best = params.getSupportedPreviewSizes().get(0);
		// Example for a 1080x1920 frame, which bounds sizes to 1920 by 1080, with sizes 640x480,
		// 1920x1080 and 2560x1440. 1920x1080 fits and its area of 2073600 beats 307200. 2560x1440
		// is too wide, so 1920x1080 is chosen.
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			if (size.width <= Math.max(width, height) && size.height <= Math.min(width, height)
					&& size.width * size.height > best.width * best.height) {
				best = size;
			}
		}
		params.setPreviewSize(best.width, best.height);
		mCamera.setParameters(params);

		mPreview = new SurfaceView(context);
		mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// the camera is released on pause: open it again on return
				if (mCamera == null && !openCamera()) {
					return;
				}
				try {
					mCamera.setPreviewDisplay(holder);
					mCamera.startPreview();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		return true;
	}

	public SurfaceView getmPreview() {
		return mPreview;
	}

	private boolean openCamera() {
		try {
			mCamera = Camera.open(GlobalVariables.cameraID);
		} catch (RuntimeException e) {
			return false;
		}
		Camera.Parameters params = mCamera.getParameters();
		if (params.isZoomSupported()) {
			// A stored zoom above this camera's maximum is clamped: a saved 5 with a maximum of 1
			// becomes 1.
			params.setZoom(Math.min(GlobalVariables.zoomValue, params.getMaxZoom()));
			mCamera.setParameters(params);
		}
		return true;
	}

	public void zoomCamera(boolean zoomIn) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		// One step per call. A step outside 0 to the maximum, or a camera without zoom, changes
		// nothing. An accepted value is saved under ZOOM, where openCamera picks it up on later
		// starts.
		int zoom = params.getZoom() + (zoomIn ? 1 : -1);
		if (!params.isZoomSupported() || zoom < 0 || zoom > params.getMaxZoom()) {
			return;
		}
		params.setZoom(zoom);
		mCamera.setParameters(params);
		GlobalVariables.zoomValue = zoom;
		context.getSharedPreferences("com.brilatra.doorviewer", Context.MODE_PRIVATE)
				.edit().putInt("ZOOM", zoom).commit();
	}

	public boolean prepareVideoRecorder() throws IOException {
		// False when there is no QUALITY_HIGH profile or the camera cannot be opened. This needs
		// the SurfaceView from initializeCameraWrapper.
		if (!CamcorderProfile.hasProfile(GlobalVariables.cameraID, CamcorderProfile.QUALITY_HIGH) || !openCamera()) {
			return false;
		}
		mCamera.setPreviewDisplay(mPreview.getHolder());
		mCamera.startPreview();
		// MediaRecorder can use the camera only once it is unlocked; releaseMediaRecorder locks it
		// again.
		mCamera.unlock();

		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(mCamera);
		// The sources come before setProfile, which applies the profile's format, codecs and size.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setProfile(CamcorderProfile.get(GlobalVariables.cameraID, CamcorderProfile.QUALITY_HIGH));
		mMediaRecorder.setOutputFile(SaveCamFiles.getOutputMediaFile().getPath());
		mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException | IOException e) {
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	public void startRecording() {
		// Needs a successful prepareVideoRecorder first; scheduling partEnd here starts the cycle
		// of parts and rests.
		mMediaRecorder.start();
		GlobalVariables.setRecording(true);
		handler.postDelayed(partEnd, GlobalVariables.VIDEO_SPLIT_DURATION);
	}

	// stops the running part, the file stays
	private void stopPart() {
		// Once the recorder has been released, only the flag is cleared.
		if (mMediaRecorder != null) {
			mMediaRecorder.stop();
		}
		releaseMediaRecorder();
		GlobalVariables.setRecording(false);
	}

	public void stopRecording() {
		completeRecShutDown();
		// The button may still be disabled from a rest.
		captureButton.setEnabled(true);
	}

	public void stopCoolDownHandler() {
		handler.removeCallbacks(partEnd);
		handler.removeCallbacks(coolDownEnd);
	}

	public void completeRecShutDown() {
		// Cancelling first keeps any queued partEnd or coolDownEnd from running after the
		// shutdown.
		stopCoolDownHandler();
		stopPart();
	}

	public void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			if (mCamera != null) {
				mCamera.lock();
			}
		}
	}

	public void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			// A null camera is what surfaceCreated checks before opening the camera again.
			mCamera = null;
		}
	}
}
