/*
 * Preference screen loaded from R.xml.combileagain; on every resume, it resets the battery test
 * status file and force-stops the com.velrolia.runintest package through Config.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class CombileAgain extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CombileAgain","--89---");
		addPreferencesFromResource(R.xml.combileagain);
	}
	@Override
	 public void onResume() {
		super.onResume();
		Log.d("Combile","--89---onResume");
		Config.killRuninProcesses(CombileAgain.this);
	}
}
