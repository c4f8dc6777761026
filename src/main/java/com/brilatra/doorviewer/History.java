/*
 * Lists the recordings in the app's external movies folder, newest first, and hands a tapped one
 * to any activity that views video/mp4 through an ACTION_VIEW intent. The folder is read once in
 * onCreate, so files added later appear only when the screen is opened again.
 */
package com.brilatra.doorviewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brilatra.doorviewer.core.SaveCamFiles;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class History extends Activity {

	/**
	 * Kept in the sorted order so that a list position indexes both the displayed names and these
	 * files.
	 */
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);

		ListView lvHistory = (ListView) findViewById(R.id.lv_history);
		lvHistory.setEmptyView(findViewById(R.id.tv_history_empty));

		// newest first
		files = SaveCamFiles.getOutputDirectory(this).listFiles();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// b before a gives descending modification times: a file changed at 1100000000000
				// ms sorts above one changed at 1000000000000 ms.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}
		lvHistory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));

		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(files[position]), "video/mp4");
				startActivity(intent);
			}
		});
	}
}
