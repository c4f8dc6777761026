/*
 * File helpers for recordings: the movies folder, the free space under GlobalVariables.outputDir
 * (which must be set before the space checks), and the file name of each new part.
 */
package com.brilatra.doorviewer.core;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.brilatra.doorviewer.utils.GlobalVariables;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveCamFiles {

	public static File getOutputDirectory(Context context) {
		// made by the system when missing
		return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
	}

	public static long getAvailableStorageSize() {
		StatFs stat = new StatFs(GlobalVariables.outputDir.getPath());
		// Casting before multiplying keeps the product of large block counts from overflowing int.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	public static boolean isEnoughSpace() {
		// 100 MiB is 104857600 bytes. For example, 10000 free blocks of 4096 bytes, or 40960000
		// bytes, fall short.
		return getAvailableStorageSize() > 100 * 1024 * 1024;
	}

	// the file of the next part, named by its start time
	public static File getOutputMediaFile() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		return new File(GlobalVariables.outputDir, "VID_" + timeStamp + ".mp4");
	}
}
