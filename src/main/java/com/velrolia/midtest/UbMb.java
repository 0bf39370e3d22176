/*
 * Shows a preference screen built from the and75ubamb XML resource and adds no logic of its own.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class UbMb extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.and75ubamb);
	}
}
