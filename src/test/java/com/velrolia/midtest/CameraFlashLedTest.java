/*
 * Robolectric tests that reach each camera, flash and LED screen the way a user does: through the
 * PCBA run opened by dialling 89, or a manual-test menu opened by 87 or 88 for a chosen hardware
 * platform. pcbaItem and manualItem click through those screens and return the intent that starts
 * the target screen, and open builds that screen from the intent. The tests then check what the
 * screen shows and what it sets on the shadow camera, system properties or notifications. clickFor
 * and homeFor read the result code the screen finishes with. Static state is shared between tests
 * (the camera table, Build's platform field, the run flags, the sensor picture), and tearDown puts
 * it back after each test.
 */
package com.velrolia.midtest;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.velrolia.midtest.host.DeviceServices;
import com.velrolia.midtest.host.ShadowCameraSensor;
import com.velrolia.midtest.host.ShadowDisplaySurfaceView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Camera, flash and LED screens, each from the run or menu that lists it. */
@RunWith(RobolectricTestRunner.class)
public class CameraFlashLedTest {
    /**
     * The Robolectric application, queried for activities started outside a given screen, for its
     * content resolver and for the notification service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test overwrites the field through
     * reflection, so tearDown can restore it.
     */
    private final String platform = Build.LCT_HARDWARE_PLATFORM;

