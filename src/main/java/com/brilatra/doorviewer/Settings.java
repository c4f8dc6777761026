/*
 * Edits the recording settings. The fields show the values held in GlobalVariables, with durations
 * turned from milliseconds into whole minutes. Save parses every field, writes the values to the
 * app's shared preference file and to GlobalVariables, then closes the screen.
 */
package com.brilatra.doorviewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brilatra.doorviewer.utils.GlobalVariables;
import com.brilatra.doorviewer.utils.Utility;

public class Settings extends Activity {

	private EditText etVideoSplitDuration, etCoolDownDuration, etBatteryMaxTemperature;
	private CheckBox cbPowerSavingMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		etVideoSplitDuration = (EditText) findViewById(R.id.et_video_split_duration);
		etCoolDownDuration = (EditText) findViewById(R.id.et_cool_down_duration);
		etBatteryMaxTemperature = (EditText) findViewById(R.id.et_battery_max_temperature);
		cbPowerSavingMode = (CheckBox) findViewById(R.id.cb_power_saving_mode);
		Button btnSave = (Button) findViewById(R.id.btn_settings_save);

		// Home has loaded the preferences, with its defaults, into GlobalVariables
		etVideoSplitDuration.setText(String.valueOf(GlobalVariables.VIDEO_SPLIT_DURATION / 60000));
		// Integer division drops any part of a minute: 1800000 ms shows as 30, and 90000 ms as 1.
		etCoolDownDuration.setText(String.valueOf(GlobalVariables.COOL_DOWN_DURATION / 60000));
		etBatteryMaxTemperature.setText(String.valueOf(GlobalVariables.BATTERY_MAX_TEMPERATURE));
		cbPowerSavingMode.setChecked(GlobalVariables.powerSavingMode);

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
			}
		});
	}

	/**
	 * All three fields are parsed before anything is written, so one empty or non-numeric field
	 * shows a dialog and leaves the preferences and GlobalVariables as they were. Minutes become
	 * milliseconds here, so 10 is stored as 600000. The temperature is stored as entered.
	 */
	public void saveSettings() {
		int videoSplitDuration, coolDownDuration, batteryMaxTemperature;
		try {
			videoSplitDuration = Integer.parseInt(etVideoSplitDuration.getText().toString().trim()) * 60000;
			coolDownDuration = Integer.parseInt(etCoolDownDuration.getText().toString().trim()) * 60000;
			batteryMaxTemperature = Integer.parseInt(etBatteryMaxTemperature.getText().toString().trim());
		} catch (NumberFormatException e) {
			Utility.showMessageBox(Settings.this, "Invalid value", "Please enter a whole number in each field.");
			return;
		}

		SharedPreferences.Editor prefEditor = getSharedPreferences("com.brilatra.doorviewer", Context.MODE_PRIVATE).edit();
		prefEditor.putInt("VIDEO_SPLIT_DURATION", videoSplitDuration);
		prefEditor.putInt("COOL_DOWN_DURATION", coolDownDuration);
		prefEditor.putInt("BATTERY_MAX_TEMPERATURE", batteryMaxTemperature);
		prefEditor.putBoolean("POWER_SAVING_MODE", cbPowerSavingMode.isChecked());
		// commit writes synchronously, so the values are on disk before the screen closes.
		prefEditor.commit();

		// Updating the statics too lets the running CameraWrapper use the new durations the next
		// time it schedules a part end or a cool-down end.
		GlobalVariables.VIDEO_SPLIT_DURATION = videoSplitDuration;
		GlobalVariables.COOL_DOWN_DURATION = coolDownDuration;
		GlobalVariables.BATTERY_MAX_TEMPERATURE = batteryMaxTemperature;
		GlobalVariables.powerSavingMode = cbPowerSavingMode.isChecked();
		finish();
	}
}
