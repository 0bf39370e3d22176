/*
 * Shows a preference screen built from the tpupgrade_lct XML resource, logging a fixed tag string
 * when created.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class TpUpgrade extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("tpupgrade","*#878747233#");
        addPreferencesFromResource(R.xml.tpupgrade_lct);
    }
}
