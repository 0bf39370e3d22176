/*
 * Checks the secret-code wiring by doing the system's part of a dialled code. dial() builds the
 * SECRET_CODE broadcast with an android_secret_code URI, asks the package manager for the
 * receivers the manifest registers for it, creates each by reflection and calls onReceive
 * directly, then returns the activity they started. The test walks a table of codes and expected
 * screens, and also checks the extra passed for 2008, a screen outside this package for 5374, and
 * that an unknown code starts nothing.
 */
package com.velrolia.midtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each secret code reaches its receiver through the manifest and opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SecretCodeTest {

    /** Does the system's part: the receivers the manifest registers for the code get the intent. */
    static Intent dial(String code) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, new Intent(intent));
        }
        // Only the first queued start is returned; null when no receiver started an activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachCodeOpensItsScreen() throws Exception {
        String[][] screens = {
            {"89", "PCBATest"}, {"87", "Combile"}, {"86", "CombileInternal"}, {"88", "CombileAgain"},
            {"36688887", "CombileAgain"}, {"79837", "HardwareDebug"}, {"09", "Gps"}, {"65289", "ATV"},
            {"878747233", "Tpversion_upgrade"}, {"2008", "LenovoCustomVersion"}, {"0000", "LenovoCustomVersion"},
            {"2222", "LenovoCustomVersion"}, {"1111", "Midtest"}, {"9999", "BurnTest"}, {"7000", "MicRecLoopBack"},
            {"7777", "LenovoCustomVersion"}, {"6666", "FieldGps"}, {"1234", "PrefmodeSelect"},
            {"2011", "CustomExternalVersion"}, {"5993", "LenovoCustomVersion"}, {"06", "LenovoCustomVersion"},
        };
        for (String[] screen : screens) {
            Intent started = dial(screen[0]);
            assertEquals(screen[0], "com.velrolia.midtest." + screen[1], started.getComponent().getClassName());
            // Receivers start activities from a non-activity context, which Android allows only
            // with FLAG_ACTIVITY_NEW_TASK.
            assertEquals(screen[0], Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        assertEquals("2008", dial("2008").getStringExtra("secretcode"));
        // 5374 opens a screen of another app, named by its full class.
        assertEquals("com.android.xolo.sales.TrackerPreferenceActivity", dial("5374").getComponent().getClassName());
        assertNull("an unknown code opens nothing", dial("12345"));
    }
}
