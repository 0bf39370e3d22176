/*
 * Drives the two manual runs under Robolectric and checks what each one does. Each test opens a
 * run through its menu entry or directly, then compares the button grid with the titles resolved
 * from the item list. It clicks buttons and feeds results back. It also checks the system state
 * the run changes when it starts and restores when it exits. The runs share their static running
 * flags and the static platform field on Build with these tests, so tearDown resets both after
 * every test. The helpers read the grid row by row so that button positions line up with list
 * order.
 */
package com.velrolia.midtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The manual runs: "Manual test" (HandTest, 87 menu) and "Manual test again" (HandTestAgain, 88 menu). */
@RunWith(RobolectricTestRunner.class)
public class HandTestRunTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured per instance before any test changes it, so tearDown can put the real platform back
     * after eachPlatformList overwrites the static field.
     */
    private final String platform = Build.LCT_HARDWARE_PLATFORM;

    @After
    public void tearDown() {
        // The runs set these static flags while open. manualTestAgain never clicks exit, so
        // without this reset its flag would still be set for the next test.
        HandTest.mIsRunning = false;
        HandTestAgain.mIsRunning = false;
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platform);
    }

    /** Clicks the menu entry with this title, as the worker does, and returns the intent it starts. */
    private Intent menuEntry(Class<? extends PreferenceActivity> menu, String title) {
        // setup() takes the menu through create, start and resume, so the list view has its
        // adapter before the loop reads items.
        PreferenceActivity activity = Robolectric.buildActivity(menu).setup().get();
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares the full title text; when no entry has that title, nothing is clicked.
            if (title.equals(((Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Only returns the started intent without launching it; the caller builds the run from it,
        // so any extras the menu put on it reach the run.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Flattens the grid row by row, left to right, so a button's index equals its item's index in
     * the list; every child of each row must be a Button or the cast fails.
     */
    private static List<Button> buttons(Activity activity) {
        List<Button> buttons = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.tablelayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                buttons.add((Button) row.getChildAt(c));
            }
        }
        return buttons;
    }

    private static List<String> labels(List<Button> buttons) {
        List<String> labels = new ArrayList<>();
        for (Button b : buttons) {
            labels.add(b.getText().toString());
        }
        return labels;
    }

    /** The list HandTest picks for a platform name (midtest for any other name). */
    private static int listOf(String platform) {
        // A name with no case here, such as "unknown" in eachPlatformList, falls through to the
        // midtest list.
        switch (platform) {
            case "msm7x27a_qrd_pcb": return R.xml.midmsm7x27a_qrd;
            case "ae760_pcb": return R.xml.midae760_lx;
            case "aw551_pcb": return R.xml.midhandaw551;
            case "ae550_pcb": return R.xml.midae550;
            case "ae770_pcb": return R.xml.midae770;
            case "aw550_pcb": return R.xml.midaw550;
            case "sp8810ga": return R.xml.sp8810ga;
            case "lcsh75_gb2": return R.xml.lcsh75_gb2;
            case "lcsh15_6626_gb2": return R.xml.lcsh15_6626_gb2;
            default: return R.xml.midtest;
        }
    }

    /** The button titles a list gives: each item name's string, or the name itself when it has none. */
    private List<String> titles(List<String[]> items) {
        List<String> titles = new ArrayList<>();
        for (String[] item : items) {
            // getIdentifier gives 0 when no string resource has that name, and the label is then
            // the raw item name: an item named X with no string X shows "X".
            int id = app.getResources().getIdentifier(item[0], "string", app.getPackageName());
            titles.add(id != 0 ? app.getString(id) : item[0]);
        }
        return titles;
    }

    /**
     * Reads the key-light field from the PowerManager; tests set it to true before returning a
     * result and expect false afterwards.
     */
    private static Object light(Activity activity) {
        return ReflectionHelpers.getField(activity.getSystemService(PowerManager.class), "mButtonLight");
    }

    @Test
    public void manualTest_fromMenu_runsEachItemAndExitRestores() throws Exception {
        // Brightness 80 is the value exit must restore; Wi-Fi starts off so that the run switching
        // it on can be seen.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

        Intent start = menuEntry(Combile.class, "Manual test");
        ActivityController<HandTest> run = Robolectric.buildActivity(HandTest.class, start).setup();
        HandTest hand = run.get();

        // Uses the platform captured at construction, which is what HandTest picks when no test
        // has overridden the field.
        List<String[]> items = MidtestRunTest.items(listOf(platform));
        List<Button> buttons = buttons(hand);
        assertEquals(titles(items), labels(buttons));
        // Rows are items/3 rounded up: 10 items give (10+2)/3 = 4 rows, the last of which holds
        // one button.
        assertEquals("three buttons a row", (items.size() + 2) / 3, ((TableLayout) hand.findViewById(R.id.tablelayout)).getChildCount());
        assertTrue(HandTest.mIsRunning);
        // Starting the run writes airplane mode 0 (the -1 default would mean the setting was never
        // written), and the last broadcast is an airplane change with state false.
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1));
        Intent airplane = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, airplane.getAction());
        assertFalse(airplane.getBooleanExtra("state", true));
        assertTrue("bluetooth item switches BT on", bt.isEnabled());
        assertEquals(WifiManager.WIFI_STATE_ENABLED, wifi.getWifiState());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        PowerManager pm = hand.getSystemService(PowerManager.class);
        // Start raises the backlight to 100; exit later brings back the 80 stored above.
        assertEquals(100, (int) ReflectionHelpers.getField(pm, "mBacklightBrightness"));

        ShadowActivity shadow = shadowOf(hand);
        for (int i = 0; i < items.size(); i++) {
            buttons.get(i).performClick();
            ShadowActivity.IntentForResult item = shadow.getNextStartedActivityForResult();
            // Each button starts its item's class for a result, with the button's index as the
            // request code.
            assertEquals("com.velrolia.midtest." + items.get(i)[1], item.intent.getComponent().getClassName());
            assertEquals(i, item.requestCode);
            // Turns the key light on before every result so the assertion below shows that the
            // result handling switched it off.
            ReflectionHelpers.setField(pm, "mButtonLight", true);
            // Alternates codes 1 (even index) and -1 (odd index) to show that both are handled
            // alike.
            shadow.receiveResult(item.intent, i % 2 == 0 ? 1 : -1, new Intent());
            // The run keeps no result: it only turns the key light off again and stays on its grid.
            assertEquals(false, light(hand));
            assertEquals(titles(items), labels(buttons(hand)));
        }

        // Exit must undo everything the start did: the wake lock is released, brightness goes back
        // to 80, and Bluetooth and Wi-Fi are switched off.
        hand.findViewById(R.id.exit).performClick();
        assertTrue(hand.isFinishing());
        assertFalse(HandTest.mIsRunning);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(80, (int) ReflectionHelpers.getField(pm, "mBacklightBrightness"));
        assertFalse(bt.isEnabled());
        assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
        // Runs the rest of the lifecycle so the activity is torn down before the next test.
        run.pause().stop().destroy();
    }

    @Test
    public void manualTestAgain_fromMenu_runsEachItem() throws Exception {
        // Needs CombileAgain to have an entry titled exactly "Manual test again"; this run's list
        // is a fixed resource and does not depend on the platform.
        Intent start = menuEntry(CombileAgain.class, "Manual test again");
        HandTestAgain again = Robolectric.buildActivity(HandTestAgain.class, start).setup().get();

        List<String[]> items = MidtestRunTest.items(R.xml.midtestagin);
        List<Button> buttons = buttons(again);
        assertEquals(titles(items), labels(buttons));
        assertTrue(HandTestAgain.mIsRunning);
        // Only Bluetooth and the wake lock are checked after this run's start; the Wi-Fi, airplane
        // and brightness checks of the first run are not repeated.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // indexOf looks up by class name, so both the button and the request code follow that
        // class's position in the list.
        int bluetooth = MidtestRunTest.indexOf(items, "Bluetooth");
        buttons.get(bluetooth).performClick();
        ShadowActivity.IntentForResult item = shadowOf(again).getNextStartedActivityForResult();
        assertEquals("com.velrolia.midtest.Bluetooth", item.intent.getComponent().getClassName());
        assertEquals(bluetooth, item.requestCode);
        ReflectionHelpers.setField(again.getSystemService(PowerManager.class), "mButtonLight", true);
        shadowOf(again).receiveResult(item.intent, 1, new Intent());
        assertEquals(false, light(again));
        // Its exit ends the process (System.exit), so the test stops here.
    }

    /** Each platform name picks its own list; every list runs the items in order, background ones last. */
    @Test
    public void eachPlatformList_runsItsItems() throws Exception {
        // "unknown" matches no case in listOf and covers the default list.
        String[] platforms = {"msm7x27a_qrd_pcb", "ae760_pcb", "aw551_pcb", "ae550_pcb", "ae770_pcb",
                "aw550_pcb", "sp8810ga", "lcsh75_gb2", "lcsh15_6626_gb2", "unknown"};
        for (String name : platforms) {
            // Overwrites the static platform before each build; tearDown restores the captured
            // value.
            ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", name);
            // Built without an intent, unlike the menu tests, so the run starts with no menu
            // extras.
            HandTest hand = Robolectric.buildActivity(HandTest.class).setup().get();
            List<String[]> items = MidtestRunTest.items(listOf(name));
            List<Button> buttons = buttons(hand);
            assertEquals(name, titles(items), labels(buttons));
            // Each click is checked right after it is made, so the intent consumed is the one that
            // click started.
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).performClick();
                assertEquals(name, "com.velrolia.midtest." + items.get(i)[1],
                        shadowOf(hand).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    /** Only Exit leaves the grid; with no stored brightness the backlight stays as the run set it. */
    @Test
    public void keysKeepTheGrid_andExitWithoutStoredBrightness() {
        // Both halves of a Back press are consumed (dispatchKeyEvent returns true) while the
        // activity stays open.
        HandTest hand = Robolectric.buildActivity(HandTest.class).setup().get();
        assertTrue(hand.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(hand.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(hand.isFinishing());
        hand.findViewById(R.id.exit).performClick();
        assertTrue(hand.isFinishing());
        // Nothing stored a brightness before this run, so exit leaves the 100 set at start instead
        // of restoring a value.
        assertEquals(100, (int) ReflectionHelpers.getField(hand.getSystemService(PowerManager.class), "mBacklightBrightness"));
    }
}
