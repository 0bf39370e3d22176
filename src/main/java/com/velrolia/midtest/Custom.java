/*
 * Preference screen that only loads its entries from R.xml.custom.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Custom extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.custom);
	}

}
