/*
 * Drives the storage, battery and charging screens under Robolectric and checks what they show and
 * how they finish. Each test first seeds the input a screen reads: the sticky battery broadcast,
 * the shadowed external storage and StatFs, or fake services. It then reaches the screen the way a
 * user would, from a dialed menu through the grid, and builds it from the intent that the grid
 * started. Assertions read TextViews and the OK button state, then finish the screen through a
 * button or Home and compare result codes. Static platform and running flags are shared across
 * tests, so tearDown restores them.
 */
package com.velrolia.midtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.DiskInfo;
import android.os.storage.VolumeInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.velrolia.midtest.host.DeviceServices;
import com.velrolia.midtest.host.NvRAMAgentService;
import com.velrolia.midtest.host.StorageService;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Storage, battery and charging screens, each started as its run or menu starts it: the manual
 * runs' grids (87 "Manual test" with the platform's list, 88 "Manual test again") and the field
 * test menu. Battery input is the sticky ACTION_BATTERY_CHANGED broadcast; the sysfs nodes and
 * /storage paths are absent here.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageAndBatteryTest {
    /**
     * Gives each test fresh directories that are deleted afterwards, used as storage roots and
     * volume paths.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the instance is created, before any test overrides it. JUnit makes a new
     * instance per test, so this holds the value tearDown must put back.
     */
    private final String platform = Build.LCT_HARDWARE_PLATFORM;

    /**
     * The grids' static mIsRunning flags and the platform field would otherwise carry into the
     * next test, because static state outlives a test in the same class loader.
     */
    @After
    public void tearDown() {
        HandTest.mIsRunning = false;
        HandTestAgain.mIsRunning = false;
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platform);
    }

    /** Dials code, clicks the menu entry with this title and returns the intent it starts. */
    private static Intent menuEntry(String code, Class<? extends PreferenceActivity> menu, String title) throws Exception {
        // The intent from SecretCodeTest.dial stands in for the secret-code launch that opens this
        // menu.
        PreferenceActivity activity = Robolectric.buildActivity(menu, SecretCodeTest.dial(code)).setup().get();
        ListView list = activity.getListView();
        // Every item whose title matches is clicked, not just the first. If nothing matches, no
        // activity starts and null is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Pops the oldest started intent, so with duplicate titles the first click's intent wins.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the grid button that starts cls, checks its label and returns the intent it starts. */
    private static Intent gridItem(Activity grid, String label, Class<?> cls) {
        // Walks the rows in order and clicks every button until one starts cls. Every button
        // before the match must start an activity, because its intent is read and dereferenced.
        TableLayout table = grid.findViewById(R.id.tablelayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                Button button = (Button) row.getChildAt(c);
                button.performClick();
                // Reading the intent right after each click keeps the started-activity queue in
                // step with the buttons, so a later button never sees an earlier button's intent.
                Intent started = shadowOf(grid).getNextStartedActivity();
                // The label is checked only on the matching button. A wrong label fails the test
                // instead of searching on.
                if (started.getComponent().getClassName().equals(cls.getName())) {
                    assertEquals(label, button.getText().toString());
                    return started;
                }
            }
        }
        // Reached only when no button on any row started cls.
        throw new AssertionError(cls + " is not on the grid");
    }

    /** The 87 menu's "Manual test" on this platform, then the grid item that starts cls. */
    private Intent manualTest(String platformName, String label, Class<?> cls) throws Exception {
        // Set before the menu is built, because the 87 run picks its list by this platform string.
        // Unknown strings fall to the default list, as batteryTest shows.
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platformName);
        Intent start = menuEntry("87", Combile.class, "Manual test");
        return gridItem(Robolectric.buildActivity(HandTest.class, start).setup().get(), label, cls);
    }

    /** The 88 menu's "Manual test again", then the grid item that starts cls. */
    private Intent manualTestAgain(String label, Class<?> cls) throws Exception {
        // The 88 run is not tied to a platform here, so the current platform field is left as it
        // stands.
        Intent start = menuEntry("88", CombileAgain.class, "Manual test again");
        return gridItem(Robolectric.buildActivity(HandTestAgain.class, start).setup().get(), label, cls);
    }

    /**
     * Sends one ACTION_BATTERY_CHANGED with the status and plug bits, plus extras given as
     * alternating name and value. For example, battery(CHARGING, AC, "level", 50) adds an int
     * extra level=50.
     */
    private void battery(int status, int plugged, Object... extras) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Pairs are read two at a time, so an odd-length extras array throws at i + 1.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                // Any value that is not an Integer is cast to String, so only int and String
                // extras are supported.
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        // Sticky, so a screen built later still gets this intent when it registers its receiver.
        // Screens already open get it as an update.
        app.sendStickyBroadcast(intent);
        // Runs the queued delivery, so receivers already registered have handled the broadcast
        // before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean okEnabled(Activity screen) {
        return screen.findViewById(R.id.ok_button).isEnabled();
    }

    /**
     * Results in these tests: OK gives 1, the error button gives -1 (the value of RESULT_OK), and
     * Home gives 2. Screens that set no result read RESULT_CANCELED, which is 0.
     */
    private static int click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultCode();
    }

    /**
     * Sends the press and the release separately to prove that the screen reacts only to the
     * release.
     */
    private static int home(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertFalse("Home acts on release only", screen.isFinishing());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultCode();
    }

    @Test
    public void battery_fromSp8810gaList_passesOnlyABatteryIdFrom500To1500() throws Exception {
        // 1500 is the upper edge and still passes. The next broadcast moves to 1501, just past it.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, "batteryid", 1500);
        Intent item = manualTest("sp8810ga", "Battery test", Battery.class);
        Battery screen = Robolectric.buildActivity(Battery.class, item).setup().get();
        assertEquals("Battery ID: Pass", text(screen, R.id.batteryid));
        assertTrue(okEnabled(screen));
        // Goes to the screen that is already open, so the label flips to Fail live.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, "batteryid", 1501);
        assertEquals("Battery ID: Fail", text(screen, R.id.batteryid));
        // A pass, once seen, keeps OK enabled for the rest of this screen's life.
        assertTrue("a later failing id leaves OK enabled", okEnabled(screen));
        assertEquals(1, click(screen, R.id.ok_button));

        // 499 is just below the lower edge. A fresh screen that has seen only this sticky value
        // never enables OK.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, "batteryid", 499);
        screen = Robolectric.buildActivity(Battery.class, item).setup().get();
        assertEquals("Battery ID: Fail", text(screen, R.id.batteryid));
        assertFalse(okEnabled(screen));
        assertEquals(2, home(screen));
        // The sticky 499 is still in effect, so this third screen starts failed too; it is used
        // only to check the error button.
        screen = Robolectric.buildActivity(Battery.class, item).setup().get();
        assertEquals(-1, click(screen, R.id.error_button));
    }

    @Test
    public void chargeBattery_fromLcsh75List_needsAPluggedChargeAndAGoodBatteryId() throws Exception {
        // Charging with plug bits 0 is not a plugged charge, so OK stays off even though the id
        // 800 passes.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 0, "batteryid", 800);
        Intent item = manualTest("lcsh75_gb2", "Charger and battery test", ChargeBattery.class);
        ChargeBattery screen = Robolectric.buildActivity(ChargeBattery.class, item).setup().get();
        assertEquals("Status: Charging", text(screen, R.id.status));
        assertEquals("Battery ID: Pass", text(screen, R.id.batteryid));
        assertFalse("charging without a plug", okEnabled(screen));
        // A USB plug now makes a plugged charge. The id 100 shows Fail, but the earlier pass still
        // counts toward OK.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, "batteryid", 100);
        assertEquals("Battery ID: Fail", text(screen, R.id.batteryid));
        assertTrue("the id seen before still counts", okEnabled(screen));
        assertEquals(1, click(screen, R.id.ok_button));

        // Full on AC with a good id still leaves OK off, because only the Charging status counts
        // as a plugged charge.
        battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, "batteryid", 800);
        screen = Robolectric.buildActivity(ChargeBattery.class, item).setup().get();
        assertEquals("Status: Full", text(screen, R.id.status));
        assertFalse("full is no plugged charge", okEnabled(screen));
        assertEquals(-1, click(screen, R.id.error_button));
    }

    @Test
    public void batteryTest_fromTheDefaultList_failsWithoutTheChargeIcNodes() throws Exception {
        // An unknown platform selects the default list, which holds BatteryTest.
        Intent item = manualTest("unknown", "Battery test", BatteryTest.class);
        BatteryTest screen = Robolectric.buildActivity(BatteryTest.class, item).setup().get();
        assertEquals("Battery test", text(screen, R.id.test));
        assertEquals("", text(screen, R.id.testinfo));
        // The readout appears only after a delayed step within 200 ms. The charge IC nodes are
        // absent and read as 0, which gives FAIL.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("V2:0,V6:0\nFAIL", text(screen, R.id.testinfo));
        assertFalse(okEnabled(screen));
        assertEquals(2, home(screen));
    }

    /** The 87 run (Midtest) reads the same list but skips its battery_test item, which takes no index. */
    @Test
    public void autoRun_skipsTheBatteryTestItem() throws Exception {
        // Services are registered before the run starts. mFinished is set first, as this launch of
        // Midtest expects.
        DeviceServices.boot();
        ReflectionHelpers.setStaticField(Midtest.class, "mFinished", true);
        Robolectric.buildActivity(Midtest.class, SecretCodeTest.dial("1111")).setup();
        XmlResourceParser xml = app.getResources().getXml(R.xml.midtest);
        int items = 0;
        // Counts every testitem start tag in the list resource, including the battery_test one.
        for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
            items += e == XmlResourceParser.START_TAG && xml.getName().equals("testitem") ? 1 : 0;
        }
        // One item fewer than the XML holds, capped at 30. For example, 32 items give 30 entries
        // and 20 items give 19.
        assertEquals(Math.min(items - 1, 30), Config.get_count());
        for (int i = 0; i < Config.get_count(); i++) {
            assertFalse(Config.get_item_classname(i).equals("BatteryTest"));
        }
    }

    @Test
    public void charge_fromSp8810gaList_withoutChargerNodes_passesOnlyWhenFull() throws Exception {
        // No extras are sent, so the screen has only status and plug.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        Intent item = manualTest("sp8810ga", "Charge test", Charge.class);
        Charge screen = Robolectric.buildActivity(Charge.class, item).setup().get();
        assertEquals("Status: Charging", text(screen, R.id.status));
        // With no charger nodes, both readings fall back to zero, and Charging alone does not
        // pass.
        assertEquals("Charger voltage: 0.0V", text(screen, R.id.Voltage));
        assertEquals("Charger current: 0mA", text(screen, R.id.Current));
        assertFalse("no charger readings, no pass", okEnabled(screen));
        // Full enables OK on this screen even without readings.
        battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("Status: Full", text(screen, R.id.status));
        assertTrue(okEnabled(screen));
        assertEquals(1, click(screen, R.id.ok_button));
    }

    @Test
    public void charge1_fromManualTestAgain_withoutCurrentNode_passesOnPluggedCharging() throws Exception {
        // A plugged Charging status enables OK as soon as the screen is built.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        Intent item = manualTestAgain("Charge test", Charge1.class);
        Charge1 screen = Robolectric.buildActivity(Charge1.class, item).setup().get();
        assertEquals("Press Home to test again after the test is over", text(screen, R.id.testagain));
        assertEquals("Status: Charging", text(screen, R.id.status));
        assertEquals("no current reading to show", "", text(screen, R.id.batteryid));
        assertTrue(okEnabled(screen));
        battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("Status: Not charging", text(screen, R.id.status));
        // The current line is filled by a timer, so it stays empty until one second of looper time
        // passes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Charger current: 0 mA", text(screen, R.id.batteryid));
        assertEquals(1, click(screen, R.id.ok_button));

        // On a fresh screen, Charging with no plug leaves OK off.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 0);
        screen = Robolectric.buildActivity(Charge1.class, item).setup().get();
        assertFalse("charging without a plug", okEnabled(screen));
        assertEquals(2, home(screen));
    }

    @Test
    public void charge2_fromAw551List_withoutCurrentNode_passesOnPluggedCharging() throws Exception {
        // A plugged AC charge passes at once, as in the 88 variant.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        Intent item = manualTest("aw551_pcb", "Charge test", Charge2.class);
        Charge2 screen = Robolectric.buildActivity(Charge2.class, item).setup().get();
        assertEquals("Status: Charging", text(screen, R.id.status));
        assertTrue(okEnabled(screen));
        // The current line already shows 0 mA here without advancing the clock; it is refreshed on
        // the broadcast.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("Status: Discharging", text(screen, R.id.status));
        assertEquals("Charger current: 0 mA", text(screen, R.id.batteryid));
        assertEquals(-1, click(screen, R.id.error_button));
    }

    @Test
    public void chargeAndSn_fromMsm7x27aList_showsSnAndPnFromNvItems() throws Exception {
        // Writes the SN and PN items into the fake NvRAM service that boot returns, before the
        // screen reads them.
        NvRAMAgentService nvram = DeviceServices.boot();
        nvram.writeFile(6854, "SN123".getBytes());
        nvram.writeFile(6853, "PN9".getBytes());
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        Intent item = manualTest("msm7x27a_qrd_pcb", "Charge test", ChargeAndSn.class);
        ChargeAndSn screen = Robolectric.buildActivity(ChargeAndSn.class, item).setup().get();
        assertEquals("SN: SN123\nPN: PN9", text(screen, R.id.sn));
        assertEquals("Status: Charging", text(screen, R.id.status));
        assertTrue(okEnabled(screen));
        assertEquals(1, click(screen, R.id.ok_button));
    }

    @Test
    public void chargeAndSn_withoutNvRamService_showsNoSn_andFailsUnplugged() throws Exception {
        // With the service marked unavailable, the lookup finds nothing and the SN line stays
        // empty instead of failing the screen.
        ShadowServiceManager.setServiceAvailability("NvRAMAgent", false);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        ChargeAndSn screen = Robolectric.buildActivity(ChargeAndSn.class, manualTest("msm7x27a_qrd_pcb", "Charge test", ChargeAndSn.class)).setup().get();
        // The current line is shown even with the service missing.
        assertEquals("", text(screen, R.id.sn));
        assertEquals("Charger current: 0 mA", text(screen, R.id.batteryid));
        assertFalse(okEnabled(screen));
        assertEquals(-1, click(screen, R.id.error_button));
    }

    @Test
    public void chargeV2_fromAe760List_withoutChargerNodes_failsCharging_andFullEnablesOk() throws Exception {
        // The broadcast says plugged Charging, yet the screen decides on its own after a delayed
        // read.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        Intent item = manualTest("ae760_pcb", "Charge test", ChargeV2.class);
        ChargeV2 screen = Robolectric.buildActivity(ChargeV2.class, item).setup().get();
        // After the 200 ms step, the status reads Not charging, with Result Fail and a current of
        // 0.0mA, because the charger nodes are absent.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Status: Not charging", text(screen, R.id.status));
        assertEquals("Result: Fail", text(screen, R.id.result));
        assertEquals("Charge current: 0.0mA", text(screen, R.id.realChargeCurrent));
        assertFalse(okEnabled(screen));
        // Full still enables OK on this screen.
        battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("Status: Full", text(screen, R.id.status));
        assertTrue("full enables OK though the result says fail", okEnabled(screen));
        assertEquals(1, click(screen, R.id.ok_button));
    }

    @Test
    public void chargeVoltage_fromAe550List_withoutChargerNodes_passesOnPluggedCharging() throws Exception {
        // A plugged USB charge enables OK at once.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        Intent item = manualTest("ae550_pcb", "Charge test", ChargeVoltage.class);
        ChargeVoltage screen = Robolectric.buildActivity(ChargeVoltage.class, item).setup().get();
        assertEquals("Status: Charging", text(screen, R.id.status));
        assertTrue(okEnabled(screen));
        // Unknown with no plug updates the status. Both charger lines read zero because the nodes
        // are absent.
        battery(BatteryManager.BATTERY_STATUS_UNKNOWN, 0);
        assertEquals("Status: Unknown", text(screen, R.id.status));
        assertEquals("Charger current: 0 mA", text(screen, R.id.batteryid));
        assertEquals("Charger voltage: 0 V", text(screen, R.id.batteryvoltage));
        assertEquals(2, home(screen));
    }

    @Test
    public void lenovoCharge_fromAe770List_showsTheBatteryState_andLeavesWithoutResult() throws Exception {
        // Only the SN item is written, so the PN is read from an unwritten item.
        NvRAMAgentService nvram = DeviceServices.boot();
        nvram.writeFile(6854, "SN7".getBytes());
        // Carries every extra this screen shows: level, scale, voltage, technology and health.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, "level", 50, "scale", 100,
                "voltage", 4000, "technology", "Li-ion", "health", BatteryManager.BATTERY_HEALTH_OVERHEAT);
        Intent item = manualTest("ae770_pcb", "Charge test", LenovoCharge.class);
        LenovoCharge screen = Robolectric.buildActivity(LenovoCharge.class, item).setup().get();
        assertEquals("Status: Charging (AC)", text(screen, R.id.status));
        assertEquals("Power: AC", text(screen, R.id.power));
        assertEquals("Level: 50", text(screen, R.id.level));
        assertEquals("Scale: 100", text(screen, R.id.scale));
        assertEquals("Voltage: 4000 mV", text(screen, R.id.voltage));
        assertEquals("Technology: Li-ion", text(screen, R.id.technology));
        assertEquals("Health: Overheat", text(screen, R.id.health));
        // Only the prefix is checked. The unwritten PN starts with a NUL character, and what
        // follows it is not asserted.
        assertTrue(text(screen, R.id.sn).startsWith("SN: SN7\nPN: \0"));
        // With plug bits AC|USB (value 3), the status names USB while the power line lists both.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("Status: Charging (USB)", text(screen, R.id.status));
        assertEquals("Power: AC and USB", text(screen, R.id.power));
        // The Home release is consumed and the screen stays open. OK then finishes without setting
        // a result.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
        assertFalse("Home is swallowed", screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, click(screen, R.id.ok_button));
    }

    @Test
    public void batteryTemperature_fromLcsh15List_showsTenthsOfADegree() throws Exception {
        // Temperature is in tenths of a degree: 372 is shown as 37.2.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.EXTRA_TEMPERATURE, 372);
        Intent item = manualTest("lcsh15_6626_gb2", "Battery temperature", BatteryTemperature.class);
        BatteryTemperature screen = Robolectric.buildActivity(BatteryTemperature.class, item).setup().get();
        assertEquals("37.2", text(screen, R.id.temperature));
        // A negative reading keeps its sign: -5 tenths is shown as -0.5.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.EXTRA_TEMPERATURE, -5);
        assertEquals("below zero in the cold", "-0.5", text(screen, R.id.temperature));
        assertEquals(Activity.RESULT_CANCELED, click(screen, R.id.error_button));
    }

    @Test
    public void fieldChargeBattery_fromFieldMenu_showsTheBroadcastValues() throws Exception {
        // All values come from extras, so this screen needs no sysfs node.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, "level", 80, "scale", 100, "voltage", 3900,
                "chargercurrent", 500, "chargervoltage", 5000, "batteryid", 700, "technology", "Li-poly",
                "health", BatteryManager.BATTERY_HEALTH_GOOD);
        Intent menu = new Intent().setClassName("com.velrolia.midtest", FieldChargeBattery.class.getName());
        FieldChargeBattery screen = Robolectric.buildActivity(FieldChargeBattery.class, menu).setup().get();
        assertEquals("Status: Discharging", text(screen, R.id.status));
        assertEquals("Power: Unplugged", text(screen, R.id.power));
        assertEquals("Level: 80", text(screen, R.id.level));
        assertEquals("Voltage: 3900 mV", text(screen, R.id.voltage));
        assertEquals("Charger current: 500 mA", text(screen, R.id.ac_voltage));
        assertEquals("Charger voltage: 5000 mV", text(screen, R.id.ac_current));
        assertEquals("Battery ID: 700", text(screen, R.id.batteryid));
        assertEquals("Health: Good", text(screen, R.id.health));
        assertEquals(Activity.RESULT_CANCELED, click(screen, R.id.ok_button));
    }

    @Test
    public void fieldSd_fromFieldMenu_showsSizesWhenMounted_andUnmountedOtherwise() throws Exception {
        // The card root is a temporary folder registered as external storage, with StatFs figures
        // given per block.
        File sd = tmp.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The figures are 2000000 blocks in total, 1000000 free and 1000000 available.
        ShadowStatFs.registerStats(sd, 2000000, 1000000, 1000000);
        Intent menu = new Intent().setClassName("com.velrolia.midtest", FieldSd.class.getName());
        FieldSd screen = Robolectric.buildActivity(FieldSd.class, menu).setup().get();
        // ShadowStatFs uses 4096-byte blocks. 2000000 × 4096 = 8192000000 bytes, which divided by
        // 1024³ is 7.629. 1000000 blocks give 4096000000 bytes, or 3.815.
        assertEquals("SD card mounted\nTotal size:\t7.629GB\nAvailable size:\t3.815GB\n", text(screen, R.id.main_textview));
        assertEquals(1, click(screen, R.id.exit_button));

        // A fresh screen reads the new state, and exit still returns 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen = Robolectric.buildActivity(FieldSd.class, menu).setup().get();
        assertEquals("SD card not mounted\n", text(screen, R.id.main_textview));
        assertEquals(1, click(screen, R.id.exit_button));
    }

    @Test
    public void tCard1_fromManualTestAgain_failsWithoutStorageSdcard0() throws Exception {
        DeviceServices.boot();
        // The card reads as mounted, but /storage/sdcard0 does not exist here, so the internal
        // check fails first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent item = manualTestAgain("Memory size", TCard1.class);
        TCard1 screen = Robolectric.buildActivity(TCard1.class, item).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("FAIL\nInternal storage unmounted\n", text(screen, R.id.testinfo));
        assertFalse(okEnabled(screen));
        assertEquals(-1, click(screen, R.id.error_button));

        // With the card unmounted, the SD line is reported instead of the internal one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen = Robolectric.buildActivity(TCard1.class, item).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("FAIL\nSD card not mounted\n", text(screen, R.id.testinfo));
        assertEquals(2, home(screen));
    }

    @Test
    public void tCard1_whenTheContainerServiceCallFails_fails() throws Exception {
        // no container service is registered: the service call throws
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the service, the screen reports a bare FAIL with no storage line.
        TCard1 screen = Robolectric.buildActivity(TCard1.class, manualTestAgain("Memory size", TCard1.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("FAIL\n", text(screen, R.id.testinfo));
        assertFalse(okEnabled(screen));
        assertEquals(-1, click(screen, R.id.error_button));
    }

    @Test
    public void tCardInternal_fromMsm7x27aList_failsWithoutStorageSdcard0() throws Exception {
        // Services are registered, but /storage/sdcard0 does not exist, so the card is reported as
        // not mounted.
        DeviceServices.boot();
        Intent item = manualTest("msm7x27a_qrd_pcb", "Memory size", TCard_Internal.class);
        TCard_Internal screen = Robolectric.buildActivity(TCard_Internal.class, item).setup().get();
        // Drains the screen's own handler, where the storage check runs, before the text is read.
        MidtestRunTest.settle((Handler) ReflectionHelpers.getField(screen, "mHandler"));
        assertEquals("SD card not mounted\n\nFAIL\n", text(screen, R.id.testinfo));
        assertFalse(okEnabled(screen));
        assertEquals(-1, click(screen, R.id.error_button));
    }

    @Test
    public void tCardL8650_fromAw550List_passesWhileAMountedSdVolumeIsSeen() throws Exception {
        // A fake storage service whose volume state changes reach the screen through the looper.
        StorageService storage = StorageService.register();
        // The disk flag decides the kind: FLAG_USB marks a USB disk, which this screen ignores
        // even when mounted.
        VolumeInfo usb = new VolumeInfo("public:8,1", VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:8,0", DiskInfo.FLAG_USB), null);
        usb.path = tmp.newFolder("usb").getPath();
        storage.setVolumeState(usb, VolumeInfo.STATE_MOUNTED);
        Intent item = manualTest("aw550_pcb", "SD card detect", TCardL8650.class);
        TCardL8650 screen = Robolectric.buildActivity(TCardL8650.class, item).setup().get();
        assertEquals("a USB disk is no SD card", "SD card not mounted\n\nFAIL\n", text(screen, R.id.testinfo));
        assertFalse(okEnabled(screen));

        // An FLAG_SD disk, once mounted, is what the screen counts as an SD card; it shows its
        // sizes and PASS.
        VolumeInfo sd = new VolumeInfo("public:179,1", VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:179,0", DiskInfo.FLAG_SD), null);
        sd.path = tmp.newFolder("sd").getPath();
        storage.setVolumeState(sd, VolumeInfo.STATE_MOUNTED);
        ShadowLooper.idleMainLooper();
        String info = text(screen, R.id.testinfo);
        assertTrue(info, info.startsWith("SD card mounted\nTotal size:\t"));
        assertTrue(info, info.endsWith("\nPASS\n"));
        assertTrue(okEnabled(screen));

        // Ejecting counts as not mounted, so the screen goes back to FAIL and turns OK off.
        storage.setVolumeState(sd, VolumeInfo.STATE_EJECTING);
        ShadowLooper.idleMainLooper();
        assertEquals("SD card not mounted\n\nFAIL\n", text(screen, R.id.testinfo));
        assertFalse(okEnabled(screen));
        // Remounting the USB volume does not bring back the pass, because only SD volumes count.
        storage.setVolumeState(usb, VolumeInfo.STATE_MOUNTED);
        ShadowLooper.idleMainLooper();
        assertEquals("a USB disk mounted now is no SD card either", "SD card not mounted\n\nFAIL\n", text(screen, R.id.testinfo));
        assertFalse(okEnabled(screen));
        assertEquals(-1, click(screen, R.id.error_button));
    }
}
