/*
 * Exercises the light, proximity, combined light-and-proximity and hall screens with SensorsTest's
 * static helpers: sensor() registers a shadow sensor, send() hands a reading to every listener at
 * once, and manual() or pcba() return the intent a run would start the screen with. Each test
 * feeds readings, checks text, background colour and whether OK is enabled, then presses a button
 * and reads the result code: 1 after OK, -1 after the error button, 2 after Home. manual()
 * rewrites the static Build.LCT_HARDWARE_PLATFORM and HandTest.mIsRunning is static too, so
 * tearDown puts both back after every test.
 */
package com.velrolia.midtest;

import static com.velrolia.midtest.SensorsTest.background;
import static com.velrolia.midtest.SensorsTest.click;
import static com.velrolia.midtest.SensorsTest.enabled;
import static com.velrolia.midtest.SensorsTest.key;
import static com.velrolia.midtest.SensorsTest.manual;
import static com.velrolia.midtest.SensorsTest.pcba;
import static com.velrolia.midtest.SensorsTest.send;
import static com.velrolia.midtest.SensorsTest.sensor;
import static com.velrolia.midtest.SensorsTest.text;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemProperties;
import android.view.KeyEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The light, proximity and hall screens, each reached from its run as in SensorsTest. */
@RunWith(RobolectricTestRunner.class)
public class SensorsLightTest {
    /**
     * Captured when the class loads, before any test has changed the platform.
     */
    private static final String PLATFORM = Build.LCT_HARDWARE_PLATFORM;

    @After
    public void tearDown() {
        HandTest.mIsRunning = false;
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", PLATFORM);
    }

    @Test
    public void lightAProximity_fromManualGrid_bothSensorsChange() throws Exception {
        sensor(Sensor.TYPE_LIGHT);
        sensor(Sensor.TYPE_PROXIMITY);
        // The platform unknown still lists this screen on the manual grid.
        LightAProximity a = Robolectric.buildActivity(LightAProximity.class, manual("unknown", "LightAProximity")).setup().get();
        send(Sensor.TYPE_LIGHT, 10);
        // Only the latest light value is shown: 20, not 10.
        send(Sensor.TYPE_LIGHT, 20);
        assertEquals(": 20.0 lux", text(a, R.id.light_result));
        send(Sensor.TYPE_PROXIMITY, 1);
        assertEquals(Color.BLACK, background(a, R.id.out_layout));
        // A second reading at distance 1 is no change, so OK stays disabled.
        send(Sensor.TYPE_PROXIMITY, 1);
        assertFalse("the same distance twice is no change", enabled(a, R.id.ok_button));
        // Moving from 1 to 5 changes the shown distance and the background, and enables OK, since
        // the light already changed.
        send(Sensor.TYPE_PROXIMITY, 5);
        assertEquals(": 5.0", text(a, R.id.proximity_result));
        assertEquals(Color.BLUE, background(a, R.id.out_layout));
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals(1, click(a, R.id.ok_button));
    }

    /** One sensor changing is not enough; the listed keys stay, Home gives 2. */
    @Test
    public void lightAProximity_oneSensorOnly_andKeys() throws Exception {
        sensor(Sensor.TYPE_LIGHT);
        sensor(Sensor.TYPE_PROXIMITY);
        // Built with no intent, outside any run.
        LightAProximity a = Robolectric.buildActivity(LightAProximity.class).setup().get();
        send(Sensor.TYPE_PROXIMITY, 0);
        send(Sensor.TYPE_PROXIMITY, 5);
        send(Sensor.TYPE_LIGHT, 10);
        assertFalse(enabled(a, R.id.ok_button));
        // The release of Back keeps the screen open; the release of Home finishes it with result
        // 2.
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
        assertEquals(2, shadowOf(a).getResultCode());
    }

    @Test
    public void lightAProximity89_from89Run_withoutPsCalibrationNode_staysFailing() throws Exception {
        sensor(Sensor.TYPE_LIGHT);
        sensor(Sensor.TYPE_PROXIMITY);
        LightAProximity_89 a = Robolectric.buildActivity(LightAProximity_89.class, pcba("LightAProximity_89")).setup().get();
        // /sys/bus/platform/drivers/als_ps/ps_cal_raw is absent here: the check keeps failing.
        assertFalse(enabled(a, R.id.ok_button));
        assertEquals(Color.BLACK, background(a, R.id.out_layout));
        // Two seconds later the check still has not passed.
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertFalse(enabled(a, R.id.ok_button));
        send(Sensor.TYPE_LIGHT, 10);
        send(Sensor.TYPE_LIGHT, 20);
        send(Sensor.TYPE_PROXIMITY, 0);
        send(Sensor.TYPE_PROXIMITY, 5);
        assertEquals(": 20.0 lux", text(a, R.id.light_result));
        assertEquals(": 5.0", text(a, R.id.proximity_result));
        // Light and proximity both changed, yet OK stays disabled.
        assertFalse("the sensor values alone do not pass", enabled(a, R.id.ok_button));
        assertEquals(-1, click(a, R.id.error_button));
    }

