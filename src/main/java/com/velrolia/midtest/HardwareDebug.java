/*
 * Shows a settings screen whose preferences are inflated from the hardwaredebug XML resource when
 * the activity is created.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class HardwareDebug  extends PreferenceActivity{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.hardwaredebug);
    }
}
