/*
 * Checks the burn-in run's step timing and how it ends, and checks each screen it starts on its
 * own, using shadows for power, vibrator, audio and media. A proxy around the activity client
 * controller records the request code of every sub-activity that BurnTest closes, so a test can
 * tell which step was closed. step() advances the fake clock and takes at most one started step at
 * a time. The platform static field is overwritten per test and restored afterwards. Screens that
 * work on worker threads are awaited in real time while the looper runs.
 */
package com.velrolia.midtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IActivityClientController;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The burn-in run (*#*#9999#*#*) and the screens it runs: Lcd5Color (item lcd_test), FieldKeyboardLight,
 * FieldMotor, MicRecLoopBack (also *#*#7000#*#*, item micrectest), FieldSpeaker.
 */
@RunWith(RobolectricTestRunner.class)
public class BurnTestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Request codes BurnTest closes with finishActivity, as the system sees them. */
    private final List<Integer> closed = new ArrayList<>();
    /**
     * The controller in place before the proxy, put back after each test so that later tests use
     * the unwrapped one.
     */
    private IActivityClientController previous;
    /**
     * Value of the static field when the test instance was made; startBurn overwrites the field
     * and restoreSystem writes this value back.
     */
    private final String platform = Build.LCT_HARDWARE_PLATFORM;

    /**
     * The proxy forwards every call unchanged but first records the third argument of
     * finishSubActivity, which is the request code that BurnTest's finishActivity passes on.
     */
    @Before
    public void recordClosedSteps() throws Exception {
        IActivityClientController system = ActivityTaskManager.getService().getActivityClientController();
        previous = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IActivityClientController.class}, (proxy, m, args) -> {
                    if (m.getName().equals("finishSubActivity")) {
                        closed.add((Integer) args[2]);
                    }
                    return m.invoke(system, args);
                }));
    }

    @After
    public void restoreSystem() {
        ActivityClient.setActivityClientController(previous);
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platform);
    }


    /**
     * Stores 77 as the brightness setting and turns the button light on before create, so the
     * tests can see BurnTest override both and later restore them.
     */
    private BurnTest startBurn(String platform) throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platform);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        ActivityController<BurnTest> c = Robolectric.buildActivity(BurnTest.class, SecretCodeTest.dial("9999"));
        c.get().getSystemService(PowerManager.class).setButtonLight(true);
        BurnTest burn = c.create().start().resume().get();
        shadowOf(app).clearNextStartedActivities(); // the receiver's start of BurnTest
        return burn;
    }

    /** Lets ms pass; returns the step BurnTest started meanwhile as "code Class", or null. */
    private static String step(Activity burn, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        IntentForResult r = shadowOf(burn).getNextStartedActivityForResult();
        if (r == null) {
            return null;
        }
        assertNull("one step at a time", shadowOf(burn).getNextStartedActivityForResult());
        // getShortClassName gives ".Lcd5Color" for a class in the app's package, so substring(1)
        // drops the dot. Steps started by an action, such as the camera step, are shown by that
        // action and the camera extra instead.
        return r.requestCode + " " + (r.intent.getComponent() != null ? r.intent.getComponent().getShortClassName().substring(1)
                : r.intent.getAction() + " camera=" + r.intent.getStringExtra("camera"));
    }

    /**
     * Checks one full turn. Step 0 starts after 100 ms, and each next step starts exactly 10 s
     * after the one before, with nothing at 9999 ms. With seven steps, starts come at 0.1, 10.1 …
     * 60.1 s, the last step is closed at 70.1 s with nothing new, and step 0 returns at 70.2 s.
     */
    private void assertCycle(BurnTest burn, String... steps) {
        assertNull(step(burn, 0));
        assertEquals("0 " + steps[0], step(burn, 100));
        for (int i = 1; i <= steps.length; i++) {
            assertNull(step(burn, 9999));
            assertEquals(i < steps.length ? i + " " + steps[i] : null, step(burn, 1));
            assertEquals("the step before is closed", Integer.valueOf(i - 1), closed.get(closed.size() - 1));
        }
        assertEquals("wraps round", "0 " + steps[0], step(burn, 100));
    }

    /**
     * Reads the backlight level held in the PowerManager instance's mBacklightBrightness field;
     * buttonLight reads mButtonLight the same way.
     */
    private static int brightness(Activity a) {
        return ReflectionHelpers.getField(a.getSystemService(PowerManager.class), "mBacklightBrightness");
    }

    private static boolean buttonLight(Activity a) {
        return ReflectionHelpers.getField(a.getSystemService(PowerManager.class), "mButtonLight");
    }

    /**
     * On aw550_pcb the run holds a wake lock, sets the backlight to 100 and turns off the button
     * light that startBurn turned on. The last of its seven steps is started by a capture action
     * with camera=back.
     */
    @Test
    public void burnTest_fromCode9999_runsEachStepTenSecondsInTurn() throws Exception {
        BurnTest burn = startBurn("aw550_pcb");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(100, brightness(burn));
        assertFalse(buttonLight(burn));
        assertCycle(burn, "Lcd5Color", "FieldKeyboardLight", "FieldMotor", "MicRecLoopBack", "FieldSpeaker", "Receive",
                "android.media.action.PROJECT_MODE_CAPTURE camera=back");

        // A step that returns ends its wait at once, whatever its result.
        assertNull(step(burn, 5000));
        // Result 1 arrives 5 s into the Lcd5Color slot: FieldKeyboardLight starts 1 ms later with
        // code 1, code 0 is closed, and the run stays open.
        shadowOf(burn).receiveResult(new Intent(burn, Lcd5Color.class), 1, new Intent());
        assertEquals("1 FieldKeyboardLight", step(burn, 1));
        assertEquals(Integer.valueOf(0), closed.get(closed.size() - 1));
        assertFalse(burn.isFinishing());
    }

    /**
     * Without the keyboard light step the codes shift, so FieldMotor is code 1 and the turn wraps
     * after six steps, at 60.2 s.
     */
    @Test
    public void burnTest_aw551Pcb_hasNoKeyboardLightStep() throws Exception {
        assertCycle(startBurn("aw551_pcb"), "Lcd5Color", "FieldMotor", "MicRecLoopBack", "FieldSpeaker", "Receive",
                "android.media.action.PROJECT_MODE_CAPTURE camera=back");
    }

    /**
     * After screen-off the run finishes at the next step time. Across six 10 s waits at most one
     * more step may start, step 0 and any started step must be closed, and the wake lock, the
     * stored brightness of 77 and the light off must all be restored.
     */
    @Test
    public void burnTest_screenOff_endsRunAndRestoresSettings() throws Exception {
        BurnTest burn = startBurn("aw550_pcb");
        assertEquals("0 Lcd5Color", step(burn, 100));
        shadowOf(burn.getSystemService(PowerManager.class)).setIsScreenOn(false);
        List<Integer> started = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            String s = step(burn, 10000);
            if (s != null) {
                started.add(Integer.valueOf(s.split(" ")[0]));
            }
            assertTrue("ends at the next step time", burn.isFinishing());
        }
        assertTrue("the run goes on with the screen off: " + started, started.size() <= 1);
        assertTrue("a step is left open: " + started, closed.contains(0) && closed.containsAll(started));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(77, brightness(burn));
        assertFalse(buttonLight(burn));
    }

    /**
     * The 11 s idle runs from 1 s before 12 h to 10 s after it, so it covers both 12 h itself and
     * the step time that follows.
     */
    @Test
    public void burnTest_endsAfterTwelveHours() throws Exception {
        BurnTest burn = startBurn("aw550_pcb");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12).minusSeconds(1));
        assertFalse(burn.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(burn.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(77, brightness(burn));
        int last = shadowOf(burn).peekNextStartedActivityForResult().requestCode; // the latest start
        assertEquals("the last step is closed", Integer.valueOf(last), closed.get(closed.size() - 1));
        shadowOf(app).clearNextStartedActivities();
        assertNull(step(burn, 60000));
    }

    /**
     * The first run ends at 10.1 s and the second starts about an hour later. The check falls
     * about 12 h 1 min after the first start but only 11 h 1 min into the second, so an end still
     * timed from the first run would fail it.
     */
    @Test
    public void burnTest_startedAgainAfterAnEarlyEnd_isNotEndedByTheFirstRunsTime() throws Exception {
        BurnTest first = startBurn("aw550_pcb");
        PowerManager pm = first.getSystemService(PowerManager.class);
        shadowOf(pm).setIsScreenOn(false);
        step(first, 10100);
        assertTrue(first.isFinishing());
        shadowOf(pm).setIsScreenOn(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        BurnTest again = startBurn("aw550_pcb");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(11).plusMinutes(1));
        assertFalse(again.isFinishing());
    }

    /**
     * Each of the three screens gets surfaceCreated by hand, since nothing fires the fake holder's
     * callbacks. The colours run in real time, hence Thread.sleep, and waitFor then lets them
     * finish. Ok gives 1, error gives -1, and HOME, swallowed while the colours run, gives 2
     * afterwards.
     */
    @Test
    public void lcd5Color_asItemLcdTest_offersPassFailAgainAfterTwelveSeconds() throws Exception {
        List<Lcd5Color> screens = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Lcd5Color lcd = Robolectric.buildActivity(Lcd5Color.class, new Intent(app, Lcd5Color.class)).setup().get();
            SurfaceHolder holder = ((SurfaceView) lcd.findViewById(R.id.lcd_preview)).getHolder();
            ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks().forEach(c -> c.surfaceCreated(holder));
            screens.add(lcd);
        }
        Lcd5Color home = screens.get(2);
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertFalse("HOME is swallowed while the colours run", home.isFinishing());
        Thread.sleep(11000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("six colours take 12 s", home.findViewById(R.id.ok_button));
        waitFor(() -> screens.stream().allMatch(lcd -> lcd.findViewById(R.id.error_button) != null));

        screens.get(0).findViewById(R.id.ok_button).performClick();
        screens.get(1).findViewById(R.id.error_button).performClick();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        for (int i = 0; i < 3; i++) {
            assertTrue(screens.get(i).isFinishing());
            assertEquals(new int[] {1, -1, 2}[i], shadowOf(screens.get(i)).getResultCode());
        }
    }

    /**
     * Samples taken every 500 ms show off at 0 and 0.5 s, on at 1 s, off at 1.5 s and on at 2 s.
     * After destroy the light must be off and stay off.
     */
    @Test
    public void fieldKeyboardLight_asBurnStep_blinksKeyLightUntilClosed() {
        ActivityController<FieldKeyboardLight> c =
                Robolectric.buildActivity(FieldKeyboardLight.class, new Intent(app, FieldKeyboardLight.class)).setup();
        List<Boolean> light = new ArrayList<>();
        light.add(buttonLight(c.get()));
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            light.add(buttonLight(c.get()));
        }
        assertEquals(Arrays.asList(false, false, true, false, true), light);
        c.get().findViewById(R.id.exit_button).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertFalse(buttonLight(c.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("no blink after close", buttonLight(c.get()));
    }

    /**
     * Repeat index 1 makes the vibrator loop from the 300 entry, so the first 100 ms delay happens
     * once. Pause must cancel the vibration, resume must restart it, and destroy must stop it.
     */
    @Test
    public void fieldMotor_asBurnStep_vibratesPatternWhileShown() {
        ActivityController<FieldMotor> c = Robolectric.buildActivity(FieldMotor.class, new Intent(app, FieldMotor.class)).setup();
        Vibrator vibrator = c.get().getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] {100, 300, 150, 400}, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
        c.pause();
        assertTrue(shadowOf(vibrator).isCancelled());
        c.resume();
        assertTrue(shadowOf(vibrator).isVibrating());
        c.get().findViewById(R.id.exit_button).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /**
     * Registers the raw testmusic URI as 200 ms long with no preparation delay, so the shadow
     * player can prepare it. The user volume of 3 is set before setup so that its return after
     * destroy can be checked.
     */
    @Test
    public void fieldSpeaker_asBurnStep_playsTestMusicLoudOnSpeaker() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.testmusic),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        ActivityController<FieldSpeaker> c = Robolectric.buildActivity(FieldSpeaker.class, new Intent(app, FieldSpeaker.class));
        AudioManager am = c.get().getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        c.setup();
        MediaPlayer player = c.get().myPlayer1;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(am.isSpeakerphoneOn());

        c.get().findViewById(R.id.exit_button).performClick();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        c.pause().stop().destroy();
        assertFalse(player.isPlaying());
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(am.isSpeakerphoneOn());
    }

    /** Waits for a screen's worker thread (real time) while the main looper runs. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms real sleep plus 400 ms of looper time, about 5 s real and 40
        // s simulated. The final assert fails the test if the condition is never met.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The fake microphone yields only 0x5a bytes, and compareAndSet from false keeps heard true
     * once such audio reaches a track. The screen must set music volume to a third of max by
     * integer division, so a maximum of 15 gives 5, and turn the speakerphone off. Pressing ok
     * must then give result 1 and restore the volume of 4.
     */
    @Test
    public void micRecLoopBack_fromCode7000_loopsMicToReceiver() throws Exception {
        AtomicBoolean heard = new AtomicBoolean();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0x5a);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.compareAndSet(false, data[0] == 0x5a));
        ActivityController<MicRecLoopBack> c = Robolectric.buildActivity(MicRecLoopBack.class, SecretCodeTest.dial("7000"));
        AudioManager am = c.get().getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        am.setSpeakerphoneOn(true);
        MicRecLoopBack mic = c.setup().get();
        assertEquals(app.getString(R.string.blow_from_mic_to_rec), ((TextView) mic.findViewById(R.id.info)).getText().toString());
        int third = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3;
        waitFor(() -> heard.get() && am.getStreamVolume(AudioManager.STREAM_MUSIC) == third);
        assertFalse(am.isSpeakerphoneOn());

        mic.findViewById(R.id.ok_button).performClick();
        assertFalse(mic.findViewById(R.id.error_button).isEnabled());
        waitFor(mic::isFinishing);
        assertEquals(1, shadowOf(mic).getResultCode());
        assertEquals("the user's volume is back", 4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * A plug broadcast with state 1 shows the remove-earphone text in opaque red, and state 0
     * clears it. Leaving the screen through pause and stop finishes it with result 0.
     */
    @Test
    public void micRecLoopBack_warnsOfHeadset_andEndsWithZeroWhenLeft() throws Exception {
        ActivityController<MicRecLoopBack> c =
                Robolectric.buildActivity(MicRecLoopBack.class, new Intent(app, MicRecLoopBack.class)).setup();
        TextView warning = c.get().findViewById(R.id.rm_headset);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.remove_earphone), warning.getText().toString());
        assertEquals(0xffff0000, warning.getCurrentTextColor());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", warning.getText().toString());

        c.pause().stop();
        waitFor(c.get()::isFinishing);
        assertEquals(0, shadowOf(c.get()).getResultCode());
    }
}
