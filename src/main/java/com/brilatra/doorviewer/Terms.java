/*
 * Shows the terms layout; it holds no state and sets no handlers.
 */
package com.brilatra.doorviewer;

import android.app.Activity;
import android.os.Bundle;

public class Terms extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
	}
}
