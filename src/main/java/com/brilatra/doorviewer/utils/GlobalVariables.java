/*
 * Process-wide settings and recording flags shared by the activities and CameraWrapper; the
 * durations are in milliseconds.
 */
package com.brilatra.doorviewer.utils;

import java.io.File;

public class GlobalVariables {

	public static int VIDEO_SPLIT_DURATION, COOL_DOWN_DURATION, BATTERY_MAX_TEMPERATURE;
	public static int zoomValue, cameraID, defaultSystemBrightness;
	public static boolean powerSavingMode;
	public static File outputDir;

	/**
	 * recording is true while a part runs. userRecording stays true across rests until the user or
	 * a failed prepare clears it.
	 */
	private static boolean recording = false, userRecording = false;

	public static boolean isRecording() {
		return recording;
	}

	public static void setRecording(boolean isRecording) {
		recording = isRecording;
	}

	public static boolean isUserRecording() {
		return userRecording;
	}

	public static void setUserRecording(boolean isUserRecording) {
		userRecording = isUserRecording;
	}
}
