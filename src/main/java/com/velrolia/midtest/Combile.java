/*
 * Preference screen built from R.xml.combile; each time it resumes, it calls
 * Config.killRuninProcesses to reset the battery test status file and force-stop the
 * com.velrolia.runintest package.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Combile extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Combile","--87---");
		addPreferencesFromResource(R.xml.combile);
	}
	@Override
	 public void onResume() {
		super.onResume();
		Log.d("Combile","--87---onResume");
		Config.killRuninProcesses(Combile.this);
	}
}
