/*
 * Shows the about screen with a version line formatted from the application's recorded name and
 * code, and an Up arrow that closes the screen.
 */
package com.normera.mutepro;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and the version recorded by SmartMuteApplication.versionUpdate.
 */
public class SmartMuteAboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartmute_about);

		TextView version = (TextView) findViewById(R.id.textAboutVersion);
		// The format string takes the version name first and the code second.
		version.setText(String.format(getString(R.string.aboutVersionFormat),
				SmartMuteApplication.getVersionName(), SmartMuteApplication.getVersionCode()));

		ActionBar mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up just closes this screen rather than going to a parent activity.
		finish();
		return true;
	}
}
