/*
 * Preference screen loaded from R.xml.combileinternal; unlike the two sibling screens, it does
 * nothing extra on resume.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class CombileInternal extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Combile","--86---");
		addPreferencesFromResource(R.xml.combileinternal);
	}
}
