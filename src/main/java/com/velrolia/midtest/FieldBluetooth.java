/*
 * Shows a preference screen built entirely from the bluetoothtest XML resource.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class FieldBluetooth extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.bluetoothtest);
    }

}