    /**
     * Static fields outlive a single test, so each one that a test or helper may change is put
     * back here.
     */
    @After
    public void tearDown() {
        HandTest.mIsRunning = false;
        HandTestAgain.mIsRunning = false;
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platform);
        // ShadowCamera keeps its cameras and their parameters in statics
        ShadowCamera.clearCameraInfo();
        // Emptying the parameter map makes a camera opened in a later test start with fresh
        // parameters; without it the preview-size list removed in
        // backCameraFocus_withoutPreviewSizes would stay removed.
        ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
        // An empty picture, so the JPEG set by frontCameraClick does not reach a later test.
        ShadowCameraSensor.setPicture(new byte[0]);
    }

    /** Dials 89 and passes each item of the PCBA run until the screen of this class starts. */
    private Intent pcbaItem(String cls) throws Exception {
        // Device services are booted before the run is built, and the dialled intent is the one a
        // secret-code receiver would start.
        DeviceServices.boot();
        ReflectionHelpers.setStaticField(PCBATest.class, "mFinished", true);
        Activity run = Robolectric.buildActivity(PCBATest.class, SecretCodeTest.dial("89")).setup().get();
        // At most 30 items are passed; if the class has not been started by then the helper gives
        // up with an AssertionError.
        for (int i = 0; i < 30; i++) {
            IntentForResult next = shadowOf(run).getNextStartedActivityForResult();
            if (next.intent.getComponent().getClassName().equals("com.velrolia.midtest." + cls)) {
                return next.intent;
            }
            // Code 1 is what the ok buttons here return, so each earlier item is reported as
            // passed and the run goes on to start the next one.
            shadowOf(run).receiveResult(next.intent, 1, null);
        }
        throw new AssertionError(cls + " not in the PCBA run");
    }

    /** Dials 87 (or 88 for the "again" list), taps the manual run and the button of this class. */
    private Intent manualItem(String platformName, String cls, boolean again) throws Exception {
        // The platform is set before the menu and run are built, because the test names tie each
        // screen to the list of one platform.
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platformName);
        Class<? extends Activity> menuClass = again ? CombileAgain.class : Combile.class;
        Class<? extends Activity> runClass = again ? HandTestAgain.class : HandTest.class;
        PreferenceActivity menu = (PreferenceActivity) Robolectric.buildActivity(
                menuClass, SecretCodeTest.dial(again ? "88" : "87")).setup().get();
        ListView list = menu.getListView();
        // There is no break, so every entry with the matching title is clicked; the first activity
        // it started is taken below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = ((Preference) list.getAdapter().getItem(i)).getTitle().toString();
            if (title.equals(again ? "Manual test again" : "Manual test")) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The menu starts the run screen with a plain start, so it is read from the application
        // rather than from the menu activity.
        Intent start = shadowOf(app).getNextStartedActivity();
        Activity hand = Robolectric.buildActivity(runClass, start).setup().get();
        TableLayout table = hand.findViewById(R.id.tablelayout);
        // Every button is clicked in row order; each click's for-result start is popped and
        // compared, and a click that starts nothing for result gives null and is skipped.
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                row.getChildAt(c).performClick();
                IntentForResult item = shadowOf(hand).getNextStartedActivityForResult();
                if (item != null && item.intent.getComponent().getClassName().equals("com.velrolia.midtest." + cls)) {
                    return item.intent;
                }
            }
        }
        throw new AssertionError(cls + " not in the list of " + platformName);
    }

    /**
     * The screen class is known only from the intent's component name, so it is loaded by name and
     * cast unchecked; setup runs create, start and resume.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /**
     * Reads the text of a view that must be a TextView; any other view type throws
     * ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button, requires that the click finishes the screen and returns its result code: in
     * these tests ok gives 1, error gives -1 and reset gives 2.
     */
    private static int clickFor(Activity a, int id) {
        a.findViewById(id).performClick();
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultCode();
    }

    /**
     * Sends a full Home press; 0 stands for "still open", so a screen that finished with result
     * code 0 would read the same.
     */
    private static int homeFor(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        return a.isFinishing() ? shadowOf(a).getResultCode() : 0;
    }

    /**
     * Registers camera info in ShadowCamera's static table, which tearDown clears; the l6140 case
     * adds id 1 a second time and expects the new orientation to be used.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Screens keep their camera in differently named private fields (mCameraDevice, camera), so
     * the field is read by name.
     */
    private static Camera camera(Activity a, String field) {
        return ReflectionHelpers.getField(a, field);
    }

    // ---- the project-mode capture screens (the maker's camera app is absent here)

    @Test
    public void captureScreens_withoutTheCameraApp_showCannotFindAndFail_andForwardTheAppsResult() throws Exception {
        // Each row gives the class, whether it sits in the "again" list, the expected camera extra
        // and the expected shut extra.
        Object[][] screens = {
            {"BackCamera", false, "back", false}, {"FrontCamera", false, "front", false},
            {"BackCameraAndGallery", true, "back", true}, {"FrontCameraAndGallery", true, "front", true},
        };
        for (Object[] s : screens) {
            String cls = (String) s[0];
            Intent item = manualItem("unknown", cls, (Boolean) s[1]);

            // with an app for the action (the maker's camera): its 1/-1/2 is forwarded, any other code fails after 2 s
            Activity withApp = open(item).get();
            // Before checkActivities is switched on, the capture intent can be started even though
            // nothing in the test app handles it, so the request can be inspected.
            IntentForResult capture = shadowOf(withApp).getNextStartedActivityForResult();
            assertEquals(cls, "android.media.action.PROJECT_MODE_CAPTURE", capture.intent.getAction());
            assertEquals(cls, s[2], capture.intent.getStringExtra("camera"));
            assertEquals(cls, s[3], capture.intent.getBooleanExtra("shut", false));
            // A result of 2 from the capture app is passed straight through as the screen's own
            // result.
            shadowOf(withApp).receiveResult(capture.intent, 2, null);
            assertEquals(cls, 2, shadowOf(withApp).getResultCode());
            // A cancelled capture (code 0) shows Fail but keeps the screen open; only after the
            // 2-second delay does it finish with -1.
            Activity cancelled = open(item).get();
            shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, 0, null);
            assertEquals(cls, "Fail", text(cancelled, R.id.info));
            assertFalse(cls, cancelled.isFinishing());
            ShadowLooper.idleMainLooper(2, SECONDS);
            assertEquals(cls, -1, shadowOf(cancelled).getResultCode());

            // as here, no app: the screen says so and fails after 2 s
            shadowOf(app).checkActivities(true);
            Activity screen = open(item).get();
            assertEquals(cls, "Cannot find the camera", text(screen, R.id.info));
            ShadowLooper.idleMainLooper(2, SECONDS);
            assertTrue(cls, screen.isFinishing());
            assertEquals(cls, -1, shadowOf(screen).getResultCode());
            // Switched off again so the next row's first open can start its capture intent.
            shadowOf(app).checkActivities(false);
        }
        // Checked once after every row has run; the expected value is the one the capture screens
        // leave.
        assertEquals("0", SystemProperties.get("debug.lsc_mgr.opt123"));
    }

    // ---- BackCameraActivity: the standard capture app, from the 89 run

    @Test
    public void backCameraActivity_fromPcbaRun_withoutCameraApp_failsAndWithAPictureShowsIt() throws Exception {
        Intent item = pcbaItem("BackCameraActivity");
        // Without a capture app the screen fails at once, and its ok button stays disabled, so
        // only the error button can end it.
        shadowOf(app).checkActivities(true);
        ActivityController<Activity> absent = open(item);
        // The property reads "1" while the screen is alive and "0" after destroy, so the screen
        // sets it on creation and clears it on teardown.
        assertEquals("1", SystemProperties.get("persist.sys.camcal_change"));
        assertEquals("Fail", text(absent.get(), R.id.testinfo));
        assertFalse(absent.get().findViewById(R.id.ok_button).isEnabled());
        assertEquals(-1, clickFor(absent.get(), R.id.error_button));
        absent.pause().stop().destroy();
        assertEquals("0", SystemProperties.get("persist.sys.camcal_change"));
        shadowOf(app).checkActivities(false);

        // a capture app that writes the picture into the row it was given
        Activity screen = open(item).get();
        // The capture request is expected to carry no facing extra, flash mode "on" and an output
        // URI.
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertFalse(capture.hasExtra("android.intent.extras.CAMERA_FACING"));
        assertEquals("on", capture.getStringExtra("flash-mode"));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // Registering the JPEG at the output URI plays the part of the capture app writing its
        // picture, so the screen can decode it after RESULT_OK.
        shadowOf(app.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg(64, 48)));
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(screen.findViewById(R.id.ok_button).isEnabled());
        assertNotNull(((ImageView) screen.findViewById(R.id.captured_image)).getDrawable());
        assertEquals(1, clickFor(screen, R.id.ok_button));
    }

    /**
     * Builds a solid blue w by h bitmap compressed as JPEG at quality 90; frontCameraClick uses
     * its 64 by 48 size to tell whether the picture was turned.
     */
    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    // ---- BackTestCameraFocus (+ MidFocusOverlayManager), from the msm7x27a list

    @Test
    public void backCameraFocus_fromQrdList_tapFocusesAndShowsTheResult() throws Exception {
        // Camera 0 faces back with a sensor orientation of 90, which the screen is expected to
        // copy to its display orientation.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Intent item = manualItem("msm7x27a_qrd_pcb", "BackTestCameraFocus", false);
        ActivityController<Activity> run = open(item);
        Activity screen = run.get();
        Camera cam = camera(screen, "mCameraDevice");
        Camera.Parameters p = cam.getParameters();
        assertEquals("denoise-on", p.getDenoise());
        assertEquals(1920, p.getPreviewSize().width);
        assertEquals(1080, p.getPictureSize().height);
        assertEquals(90, shadowOf(cam).getDisplayOrientation());
        // Preview is expected to have started once 300 ms of the main looper have run.
        ShadowLooper.idleMainLooper(300, MILLISECONDS);
        assertTrue(shadowOf(cam).isPreviewing());

        ImageView focus = screen.findViewById(R.id.camera_focus);
        assertEquals(View.INVISIBLE, focus.getVisibility());
        // A tap at (200, 400) is expected to request autofocus and place the focus icon at (20,
        // 100).
        tap(screen, 200, 400);
        assertTrue(shadowOf(cam).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, focus.getVisibility());
        assertEquals(R.drawable.focus, shadowOf(focus.getDrawable()).getCreatedFromResId());
        assertEquals(20f, focus.getX(), 0f);
        assertEquals(100f, focus.getY(), 0f);
        // The focus callback picks the icon: true gives the success drawable, false the failure
        // drawable.
        shadowOf(cam).invokeAutoFocusCallback(true, cam);
        assertEquals(R.drawable.focus_succes, shadowOf(focus.getDrawable()).getCreatedFromResId());
        ShadowLooper.idleMainLooper(1, SECONDS);
        tap(screen, 100, 300);
        shadowOf(cam).invokeAutoFocusCallback(false, cam);
        assertEquals(R.drawable.focus_fail, shadowOf(focus.getDrawable()).getCreatedFromResId());
        // Five seconds after the failed focus the icon is hidden again.
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals(View.INVISIBLE, focus.getVisibility());
        // released on pause, opened and previewing again on resume
        run.pause().resume();
        assertTrue(shadowOf(cam).isReleased());
        assertTrue(shadowOf((Camera) camera(screen, "mCameraDevice")).isPreviewing());
        assertEquals("Home is swallowed", 0, homeFor(screen));
        assertEquals(1, clickFor(screen, R.id.ok_button));
    }

    @Test
    public void backCameraFocus_withoutPreviewSizes_hidesThePreviewAndShowsTheTitle() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // Opening camera 0 here creates its stored parameters; removing the preview-size list
        // there is what the screen sees when it opens the same id.
        Camera first = Camera.open(0);
        first.getParameters().remove("preview-size-values");
        first.release();
        Activity screen = open(manualItem("msm7x27a_qrd_pcb", "BackTestCameraFocus", false)).get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.camera_preview).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.title).getVisibility());
        assertEquals("Cannot connect to the camera", text(screen, R.id.title));
        assertEquals(-1, clickFor(screen, R.id.error_button));
    }

    /**
     * Down and up 50 ms apart at the same point, then the main looper is idled so work posted by
     * the touch handler runs.
     */
    private static void tap(Activity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    // ---- FrontTestCamera (+ CameraID), from the msm7x27a list

    @Test
    public void frontTestCamera_fromQrdList_previewsTheFrontCamera_andReleasesItOnPause() throws Exception {
        // Both cameras are registered so the screen must pick the front-facing one, id 1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Intent item = manualItem("msm7x27a_qrd_pcb", "FrontTestCamera", false);
        ActivityController<Activity> run = open(item);
        Camera cam = camera(run.get(), "mCameraDevice");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(cam).isPreviewing());
        // With a front sensor at 270 the display orientation is still expected to be 90.
        assertEquals(90, shadowOf(cam).getDisplayOrientation());
        assertEquals("denoise-on", cam.getParameters().getDenoise());
        assertEquals(1920, cam.getParameters().getPreviewSize().width);
        run.pause();
        assertTrue(shadowOf(cam).isReleased());
        run.resume();
        assertEquals(1, clickFor(run.get(), R.id.ok_button));

        // l6140 takes the orientation CameraID works out: a front sensor at 180 on an unturned display
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", "l6140_pcb");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 180);
        Activity l6140 = open(item).get();
        assertEquals(180, shadowOf((Camera) camera(l6140, "mCameraDevice")).getDisplayOrientation());
        assertEquals(-1, clickFor(l6140, R.id.error_button));
    }

    // ---- FrontTestCameraClick, from the ae760 list

    @Test
    public void frontCameraClick_fromAe760List_tapTakesAPictureAndEnablesOk() throws Exception {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Intent item = manualItem("ae760_pcb", "FrontTestCameraClick", false);
        Activity screen = open(item).get();
        // This screen keeps its camera in a field named camera, not mCameraDevice.
        Camera cam = camera(screen, "camera");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(cam).isPreviewing());
        assertEquals("first size at least 720 wide", 800, cam.getParameters().getPictureSize().width);
        assertFalse(screen.findViewById(R.id.ok_button).isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.camera_focus).getVisibility());
        // ShadowCameraSensor.setPicture supplies the JPEG the screen receives when it takes a
        // picture on a tap.
        ShadowCameraSensor.setPicture(jpeg(64, 48));
        screen.findViewById(R.id.preview).performClick();
        assertTrue(screen.findViewById(R.id.ok_button).isEnabled());
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv)).getDrawable()).getBitmap();
        // The 64 by 48 picture is shown as 48 wide and 64 high, a quarter turn.
        assertEquals("turned upright", 48, shown.getWidth());
        assertEquals(64, shown.getHeight());
        // Reset ends the screen with 2 and frees the camera.
        assertEquals(2, clickFor(screen, R.id.reset_button));
        assertTrue(shadowOf(cam).isReleased());
    }

    @Test
    public void frontCameraClick_afterTheSurfaceIsDestroyed_tapTakesNoPicture() throws Exception {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ActivityController<Activity> run = open(manualItem("ae760_pcb", "FrontTestCameraClick", false));
        SurfaceView preview = run.get().findViewById(R.id.preview);
        ShadowDisplaySurfaceView.DisplaySurface surface = ShadowDisplaySurfaceView.of(preview);
        // The callbacks are called over a copy of the list, so a callback that removes itself does
        // not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceDestroyed(surface);
        }
        run.pause().resume();
        // After the surface is gone, the tap is expected to take no picture, so ok stays disabled.
        preview.performClick();
        assertFalse(run.get().findViewById(R.id.ok_button).isEnabled());
        assertEquals(-1, clickFor(run.get(), R.id.error_button));
    }

    // ---- flash screens

    @Test
    public void flash_fromManualRun_lightsTheBackTorch_andTurnsItOffOnOk() throws Exception {
        Activity screen = open(manualItem("unknown", "Flash", false)).get();
        // Flash keeps its camera in a static field; the test expects it to be null again once ok
        // has turned the torch off and released the camera.
        Camera cam = ReflectionHelpers.getStaticField(Flash.class, "camera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("The flash LED is on: check that it lights", text(screen, R.id.info));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        assertTrue(shadowOf(cam).isPreviewing());
        assertEquals("Home is swallowed", 0, homeFor(screen));
        assertEquals(1, clickFor(screen, R.id.ok_button));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
        assertTrue(shadowOf(cam).isReleased());
        assertNull(ReflectionHelpers.getStaticField(Flash.class, "camera"));
    }

    @Test
    public void frontFlash_fromManualRun_lightsCamera1Torch() throws Exception {
        ActivityController<Activity> run = open(manualItem("unknown", "FrontFlash", false));
        Activity screen = run.get();
        // FrontFlash also keeps a static camera; after resume a new camera is stored there, so it
        // is read again.
        Camera cam = ReflectionHelpers.getStaticField(FrontFlash.class, "camera");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        // left without a button: the torch goes off and the camera is freed, and lit again on return
        run.pause();
        assertTrue(shadowOf(cam).isReleased());
        run.resume();
        cam = ReflectionHelpers.getStaticField(FrontFlash.class, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        assertEquals(-1, clickFor(screen, R.id.error_button));
        assertTrue(shadowOf(cam).isReleased());
    }

    @Test
    public void flashFileScreens_fromAe760List_showTheirLed_withoutFlashLedNode() throws Exception {
        // Each row is a screen class and the text its info view should show.
        String[][] screens = {{"Flash_FileBack", "Back flash LED 0"}, {"Flash_FileBack2", "Back flash LED 1"},
                {"Flash_FileFront", "Front flash LED"}};
        for (String[] s : screens) {
            ActivityController<Activity> run = open(manualItem("ae760_pcb", s[0], false));
            assertEquals(s[0], s[1], text(run.get(), R.id.info));
            // /sys/android_camera/sensor is absent here: the LED is left alone; the camera torch is on
            assertNull(ReflectionHelpers.getField(run.get(), "mFlashLedWriter"));
            // The torch is checked through Flash's static camera field for each of these screens.
            Camera cam = ReflectionHelpers.getStaticField(Flash.class, "camera");
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
            run.pause().resume();
            assertEquals(s[0], 1, clickFor(run.get(), R.id.ok_button));
        }
    }

    @Test
    public void torchScreens_fromAw551List_pulseTheirTorchProperties() throws Exception {
        // Each row is a screen class, its info text and the torch index used in the property
        // names.
        String[][] screens = {{"Flash0", "Torch 0 is on: check that it lights", "0"},
                {"Flash1", "Torch 1 is on: check that it lights", "1"}};
        for (String[] s : screens) {
            Intent item = manualItem("aw551_pcb", s[0], false);
            Activity screen = open(item).get();
            assertEquals(s[1], text(screen, R.id.info));
            assertTrue(screen.findViewById(R.id.ok_button).isEnabled());
            // While the screen is open the _on property reads "0" and the _off property is still
            // empty.
            assertEquals("0", SystemProperties.get("sys.debug.torch" + s[2] + "_on"));
            assertEquals("", SystemProperties.get("sys.debug.torch" + s[2] + "_off"));
            // Home ends these screens with 2 and sets the _off property to "0".
            assertEquals(2, homeFor(screen));
            assertEquals("0", SystemProperties.get("sys.debug.torch" + s[2] + "_off"));
            assertEquals(-1, clickFor(open(item).get(), R.id.error_button));
        }
    }

    // ---- LED screens (the sysfs LED nodes are absent here)

    @Test
    public void ledScreens_withoutLedNodes_showOpenFail_andOnlyTheButtonsEnd() throws Exception {
        // The first three columns are the platform, the class and whether it sits in the "again"
        // list.
        Object[][] screens = {
            {"unknown", "Led", false, "LED test"},
            {"ae550_pcb", "Redled", false, "Red LED test"}, {"ae550_pcb", "Greenled", false, "Green LED test"},
            {"ae550_pcb", "Blueled", false, "Blue LED test"}, {"ae770_pcb", "WhiteLed", false, "White LED test"},
        };
        for (Object[] s : screens) {
            Intent item = manualItem((String) s[0], (String) s[1], (Boolean) s[2]);
            Activity screen = open(item).get();
            assertEquals(s[1] + "", "Cannot open the LED files", text(screen, R.id.test));
            // Home leaves these screens open, so only their buttons end them.
            assertEquals("nothing blinks without the nodes", 0, homeFor(screen));
            assertEquals(1, clickFor(screen, R.id.ok_button));
            assertEquals(-1, clickFor(open(item).get(), R.id.error_button));
        }
    }

    @Test
    public void led3Color_fromPcbaList_withoutLedNodes_endsByButtons_andStepsThroughBlue() throws Exception {
        Activity screen = open(pcbaItem("Led3Color")).get();
        assertEquals("", text(screen, R.id.main_textview));
        assertEquals(0, homeFor(screen));
        assertEquals(1, clickFor(screen, R.id.ok_button));
        // the step count runs off, red, green, blue, then again from off
        ReflectionHelpers.setStaticField(Led3Color.class, "mCount", 0);
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            ReflectionHelpers.callInstanceMethod(screen, "FlashLedMethod");
            steps.append((int) ReflectionHelpers.getStaticField(Led3Color.class, "mCount"));
        }
        // Starting at 0, five steps give 1, 2, 3, then back to 0, then 1: the count wraps after 3.
        assertEquals("12301", steps.toString());
    }

    @Test
    public void greenLed2_fromAe770List_blinksTheNotificationLightWhileShown() throws Exception {
        Intent item = manualItem("ae770_pcb", "GreenLed2", false);
        ActivityController<Activity> run = open(item);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The screen posts its blinking light as a notification with this id; pause cancels it.
        Notification n = shadowOf(nm).getNotification(20140302);
        assertEquals(Color.GREEN, n.ledARGB);
        assertEquals(400, n.ledOnMS);
        assertEquals("Green LED test", text(run.get(), R.id.test));
        assertEquals("The green LED blinks", text(run.get(), R.id.testinfo));
        run.pause();
        assertNull(shadowOf(nm).getNotification(20140302));
        run.resume();
        // Once resumed, Home ends the screen with 2.
        assertEquals(2, homeFor(run.get()));
        assertEquals(1, clickFor(open(item).get(), R.id.ok_button));
    }

    @Test
    public void fieldLed_fromFieldTestMenu_withoutLedNodes_exitCloses() throws Exception {
        // The field-test menu is built without a dialled intent, and its entry is found by the
        // class its intent targets.
        PreferenceActivity menu = (PreferenceActivity) Robolectric.buildActivity(FieldTest.class).setup().get();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("com.velrolia.midtest.FieldLED".equals(((Preference) list.getAdapter().getItem(i)).getIntent().getComponent().getClassName())) {
                shadowOf(list).performItemClick(i);
            }
        }
        Activity screen = open(shadowOf(app).getNextStartedActivity()).get();
        assertTrue(screen instanceof FieldLED);
        // 600 ms of the main looper are run before the key is sent.
        ShadowLooper.idleMainLooper(600, MILLISECONDS);
        // Back is consumed and leaves the screen open; only the exit button finishes it.
        assertTrue("Back is swallowed", screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.exit_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
