/*
 * Shows a preference screen inflated from the fieldtest XML resource, with no other logic.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class FieldTest extends PreferenceActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.fieldtest);
		
	}

}
