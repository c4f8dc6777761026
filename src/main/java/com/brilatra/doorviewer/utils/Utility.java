/*
 * Small shared helpers: an OK-only message dialog, the back camera lookup and a count of days.
 */
package com.brilatra.doorviewer.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;

import java.util.Date;

public class Utility {

	public static void showMessageBox(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/**
	 * Returns the index of the first back-facing camera, or -1 when there is none.
	 */
	public static int getCameraID() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return -1;
	}

	// whole days from the first date to the second
	public static long dateDifference(Date from, Date to) {
		// The division truncates: 36 hours gives 1, and a from later than to gives a negative
		// count.
		return (to.getTime() - from.getTime()) / (24 * 60 * 60 * 1000);
	}
}
