/*
 * Robolectric tests that start the app's preference menus by class name through an Intent, the way
 * the system would, and check what each list entry targets. The open helper first checks that the
 * manifest resolves the menu, then builds and sets it up. The entries helper walks the list
 * adapter in order and checks that each target has a source file. It clicks each entry that can
 * really start and checks the started activity. Tests that patch the vendor Build fields by
 * reflection rely on the per-instance snapshot and the @After restore, so later tests see the
 * original values.
 */
package com.velrolia.midtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The menus no code starts, started by name as the system does: field test, custom, other, debug, TP upgrade, Bluetooth, UB/MB. */
@RunWith(RobolectricTestRunner.class)
public class FieldMenusTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this snapshot is taken before that test changes
     * anything.
     */
    private final String platform = Build.LCT_HARDWARE_PLATFORM;
    private final String buildType = Build.LCT_BUILD_TYPE;

    @After
    public void restoreBuild() {
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platform);
        ReflectionHelpers.setStaticField(Build.class, "LCT_BUILD_TYPE", buildType);
    }

    private PreferenceActivity open(String menu) throws Exception {
        Intent start = new Intent().setClassName(app, app.getPackageName() + "." + menu);
        // Resolving with the package manager checks the manifest entry, not just that the class
        // exists.
        assertNotNull(menu + " is declared", app.getPackageManager().resolveActivity(start, 0));
        // setup() drives the activity through creation and resume, so the preference list is
        // filled before it is read; asSubclass throws if the menu is not a PreferenceActivity.
        return (PreferenceActivity) Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(PreferenceActivity.class), start).setup().get();
    }

    /**
     * The class each entry targets, in order. Each names a class of the app's sources; an entry
     * whose class is in the build and declared opens it when clicked.
     */
    private List<String> entries(String menu) throws Exception {
        ListView list = open(menu).getListView();
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Intent target = ((Preference) list.getAdapter().getItem(i)).getIntent();
            String name = target.getComponent().getClassName();
            // The relative path resolves against the working directory, so these tests only pass
            // when run from the module root.
            assertTrue(name, new File("src/main/java/" + name.replace('.', '/') + ".java").exists());
            // An entry is clicked only when its class loads and its Intent resolves; other entries
            // are checked only for a source file.
            if (inBuild(name) && app.getPackageManager().resolveActivity(target, 0) != null) {
                shadowOf(list).performItemClick(i);
                // getNextStartedActivity removes the Intent from the queue, so each click is
                // matched to its own start; a click that starts nothing gives null here and fails.
                assertEquals(name, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
            // getShortClassName gives ".FieldLcd" for "com.velrolia.midtest.FieldLcd", and
            // substring(1) drops the dot; a target outside the app package would keep its full
            // name and lose its first letter instead.
            targets.add(target.getComponent().getShortClassName().substring(1));
        }
        return targets;
    }

    private static boolean inBuild(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    public void fieldTestMenu_andItsBluetoothMenu_openTheFieldScreens() throws Exception {
        // entries keeps adapter order, so reordering a menu breaks these lists even if the set of
        // entries is unchanged.
        assertEquals(Arrays.asList("FieldLcd", "FieldKeyboard", "FieldKeyboardLight", "FieldSpeaker", "FieldMotor", "FieldLED",
                "FieldSd", "FieldGps", "FieldBluetooth", "FieldRadioInfo", "FieldChargeBattery", "FieldATV"), entries("FieldTest"));
        assertEquals(Arrays.asList("FieldBTSearch", "FieldBTDetail", "FieldBTDut"), entries("FieldBluetooth"));
    }

    @Test
    public void customMenu_tpUpgradeMenu_andUbMbMenu_openTheirScreens() throws Exception {
        assertEquals(Arrays.asList("CustomVersion", "CustomVersionSn", "CustomExternalVersion", "CustomInternalVersion",
                "CustomSysteminfo", "TestReport", "HardwareTest", "CustomOther"), entries("Custom"));
        assertEquals(Arrays.asList("Tpversion_upgrade", "TpUpgradeOpen"), entries("TpUpgrade"));
        assertEquals(Arrays.asList("And75UB", "PCBATest"), entries("UbMb"));
    }

    @Test
    public void otherMenu_keepsTheWifiPairOfTheBoard_andNeverTheFieldTest() throws Exception {
        // Each row holds the hardware platform, the build type, and the expected send and receive
        // class names for the first two entries.
        String[][] boards = {
            {"aw551_pcb", "", "AW551CustomWifiSend", "AW551CustomWifiRecv"},
            {"msm_aw70_pcb_v2", "", "AW70CustomWifiSend", "AW70CustomWifiRecv"},
            {"ae550_pcb", "", "AE760CustomWifiSend", "AE760CustomWifiRecv"},
            {"aw550_pcb", "user_CTA", "AW550CustomWifiSend", "AW550CustomWifiRecv"},
            {"aw550_pcb", "user", "CustomWifiSend", "CustomWifiRecv"},
        };
        for (String[] board : boards) {
            ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", board[0]);
            ReflectionHelpers.setStaticField(Build.class, "LCT_BUILD_TYPE", board[1]);
            // The menu is opened only after both fields are set, so it is built from this row's
            // values.
            PreferenceActivity menu = open("CustomOther");
            ListView list = menu.getListView();
            // A count of 3 allows only the Wi-Fi pair and one more entry, so any field-test entry
            // would fail here.
            assertEquals(board[0] + board[1], 3, list.getAdapter().getCount());
            for (int i = 0; i < 2; i++) {
                assertEquals(board[0] + board[1], "com.velrolia.midtest." + board[2 + i],
                        ((Preference) list.getAdapter().getItem(i)).getIntent().getComponent().getClassName());
            }
        }
    }

    @Test
    public void otherMenu_loggingCheckbox_showsTheLoggerOff_andStartsNothing_withoutDiagMdlog() throws Exception {
        PreferenceActivity menu = open("CustomOther");
        CheckBoxPreference logging = (CheckBoxPreference) menu.findPreference("enable_qxdm_logging");
        assertFalse(logging.isChecked());
        ListView list = menu.getListView();
        // Index 2 is the logging checkbox; the click toggles it, as the next assertion shows.
        shadowOf(list).performItemClick(2);
        assertTrue(logging.isChecked());
        // The field is read by reflection; null shows no reader thread was started although the
        // box is now checked.
        assertEquals(null, ReflectionHelpers.getField(menu, "stdoutThread"));
    }

    @Test
    public void debugMenu_lcdShowsThePanel_withoutLcmInfoNode_andMtpAsksAsASystemDialog() throws Exception {
        PreferenceActivity menu = open("DebugActivity");
        ListView list = menu.getListView();
        assertEquals(5, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);
        AlertDialog lcd = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("LCD", shadowOf(lcd).getTitle().toString());
        // The message is "unknown" when no panel information can be read.
        assertEquals("unknown", shadowOf(lcd).getMessage().toString());
        shadowOf(list).performItemClick(3);
        AlertDialog mtp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.mtp_message), shadowOf(mtp).getMessage().toString());
        // The window type makes the dialog a system alert window, not one tied to the activity.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, mtp.getWindow().getAttributes().type);
        // The dialog is answered before the list is clicked again at index 0.
        mtp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CheckBoxPreference ss = (CheckBoxPreference) menu.findPreference("debug_ss");
        shadowOf(list).performItemClick(0);
        assertTrue(ss.isChecked());
    }
}
