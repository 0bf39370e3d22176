/*
 * Exercises the version, info and tool screens under Robolectric, opening each with an explicit
 * intent and checking what it shows, which system properties or settings it writes, and how it
 * ends. Version strings go into Build's static fields by reflection and into system properties,
 * and the fallback text the screens show when their device nodes are absent is asserted. text and
 * click come from SimAndVersionTest. Some screens work off the main thread or after a delay, so
 * tests idle the main looper, and in one case sleep, before reading views.
 */
package com.velrolia.midtest;

import static com.velrolia.midtest.SimAndVersionTest.click;
import static com.velrolia.midtest.SimAndVersionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IPowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.view.View;
import android.widget.RadioGroup;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** The version/info screens (item lists, the custom menu) and the tool screens, each started as its list or menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class SimAndVersionToolsTest {
    /**
     * Every screen is built against this Application, and the sleep test reads its settings and
     * sends broadcasts through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Explicit intent plus setup(), so views are filled before return and each call gives a new
     * instance.
     */
    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    @Test
    public void softversion_showsExternalVersionAndPlatform_withoutProcAndSocNodes() {
        // Both fields are set before opening, since the screen shows them right after setup.
        ReflectionHelpers.setStaticField(Build.class, "EXTERNAL", "EXT_V2");
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", "msm7x27a_qrd");
        Softversion soft = open(Softversion.class);
        assertEquals("EXT_V2", text(soft, R.id.external));
        assertEquals("msm7x27a_qrd", text(soft, R.id.hardware));
        // Without the touch-panel node the tp view is hidden rather than shown empty.
        assertEquals(View.GONE, soft.findViewById(R.id.tp).getVisibility());
        assertEquals(1, click(soft, R.id.ok_button));
    }

    @Test
    public void systeminfo_internalVersionNumber_andCustomInternalVersion_showTheBuildVersions() {
        // The three screens below read the same Build fields and properties, so one setup serves
        // them all.
        ReflectionHelpers.setStaticField(Build.class, "INTERNAL", "INT_V7");
        ReflectionHelpers.setStaticField(Build.class, "EXTERNAL", "EXT_V7");
        ReflectionHelpers.setStaticField(Build.class, "BUILDDATE", "2013-01-02 03:04:05 ");
        // Systeminfo shows the arm9 out-version property; InternalVersionNumber shows the mpss
        // property.
        SystemProperties.set("factory.arm9.outversion", "M_OUT_1");
        SystemProperties.set("persist.radio.version.mpssin", "MPSS_1");
        Systeminfo info = open(Systeminfo.class);
        assertEquals(Build.MODEL, text(info, R.id.module));
        assertEquals("INT_V7", text(info, R.id.build));
        assertEquals("EXT_V7", text(info, R.id.external));
        assertEquals("M_OUT_1", text(info, R.id.arm9external));
        assertEquals(-1, click(info, R.id.error_button));

        InternalVersionNumber number = open(InternalVersionNumber.class);
        assertEquals("INT_V7", text(number, R.id.build));
        assertEquals("MPSS_1", text(number, R.id.arm9innernal));
        assertEquals(1, click(number, R.id.ok_button));

        CustomInternalVersion custom = open(CustomInternalVersion.class);
        assertEquals("EXT_V7", text(custom, R.id.external));
        // CustomInternalVersion shows the external build string but hides its external_version
        // row.
        assertEquals(View.GONE, custom.findViewById(R.id.external_version).getVisibility());
        assertEquals(1, click(custom, R.id.ok_button));
    }

    @Test
    public void customSysteminfo_showsModelUnlessCtaBuild() {
        ReflectionHelpers.setStaticField(Build.class, "EXTERNAL", "EXT_V8");
        // Build type user keeps the module row and shows M005 in the external field.
        ReflectionHelpers.setStaticField(Build.class, "LCT_BUILD_TYPE", "user");
        CustomSysteminfo info = open(CustomSysteminfo.class);
        assertEquals(Build.MODEL, text(info, R.id.module));
        assertEquals("EXT_V8", text(info, R.id.build));
        assertEquals("M005", text(info, R.id.external));
        // A CTA_user build shows no module view, so findViewById returns null, while the build row
        // still shows EXTERNAL.
        ReflectionHelpers.setStaticField(Build.class, "LCT_BUILD_TYPE", "CTA_user");
        info = open(CustomSysteminfo.class);
        assertNull(info.findViewById(R.id.module));
        assertEquals("EXT_V8", text(info, R.id.build));
    }

    @Test
    public void customVersionAndSn_withoutTheReadwritenvTool() {
        // CUSTOM_INTERNAL supplies the [VERSION] line of CustomVersionSn.
        ReflectionHelpers.setStaticField(Build.class, "CUSTOM_INTERNAL", "CI_V1");
        Activity version = open(CustomVersion.class);
        // Half a second of looper time lets delayed work run; the screen must still be open
        // afterwards.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull("no NV tool: no stderr, no dialog", ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(version.isFinishing());

        CustomVersionSn sn = open(CustomVersionSn.class);
        // SN and FT fall back to the text NULL.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[VERSION]:CI_V1", text(sn, R.id.version));
        assertEquals("[SN]:NULL", text(sn, R.id.sn));
        assertEquals("[FT]:NULL", text(sn, R.id.ft));
        assertEquals(1, click(sn, R.id.ok_button));
    }

    @Test
    public void devicesInfo_showsOutputReadAfterTheScreenIsUp_laidOutOnTheMainThread() throws Exception {
        DevicesInfo devices = open(DevicesInfo.class);
        // A real sleep gives the screen's own background work time to run, since idling the main
        // looper does not run other threads.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A StreamGobbler of this screen reads two lines from memory; join waits until all are
        // read before the looper is idled.
        Thread output = devices.new StreamGobbler(new java.io.ByteArrayInputStream("tp: true\nlcd: false\n".getBytes()), "Output");
        output.start();
        output.join();
        // The gobbler's text reaches the view through the main looper, so it is idled again before
        // reading.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View info = devices.findViewById(R.id.devicesinfo);
        // Each input line is followed by a blank line, and the Battery vendor line, null here,
        // comes after them.
        assertEquals("tp: true\n\nlcd: false\n\nBattery vendor:null\n\n", text(devices, R.id.devicesinfo));
        assertFalse("the new lines are laid out", info.isLayoutRequested());
    }

    @Test
    public void flashInfo_andDevicesInfo_withoutMtdAndDevicesinfoNodes() {
        FlashInfo flash = open(FlashInfo.class);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(text(flash, R.id.Ram_size), text(flash, R.id.Ram_size).startsWith("Total Ram size : "));
        // Without the flash nodes the flash size reads Fail while RAM size still starts with its
        // label.
        assertEquals("Fail", text(flash, R.id.Flash_size));
        assertEquals(-1, click(flash, R.id.error_button));

        DevicesInfo devices = open(DevicesInfo.class);
        // DevicesInfo without its node must not finish on its own.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(devices.isFinishing());
    }

    @Test
    public void ctsSwitch_opensAndClosesTheCtsMode() {
        CtsSwitch cts = open(CtsSwitch.class);
        // Opening shows the CTS mode as Close and sets strict_op_enable to true.
        assertEquals("Close\n", text(cts, R.id.result));
        assertEquals("true", SystemProperties.get("persist.sys.strict_op_enable"));
        // Ok opens CTS mode: ctstest becomes 1, strict_op_enable false, the text Open and ok
        // disabled; error then shows Close again.
        cts.findViewById(R.id.ok_button).performClick();
        assertEquals("1", SystemProperties.get("persist.sys.yulong.ctstest"));
        assertEquals("Open\n", text(cts, R.id.result));
        assertEquals("false", SystemProperties.get("persist.sys.strict_op_enable"));
        assertFalse(cts.findViewById(R.id.ok_button).isEnabled());
        cts.findViewById(R.id.error_button).performClick();
        assertEquals("Close\n", text(cts, R.id.result));
    }

    @Test
    public void usbAndLogTools_setTheirProperties() {
        OpenPort port = open(OpenPort.class);
        // OpenPort starts as closed; its scheme button writes a USB config with serial_smd and
        // reports opened.
        assertEquals("closed", text(port, R.id.note_textview));
        port.findViewById(R.id.scheme_button).performClick();
        assertEquals("diag,serial_smd,rmnet_bam,adb", SystemProperties.get("sys.usb.config"));
        assertEquals("opened", text(port, R.id.note_textview));

        // Diag writes its own USB config and finishes during setup, with no button pressed.
        Diag diag = open(Diag.class);
        assertTrue(diag.isFinishing());
        assertEquals("diag,serial_cdev,rmnet,adb", SystemProperties.get("sys.usb.config"));

        // Preset so the test can check that switching to root leaves this property as it was.
        SystemProperties.set("persist.sys.usb.config", "mtp,adb");
        User2Root root = open(User2Root.class);
        // Button 2 sets persist.cmcc.secure to 1, and button 1 sets it back to 0.
        root.findViewById(R.id.user2root_button2_button).performClick();
        assertEquals("1", SystemProperties.get("persist.cmcc.secure"));
        assertEquals("mtp,adb", SystemProperties.get("persist.sys.usb.config"));
        assertEquals("Switched to root mode", text(root, R.id.main_textview));
        root.findViewById(R.id.user2root_button1_button).performClick();
        assertEquals("0", SystemProperties.get("persist.cmcc.secure"));

        OpenTcardLog log = open(OpenTcardLog.class);
        // scheme3 turns T-card logging off: logd.enable becomes 0 and logd.extern unknown.
        log.findViewById(R.id.scheme3_button).performClick();
        assertEquals("0", SystemProperties.get("persist.service.logd.enable"));
        assertEquals("unknown", SystemProperties.get("persist.service.logd.extern"));
        assertEquals("Log to T-card off", text(log, R.id.main_textview));
        log.findViewById(R.id.exit_button).performClick();
        assertTrue(log.isFinishing());
    }

    @Test
    public void multimodeSwitch_andOtaSettings_selectWithTheirRadioGroups() {
        // Stored mode 3 checks mode4, and clicking mode1 stores 0.
        SystemProperties.set("persist.yulong.defaultmode", "3");
        MultimodeSwitch mode = open(MultimodeSwitch.class);
        assertEquals(R.id.mode4, ((RadioGroup) mode.findViewById(R.id.prefersel)).getCheckedRadioButtonId());
        mode.findViewById(R.id.mode1).performClick();
        assertEquals("0", SystemProperties.get("persist.yulong.defaultmode"));

        otasettings ota = open(otasettings.class);
        // With no server chosen yet, normal is checked; choosing test and exiting keeps that
        // choice for the next open.
        assertEquals(R.id.normal, ((RadioGroup) ota.findViewById(R.id.prefersel)).getCheckedRadioButtonId());
        ota.findViewById(R.id.test).performClick();
        ota.findViewById(R.id.exit_button).performClick();
        assertTrue(ota.isFinishing());
        ota = open(otasettings.class);
        assertEquals("it reopens on the server picked", R.id.test, ((RadioGroup) ota.findViewById(R.id.prefersel)).getCheckedRadioButtonId());
    }

    @Test
    public void sleep_turnsOnAirplaneMode_andSleepsWhenTheRadioIsOff() {
        // The power service as the device has it, telling which calls reach it.
        List<String> power = new ArrayList<>();
        // Registers a proxy IPowerManager binder; every call on it appends the method name to
        // power and returns null whichever way the ternary goes.
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class, (IPowerManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IPowerManager.class}, (proxy, call, args) -> power.add(call.getName()) ? null : null));
        Sleep sleep = open(Sleep.class);
        // Opening writes AIRPLANE_MODE_ON = 1 and shows the waiting text.
        assertEquals("Turning on airplane mode…", text(sleep, R.id.info));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        // A power-off service state, packed into the broadcast extras, is what moves the screen
        // on.
        ServiceState off = new ServiceState();
        off.setState(ServiceState.STATE_POWER_OFF);
        android.os.Bundle extras = new android.os.Bundle();
        off.fillInNotifierBundle(extras);
        app.sendBroadcast(new Intent(Intent.ACTION_SERVICE_STATE).putExtras(extras));
        ShadowLooper.idleMainLooper();
        assertEquals("Radio off, going to sleep", text(sleep, R.id.info));
        // Only goToSleep reaches the power service; any other call on the binder would also be in
        // the list and fail this.
        assertEquals(Arrays.asList("goToSleep"), power);
    }
}
