/*
 * Robolectric tests of the History list and the Terms screen.
 */
package com.brilatra.doorviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void historyListsRecordingsNewestFirstAndOpensTheTappedOne() throws Exception {
		History history = Robolectric.buildActivity(History.class).setup().get();
		// With no recordings, the list shows its empty view.
		assertEquals(View.VISIBLE, history.findViewById(R.id.tv_history_empty).getVisibility());

		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		File older = new File(dir, "VID_older.mp4"), newer = new File(dir, "VID_newer.mp4");
		older.createNewFile();
		newer.createNewFile();
		// History sorts by these modification times, so the later file, at 1100000000000 ms, must
		// come first.
		older.setLastModified(1000000000000L);
		newer.setLastModified(1100000000000L);
		// A new History is built because the folder is read only in onCreate.
		history = Robolectric.buildActivity(History.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.lv_history);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("VID_newer.mp4", list.getAdapter().getItem(0));
		assertEquals(View.GONE, history.findViewById(R.id.tv_history_empty).getVisibility());

		// Position 1 holds the older file, so the started intent must carry its path and the
		// video/mp4 type.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(older.getPath(), intent.getData().getPath());
		assertEquals("video/mp4", intent.getType());
	}

	@Test
	public void termsShowTheTermsOfUse() {
		Terms terms = Robolectric.buildActivity(Terms.class).setup().get();
		// The displayed terms must equal the terms_text string resource.
		assertEquals(terms.getString(R.string.terms_text), ((TextView) terms.findViewById(R.id.tv_terms)).getText().toString());
	}
}