    @Test
    public void lightAProximityJz_withoutCalibrationResultFile_staysLocked() throws Exception {
        sensor(Sensor.TYPE_LIGHT);
        sensor(Sensor.TYPE_PROXIMITY);
        // The platform aw551_pcb lists the _jz variant of this screen.
        LightAProximity_jz a = Robolectric.buildActivity(LightAProximity_jz.class, manual("aw551_pcb", "LightAProximity_jz")).setup().get();
        assertFalse(enabled(a, R.id.adjust_blackcard));
        // Starting the calibration writes 0 to sys.debug.psensor_test.
        a.findViewById(R.id.adjust_start).performClick();
        assertEquals("0", SystemProperties.get("sys.debug.psensor_test"));
        // /data/sensors (the calibration daemon's answer) is absent here: 20 polls find nothing.
        ShadowLooper.idleMainLooper(4500, MILLISECONDS);
        // With no answer read, the value shows -1.0 and no pass or fail toast appears.
        assertEquals("Value:-1.0", text(a, R.id.adjust_start_result));
        assertFalse(ShadowToast.showedToast("Calibration passed") || ShadowToast.showedToast("Calibration failed"));
        assertFalse(enabled(a, R.id.adjust_blackcard));
        send(Sensor.TYPE_LIGHT, 10);
        send(Sensor.TYPE_LIGHT, 20);
        send(Sensor.TYPE_PROXIMITY, 0);
        send(Sensor.TYPE_PROXIMITY, 5);
        // Without a passed black card calibration the readings are not even shown.
        assertEquals("readings wait for the black card calibration", "", text(a, R.id.light_result));
        assertFalse(enabled(a, R.id.ok_button));
        assertEquals(-1, click(a, R.id.error_button));
    }

    @Test
    public void lightSensor_fromPlatformList_aChangePasses() throws Exception {
        sensor(Sensor.TYPE_LIGHT);
        // The platform msm7x27a_qrd_pcb lists LightSensor on its grid.
        LightSensor a = Robolectric.buildActivity(LightSensor.class, manual("msm7x27a_qrd_pcb", "LightSensor")).setup().get();
        send(Sensor.TYPE_LIGHT, 5);
        // The same value twice is no change, so OK stays disabled until 50 arrives.
        send(Sensor.TYPE_LIGHT, 5);
        assertFalse(enabled(a, R.id.ok_button));
        send(Sensor.TYPE_LIGHT, 50);
        assertEquals(": 50.0 lux", text(a, R.id.light_result));
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals(1, click(a, R.id.ok_button));
    }

    @Test
    public void proximity_fromManualGrid_aChangePasses() throws Exception {
        sensor(Sensor.TYPE_PROXIMITY);
        Proximity a = Robolectric.buildActivity(Proximity.class, manual("unknown", "Proximity")).setup().get();
        // Before any reading the label shows without a value.
        assertEquals("Proximity:", text(a, R.id.info));
        // Distance 1 gives a black background; the move to 0 turns it blue and enables OK.
        send(Sensor.TYPE_PROXIMITY, 1);
        assertEquals(Color.BLACK, background(a, R.id.out_layout));
        assertFalse(enabled(a, R.id.ok_button));
        send(Sensor.TYPE_PROXIMITY, 0);
        assertEquals("Proximity: 0.0", text(a, R.id.info));
        assertEquals(Color.BLUE, background(a, R.id.out_layout));
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals(1, click(a, R.id.ok_button));
    }

    @Test
    public void hallSensor_fromManualGrid_theHallKeyPasses_andTheVolumeComesBack() throws Exception {
        // Starting at volume 3 makes both the raise to full and the later return visible.
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<HallSensor> c = Robolectric.buildActivity(HallSensor.class, manual("unknown", "HallSensor")).setup();
        HallSensor a = c.get();
        // Opening the hall screen raises music to full volume and turns on the speakerphone.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(enabled(a, R.id.ok_button));
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
        // Neither the press nor the release of Home leaves this screen.
        assertFalse("Home stays on this screen", a.isFinishing());
        // A press of key code 132 enables OK and turns the area black; a press of 131 turns it
        // blue.
        key(a, KeyEvent.ACTION_DOWN, 132);
        assertTrue(enabled(a, R.id.ok_button));
        assertEquals(Color.BLACK, background(a, R.id.widget31));
        key(a, KeyEvent.ACTION_DOWN, 131);
        assertEquals(Color.BLUE, background(a, R.id.widget31));
        assertEquals(1, click(a, R.id.ok_button));
        // Only after the full teardown are the volume and the speakerphone back as before.
        c.pause().stop().destroy();
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(am.isSpeakerphoneOn());
    }
}
