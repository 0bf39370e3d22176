/*
 * Tests the accelerometer, compass and gyroscope screens and holds the static helpers that
 * SensorsLightTest imports. manual() and pcba() reproduce how a screen is reached, through the 87
 * menu's Manual test grid or through the 89 run with earlier items passed, and return the intent
 * so each test builds the screen itself. sensor() registers a shadow sensor at most once per type,
 * and sendAt() and send() hand a reading to every registered listener at once; text, enabled,
 * shown, background, click and key read or drive single views. tearDown puts back the static
 * platform field and HandTest.mIsRunning after every test.
 */
package com.velrolia.midtest;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.android.internal.view.RotationPolicy;
import com.mediatek.engineermode.sensor.EmSensor;
import com.mediatek.engineermode.sensor.SensorCalibration;
import com.velrolia.midtest.host.DeviceServices;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The accelerometer, compass and gyroscope screens, each reached from its run: the 87 menu's
 * manual grid (HandTest, list by platform) or the 89 run (PCBATest). The old SensorListener
 * screens get the platform's values negated (the legacy listener maps them to the window).
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /**
     * Captured when the class loads, before manual() first changes the platform.
     */
    private static final String PLATFORM = Build.LCT_HARDWARE_PLATFORM;

    @After
    public void tearDown() {
        HandTest.mIsRunning = false;
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", PLATFORM);
    }

    /** 87, "Manual test", then the grid button that starts cls on this platform's list. */
    static Intent manual(String platform, String cls) throws Exception {
        // Set before the menu is built because the grid's buttons depend on the platform, as the
        // different platforms in the tests show.
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platform);
        android.preference.PreferenceActivity menu =
                Robolectric.buildActivity(Combile.class, SecretCodeTest.dial("87")).setup().get();
        android.widget.ListView list = menu.getListView();
        // The Manual test entry is found by its title; each matching entry is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Manual test".equals(((android.preference.Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The grid screen is started by the menu, so its intent comes from the menu's queue.
        HandTest hand = Robolectric.buildActivity(HandTest.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        TableLayout table = hand.findViewById(R.id.tablelayout);
        // Every grid button is clicked in order and the intent it started is taken from the queue,
        // so each check sees only that button's start; the first button that starts cls ends the
        // search.
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                row.getChildAt(c).performClick();
                Intent item = shadowOf(hand).getNextStartedActivity();
                if (item.getComponent().getClassName().equals("com.velrolia.midtest." + cls)) {
                    return item;
                }
            }
        }
        // Reached when no grid button on this platform starts cls.
        throw new AssertionError(cls + " not on the grid of " + platform);
    }

    /** 89 (PCBATest): the items before cls pass, then the run starts cls. */
    static Intent pcba(String cls) throws Exception {
        // Starts the device services before the run is built.
        DeviceServices.boot();
        ReflectionHelpers.setStaticField(PCBATest.class, "mFinished", true);
        PCBATest run = Robolectric.buildActivity(PCBATest.class, SecretCodeTest.dial("89")).setup().get();
        // Up to 30 items: every item that is not cls is answered with result 1, a pass, so the run
        // goes on to start the next one.
        for (int i = 0; i < 30; i++) {
            IntentForResult next = shadowOf(run).getNextStartedActivityForResult();
            if (next.intent.getComponent().getClassName().equals("com.velrolia.midtest." + cls)) {
                return next.intent;
            }
            shadowOf(run).receiveResult(next.intent, 1, null);
        }
        // Reached when cls does not come up within 30 items.
        throw new AssertionError(cls + " not in the 89 run");
    }

    static Sensor sensor(int type) {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // An already registered sensor is reused, so calling this once per event, as sendAt()
        // does, adds no duplicates.
        Sensor s = sm.getDefaultSensor(type);
        if (s == null) {
            s = ShadowSensor.newInstance(type);
            shadowOf(sm).addSensor(s);
        }
        return s;
    }

    static void sendAt(int type, long time, float... values) {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The timestamp, in nanoseconds, matters only to screens that use event times, such as the
        // gyroscope; send() passes 0.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor(type)).setTimestamp(time).setValues(values).build());
    }

    static void send(int type, float... values) {
        sendAt(type, 0, values);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int background(Activity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    static int click(Activity a, int id) {
        // Usable only for buttons that end the screen: the finish is asserted before the result
        // code is read.
        a.findViewById(id).performClick();
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultCode();
    }

    static void key(Activity a, int action, int code) {
        // Press and release are separate events, so a test sends each action it needs.
        a.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /** Four tilts through the legacy listener (values negated): down, up, left, right. */
    private static void tiltLegacy() {
        // Through the legacy listener the screen sees these negated, so (0, -5, -8) is shown as X
        // -0.0 and Y 5.0.
        send(Sensor.TYPE_ACCELEROMETER, 0, -5, -8);
        send(Sensor.TYPE_ACCELEROMETER, 0, 5, -8);
        send(Sensor.TYPE_ACCELEROMETER, -5, 0, -8);
        send(Sensor.TYPE_ACCELEROMETER, 5, 0, -8);
    }

    @Test
    public void acce_fromManualGrid_fourTiltsEnableOk() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        Acce a = Robolectric.buildActivity(Acce.class, manual("unknown", "Acce")).setup().get();
        assertFalse(enabled(a, R.id.ok_button));
        send(Sensor.TYPE_ACCELEROMETER, 0, -5, -8);
        // Negating the x value 0 gives -0.0.
        assertEquals("X: -0.0", text(a, R.id.acce_x));
        assertEquals("Y: 5.0", text(a, R.id.acce_y));
        assertTrue(shown(a, R.id.down));
        // Length sqrt(0 + 25 + 64) is about 9.43, 80 % of it about 7.55, and the z of 8 is beyond
        // that.
        assertTrue("z beyond 80% of the length", shown(a, R.id.center));
        assertFalse(shown(a, R.id.up));
        send(Sensor.TYPE_ACCELEROMETER, 0, 5, -8);
        send(Sensor.TYPE_ACCELEROMETER, -5, 0, -8);
        assertFalse("three tilts are not enough", enabled(a, R.id.ok_button));
        send(Sensor.TYPE_ACCELEROMETER, 5, 0, -8);
        assertTrue(shown(a, R.id.up) && shown(a, R.id.left) && shown(a, R.id.right));
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals(1, click(a, R.id.ok_button));
    }

    /** The listed keys stay on the screen; Home's release gives 2, the error button -1. */
    @Test
    public void acceFamily_keysAndErrorButton() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        Acce a = Robolectric.buildActivity(Acce.class, manual("unknown", "Acce")).setup().get();
        // The release of Back and the press of Home keep the screen; only the release of Home
        // finishes it.
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
        assertEquals(2, shadowOf(a).getResultCode());
        // Acce1 built with no intent still ends with -1 from its error button.
        Acce1 b = Robolectric.buildActivity(Acce1.class).setup().get();
        assertEquals(-1, click(b, R.id.error_button));
    }

    @Test
    public void acce1_fromPlatformList_countsOnlyAccelerometer() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_ORIENTATION);
        // The platform msm7x27a_qrd_pcb lists Acce1.
        Acce1 a = Robolectric.buildActivity(Acce1.class, manual("msm7x27a_qrd_pcb", "Acce1")).setup().get();
        send(Sensor.TYPE_ORIENTATION, 90, 90, 90);
        assertFalse("orientation readings are ignored", shown(a, R.id.down) || shown(a, R.id.left));
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 0);
        assertFalse("a zero reading sets nothing", shown(a, R.id.center));
        tiltLegacy();
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals(1, click(a, R.id.ok_button));
    }

    @Test
    public void acceJz_withoutCalibrationResultFile_staysLocked_andLocksRotationWhileShown() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Rotation is unlocked first so the lock the screen sets is visible.
        RotationPolicy.setRotationLock(app, false);
        ActivityController<Acce_jz> c = Robolectric.buildActivity(Acce_jz.class, manual("aw551_pcb", "Acce_jz")).setup();
        Acce_jz a = c.get();
        assertTrue(RotationPolicy.isRotationLocked(app));
        a.findViewById(R.id.adjust).performClick();
        // Pressing adjust writes 0 to sys.debug.acc_test.
        assertEquals("0", SystemProperties.get("sys.debug.acc_test"));
        // /data/sensors (the calibration daemon's answer) is absent here: 20 polls find nothing.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertFalse(ShadowToast.showedToast("Calibration passed") || ShadowToast.showedToast("Calibration failed"));
        send(Sensor.TYPE_ACCELEROMETER, 0, 5, 8);
        assertEquals("readings wait for a passed calibration", "", text(a, R.id.acce_x));
        assertFalse(enabled(a, R.id.ok_button));
        // Pausing gives back the unlocked state from before; resuming puts the screen in front
        // again for the error button.
        c.pause();
        assertFalse("the lock state from before is restored", RotationPolicy.isRotationLocked(app));
        c.resume();
        assertEquals(-1, click(a, R.id.error_button));
    }

    @Test
    public void acceAMag_fromManualGrid_fiveDirectionsAndAMagneticChange() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<AcceAMag> c = Robolectric.buildActivity(AcceAMag.class, manual("unknown", "AcceAMag")).setup();
        AcceAMag a = c.get();
        assertEquals("Compass:", text(a, R.id.mag_textview));
        // Only x changes, 10 to 11, and that is enough for the compass to read OK.
        send(Sensor.TYPE_MAGNETIC_FIELD, 10, 20, 30);
        send(Sensor.TYPE_MAGNETIC_FIELD, 11, 20, 30);
        assertEquals("Compass---OK", text(a, R.id.mag_textview));
        // one direction per event, y first: a tilt past 7 on y and x counts only for y
        send(Sensor.TYPE_ACCELEROMETER, -9, -9, 0);
        assertTrue(shown(a, R.id.down));
        assertFalse(shown(a, R.id.left));
        send(Sensor.TYPE_ACCELEROMETER, 0, 9, 0);
        assertFalse("the arrow shows the last direction only", shown(a, R.id.down));
        // Down, up, left and right are seen now; the fifth, the centre, comes with z at 9.
        send(Sensor.TYPE_ACCELEROMETER, -9, 0, 0);
        send(Sensor.TYPE_ACCELEROMETER, 9, 0, 0);
        assertFalse("centre not yet seen", enabled(a, R.id.ok_button));
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9);
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals(1, click(a, R.id.ok_button));
    }

    @Test
    public void acceAMag1_fromPlatformList_oneDirectionAndAMagneticChange_afterTheErrorTimeout() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The platform ae770_pcb lists AcceAMag1; after three seconds the compass already reads
        // Failed.
        AcceAMag1 a = Robolectric.buildActivity(AcceAMag1.class, manual("ae770_pcb", "AcceAMag1")).setup().get();
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals("Compass---Failed", text(a, R.id.mag_textview));
        send(Sensor.TYPE_ACCELEROMETER, 0, 0.5f, -9.5f);
        send(Sensor.TYPE_ACCELEROMETER, 0, 0.5f, -9.0f);
        // The two flat readings differ in z by 0.5.
        assertEquals("two differing flat readings", 0xffff00ff, background(a, R.id.out_layer));
        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 2, 3);
        assertFalse(enabled(a, R.id.ok_button));
        // Only z changes, 3 to 4, which still enables OK after the Failed text.
        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 2, 4);
        assertTrue("a later change still passes", enabled(a, R.id.ok_button));
        assertEquals(1, click(a, R.id.ok_button));
    }

    @Test
    public void acceAMag2_from89Run_passesAndFinishesByItself() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        AcceAMag2 a = Robolectric.buildActivity(AcceAMag2.class, pcba("AcceAMag2")).setup().get();
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 1);
        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 2, 3);
        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 2, 4);
        assertTrue(enabled(a, R.id.ok_button));
        // Once the test passes the error button is disabled, and two seconds later the screen
        // finishes with 1 by itself.
        assertFalse(enabled(a, R.id.error_button));
        assertEquals(0xff0000ff, background(a, R.id.out_layer));
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
    }

    /** A second start in the same process takes its own baseline; nothing seen by 3 s asks for a retest. */
    @Test
    public void acceAMag2_secondStart_andNothingSeen() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<AcceAMag2> first = Robolectric.buildActivity(AcceAMag2.class).setup();
        // The first instance sees (1, 2, 3) and is then failed and destroyed.
        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 2, 3);
        first.get().findViewById(R.id.error_button).performClick();
        first.pause().stop().destroy();
        AcceAMag2 a = Robolectric.buildActivity(AcceAMag2.class).setup().get();
        // The second instance takes (5, 5, 5) as its own first reading, not as a change from the
        // first instance's (1, 2, 3), so the compass text stays plain.
        send(Sensor.TYPE_MAGNETIC_FIELD, 5, 5, 5);
        assertEquals("Compass:", text(a, R.id.mag_textview));
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals("Compass---Failed", text(a, R.id.mag_textview));
        assertEquals("Accelerometer---Failed", text(a, R.id.acce_textview));
        assertEquals("Please test again", text(a, R.id.testagain));
        assertFalse(a.isFinishing());
        // Even with every part failed the screen stays open until the error button.
        assertEquals(-1, click(a, R.id.error_button));
    }

    private static void calibrate(AcceCalibration a) throws Exception {
        // The adjust button disables itself for the length of the calibration.
        a.findViewById(R.id.adjust).performClick();
        assertFalse(enabled(a, R.id.adjust));
        // the calibration runs on its own thread and posts its result to the screen
        for (int i = 0; i < 100 && !enabled(a, R.id.adjust); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void acceCalibration_from89Run_calibratesFlat_thenFourTilts() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        AcceCalibration a = Robolectric.buildActivity(AcceCalibration.class, pcba("AcceCalibration")).setup().get();
        assertEquals("Lay the phone flat and press Calibrate", text(a, R.id.acce_textview));
        tiltLegacy();
        assertEquals("readings wait for the calibration", "", text(a, R.id.acce_x));
        // A flat reading off by 0.5 on x and -0.25 on y; z is 9.80665, gravity, which the offsets
        // below show as 0.0.
        ReflectionHelpers.setStaticField(EmSensor.class, "sGsensorReading", new float[] {0.5f, -0.25f, 9.80665f});
        calibrate(a);
        // All three offsets are within 5, so the calibration passes and the screen asks for the
        // tilts.
        assertEquals("X:0.5   Y:-0.25   Z:0.0", text(a, R.id.calibration));
        assertEquals("Calibration passed", ShadowToast.getTextOfLatestToast());
        assertEquals("Tilt the phone up, down, left and right", text(a, R.id.acce_textview));
        assertTrue(enabled(a, R.id.adjust));
        tiltLegacy();
        // The last tilt (5, 0, -8) shows as X -5.0 through the negation.
        assertEquals("X: -5.0", text(a, R.id.acce_x));
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals(1, click(a, R.id.ok_button));
    }

    /** Offsets beyond 5 fail: readings stay ignored; a later calibration in range lets the tilts count. */
    @Test
    public void acceCalibration_outOfRangeOffsetsFail() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        AcceCalibration a = Robolectric.buildActivity(AcceCalibration.class).setup().get();
        // The y offset of 5.5 is beyond 5, so this calibration fails.
        ReflectionHelpers.setStaticField(EmSensor.class, "sGsensorReading", new float[] {0f, 5.5f, 9.80665f});
        calibrate(a);
        assertEquals("X:0.0   Y:5.5   Z:0.0", text(a, R.id.calibration));
        assertEquals("Calibration failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Lay the phone flat and press Calibrate", text(a, R.id.acce_textview));
        tiltLegacy();
        assertFalse(enabled(a, R.id.ok_button));
        // The first stored calibration value is still 0 after the failed calibration.
        assertEquals(0f, SensorCalibration.getCalibrationData(SensorCalibration.GSENSOR)[0], 0f);
        // A second calibration with offsets within range lets the same four tilts enable OK.
        ReflectionHelpers.setStaticField(EmSensor.class, "sGsensorReading", new float[] {0f, 0f, 9.80665f});
        calibrate(a);
        tiltLegacy();
        assertTrue(enabled(a, R.id.ok_button));
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
        assertEquals(2, shadowOf(a).getResultCode());
    }

    @Test
    public void magnetism_fromManualGrid_aChangeOnAllThreeAxesPasses() throws Exception {
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        Magnetism a = Robolectric.buildActivity(Magnetism.class, manual("unknown", "Magnetism")).setup().get();
        send(Sensor.TYPE_MAGNETIC_FIELD, 10, 10, 10);
        // x and y change here, but z changes only with the third reading; OK waits until z has
        // changed too.
        send(Sensor.TYPE_MAGNETIC_FIELD, 20, 20, 10);
        assertFalse("z unchanged", enabled(a, R.id.ok_button));
        send(Sensor.TYPE_MAGNETIC_FIELD, 20, 20, 20);
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals("Compass---OK", text(a, R.id.info));
        assertEquals(1, click(a, R.id.ok_button));
        // A fresh instance given no readings reads Failed after three seconds.
        Magnetism b = Robolectric.buildActivity(Magnetism.class).setup().get();
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals("Compass---Failed", text(b, R.id.info));
    }

    /** A flat phone turning from one heading to another, step degrees a reading. */
    private static void turn(float from, float to, float step) {
        // The loop includes the end heading and runs up or down by the sign of step; turn(0, 0, 1)
        // sends one reading.
        for (float deg = from; step > 0 ? deg <= to : deg >= to; deg += step) {
            double az = Math.toRadians(deg);
            // Field of 30 in the flat plane pointing at the heading plus a constant z: heading 90
            // gives (-30, 0, -20).
            send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-30 * Math.sin(az)), (float) (30 * Math.cos(az)), -20);
        }
    }

    /** Gravity flat, then 12 readings at heading 0: the 10 warm-up readings take the start. */
    private static void startFlat() {
        // Gravity is sent first, and as a single reading, since only the magnetic readings that
        // follow are repeated.
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        for (int i = 0; i < 12; i++) {
            // Twelve readings at heading 0, more than the ten warm-up readings, so the start
            // heading is 0.
            turn(0, 0, 1);
        }
    }

    @Test
    public void magnetismV2_fromPlatformList_aFullTurnPasses() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensor(Sensor.TYPE_ORIENTATION);
        // The platform ae760_pcb lists Magnetism_v2.
        Magnetism_v2 a = Robolectric.buildActivity(Magnetism_v2.class, manual("ae760_pcb", "Magnetism_v2")).setup().get();
        assertEquals("Turn the phone a full circle", text(a, R.id.info));
        // The orientation value 123.7 is shown as 123 with a leading space.
        send(Sensor.TYPE_ORIENTATION, 123.7f, 0, 0);
        assertEquals(" 123", text(a, R.id.angle));
        startFlat();
        // Headings 10 to 350 in steps of 10; only 360 and 370 complete the circle.
        turn(10, 350, 10);
        assertFalse("350 degrees are not a full turn", enabled(a, R.id.ok_button));
        turn(360, 370, 10);
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals("Compass test done", text(a, R.id.info));
        assertEquals(1, click(a, R.id.ok_button));
    }

    /** Turning back and forth counts by span; the TestActivity keys: Back stays, Home gives 2. */
    @Test
    public void magnetismV2_backAndForth_andKeys() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        Magnetism_v2 a = Robolectric.buildActivity(Magnetism_v2.class).setup().get();
        startFlat();
        turn(10, 200, 10);
        // Back from 190 down to -150, a span of 200 down to -150, 350 degrees.
        turn(190, -150, -10);
        assertFalse("a 350 degree span", enabled(a, R.id.ok_button));
        // Going on to -170 makes the span 370 degrees, which passes.
        turn(-160, -170, -10);
        assertTrue("200 one way and 170 the other", enabled(a, R.id.ok_button));
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
        assertEquals(2, shadowOf(a).getResultCode());
    }

    @Test
    public void magnetismJz_withoutCalibrationResultFile_ignoresReadings() throws Exception {
        sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        Magnetism_jz a = Robolectric.buildActivity(Magnetism_jz.class, manual("aw551_pcb", "Magnetism_jz")).setup().get();
        a.findViewById(R.id.adjust).performClick();
        // Pressing adjust writes 0 to sys.debug.msensor_test.
        assertEquals("0", SystemProperties.get("sys.debug.msensor_test"));
        // /data/sensors is absent here: the 20 polls find no answer, so the test stays locked.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        startFlat();
        // Even a turn to 400 degrees does not pass while the calibration is locked.
        turn(10, 400, 10);
        assertFalse(enabled(a, R.id.ok_button));
        assertEquals("Turn the phone a full circle", text(a, R.id.info));
        assertEquals(-1, click(a, R.id.error_button));
    }

    @Test
    public void gyroscope_fromManualGrid_withoutSelftestNode_threeAxesPass() throws Exception {
        sensor(Sensor.TYPE_GYROSCOPE);
        Gyroscope a = Robolectric.buildActivity(Gyroscope.class, manual("unknown", "Gyroscope")).setup().get();
        // after a day of uptime the event times still give the right step (they are kept as long)
        long t = 100_000_000_000_000L;
        // The first event only records the time; it yields no angle and no text.
        sendAt(Sensor.TYPE_GYROSCOPE, t, 0, 0, 0);
        assertEquals("the first reading only sets the time", "", text(a, R.id.acce_x));
        // Twenty ms later, x and y at 1 rad/s are shown, but z has not turned, so the pass button
        // stays disabled.
        sendAt(Sensor.TYPE_GYROSCOPE, t + 20_000_000L, 1, 1, 0);
        assertEquals("X: 1.0", text(a, R.id.acce_x));
        assertFalse("z has not turned", enabled(a, R.id.button_1));
        sendAt(Sensor.TYPE_GYROSCOPE, t + 40_000_000L, 0.01f, 0.01f, 1);
        // 1 rad/s for 20 ms is 1.146 degrees; 0.01 rad/s is below the 0.03 degree step and dropped
        GyroRenderer square = ReflectionHelpers.getField(a, "mRender");
        // rquadx keeps the 1.146 from the second event because the third's 0.01 is dropped; rquadz
        // gets its 1.146 only from the third event's z of 1.
        assertEquals(1.146f, (float) ReflectionHelpers.getField(square, "rquadx"), 0.001f);
        assertEquals(1.146f, (float) ReflectionHelpers.getField(square, "rquadz"), 0.001f);
        assertTrue(enabled(a, R.id.button_1));
        assertEquals(1, click(a, R.id.button_1));
    }

    @Test
    public void gyroscope_failButton() throws Exception {
        sensor(Sensor.TYPE_GYROSCOPE);
        Gyroscope a = Robolectric.buildActivity(Gyroscope.class).setup().get();
        // button_2 is the fail button and ends the screen with -1.
        assertEquals(-1, click(a, R.id.button_2));
    }
}
