/*
 * Lets the user choose the normal or the test OTA servicer, stored as "0" or "1" in the persistent
 * system property persist.sys.ota.servicer. onCreate reads the property to preselect a radio
 * button, and only then attaches the change listener. From that point each selection writes the
 * property at once. The exit button just finishes the activity.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class otasettings extends Activity {
    private static final String LOG_TAG = "otasettings";

    private static final int OTA_SERVICE_NORMAL = 0;
    private static final int OTA_SERVICE_TEST = 1;

    private RadioGroup mPref;
    private RadioButton mNormal;
    private RadioButton mTest;

 /**
  * Closes the screen. The selection has already been saved when it was made.
  */
 View.OnClickListener listener = new View.OnClickListener() {

           public void onClick(View v) {
               otasettings.this.finish();
           }

          };

    private RadioGroup.OnCheckedChangeListener mChangePreferSelect =
        new RadioGroup.OnCheckedChangeListener() {

        // Ids other than the two buttons leave the property unchanged.
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == mNormal.getId()) {
                setOtaServicer(OTA_SERVICE_NORMAL);
            } else if (checkedId == mTest.getId()) {
                setOtaServicer(OTA_SERVICE_TEST);
            }
        }
    };

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.ota_settings);
        Log.d(LOG_TAG, "otasettings onCreate");

        Button exit_button = (Button) findViewById(R.id.exit_button);
        exit_button.setOnClickListener(listener);

        mPref = (RadioGroup) findViewById(R.id.prefersel);
        mNormal = (RadioButton) findViewById(R.id.normal);
        mTest = (RadioButton) findViewById(R.id.test);

        // Any value other than OTA_SERVICE_NORMAL selects the test button. getOtaServicer reads the
        // servicer last picked, normal when none was.
        int otaServicer = getOtaServicer();
        if (otaServicer == OTA_SERVICE_NORMAL) {
            mPref.check(R.id.normal);
        } else {
            mPref.check(R.id.test);
        }

        // Attached after the initial check so that preselecting the saved value does not call
        // setOtaServicer again.
        mPref.setOnCheckedChangeListener(mChangePreferSelect);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void setOtaServicer(int selector) {
        // Written as a decimal string: OTA_SERVICE_TEST becomes "1" and OTA_SERVICE_NORMAL becomes
        // "0", which getInt reads back.
        SystemProperties.set("persist.sys.ota.servicer", String.valueOf(selector));
    }

    private int getOtaServicer() {
     int otaServicer = SystemProperties.getInt("persist.sys.ota.servicer", OTA_SERVICE_NORMAL);
   return otaServicer;
    }
}
