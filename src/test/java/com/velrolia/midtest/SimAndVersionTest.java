/*
 * Drives the SIM, UIM and radio screens under Robolectric the way their item lists start them,
 * faking the telephony state each one reads. That state includes operator name and network type on
 * the app's TelephonyManager shadow, comma-separated per-slot system properties, active
 * subscriptions, per-slot SIM states, and NV items kept in the default phone. Each test opens a
 * screen through open or a dial intent, reads its TextViews through text, and ends it through
 * click, which returns the result code handed to the runner. Shadow state changed later only shows
 * on a screen opened, or sent a broadcast, afterwards.
 */
package com.velrolia.midtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.android.internal.telephony.PhoneFactory;
import com.velrolia.midtest.host.DeviceServices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import android.telephony.SubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

/** The SIM screens (as the item lists start them), the 89 run's SIM item, code 1040's CDMA radio info and BandMode. */
@RunWith(RobolectricTestRunner.class)
public class SimAndVersionTest {
    /**
     * Application every screen here is built against; tm is its TelephonyManager, whose shadow
     * most tests edit before opening a screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Phone type, line number and subscriber id are set on TelephonyManager.getDefault() instead,
     * so which instance a setting goes to matters.
     */
    private final TelephonyManager tm = app.getSystemService(TelephonyManager.class);

    /**
     * Builds the screen with an explicit Intent naming its own class and runs setup(), so it is
     * created, started and resumed and its views are filled before return. Each call makes a fresh
     * instance that reads the shadow state as it stands then.
     */
    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    /**
     * A view that is not a TextView throws ClassCastException, and an id absent from the layout
     * gives null and then a NullPointerException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a button and returns the result code the screen gives its runner. */
    static int click(Activity activity, int id) {
        // A disabled button fails here instead of silently doing nothing on click.
        assertTrue(activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
        // Every button pressed through this helper must finish the screen; the code read back is 1
        // for ok, -1 for error, and -2 for the dual-SIM status error.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void simCard_passesOnARegisteredOperator_failsWithTheSimText() {
        // Pass case: a non-empty operator name registers the SIM, and network type LTE is shown by
        // its name.
        shadowOf(tm).setNetworkOperatorName("CMCC");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        SimCard sim = open(SimCard.class);
        assertEquals("PASS\nNetwork name: CMCC\nNetwork type: LTE\n", text(sim, R.id.testinfo));
        assertEquals(1, click(sim, R.id.ok_button));

        // Only the name changes, network type stays LTE, yet the screen reports FAIL and disables
        // ok, leaving error (-1) as the only exit.
        shadowOf(tm).setNetworkOperatorName("");
        sim = open(SimCard.class);
        assertEquals("FAIL\nSIM not registered\n", text(sim, R.id.testinfo));
        assertFalse(sim.findViewById(R.id.ok_button).isEnabled());
        assertEquals(-1, click(sim, R.id.error_button));
    }

    @Test
    public void uimCard_needsTheOperatorOfSlotOne() {
        shadowOf(tm).setNetworkOperatorName("CT");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
        // UIM pass hinges on this property, not on tm: the fail case below keeps tm's name CT and
        // clears only the property.
        SystemProperties.set("gsm.operator.alpha", "CT");
        UimCard uim = open(UimCard.class);
        // EVDO_A is printed as CDMA - EvDo rev. A.
        assertEquals("PASS\nNetwork name: CT\nNetwork type: CDMA - EvDo rev. A\n", text(uim, R.id.testinfo));
        assertEquals(1, click(uim, R.id.ok_button));

        SystemProperties.set("gsm.operator.alpha", "");
        uim = open(UimCard.class);
        assertEquals("FAIL\nUIM not registered\n", text(uim, R.id.testinfo));
        assertFalse(uim.findViewById(R.id.ok_button).isEnabled());
    }

    @Test
    public void multipleUimCard_passesWithEitherSlotRegistered() {
        // Both properties are comma-separated per slot, field 0 for slot 1 and field 1 for slot 2,
        // so OpA/LTE pair with SIM1 and OpB/GSM with SIM2.
        SystemProperties.set("gsm.network.type", "LTE,GSM");
        SystemProperties.set("gsm.operator.alpha", "OpA,OpB");
        MultipleUimCard dual = open(MultipleUimCard.class);
        assertEquals("PASS\nSIM1 network name: OpA\nSIM1 network type: LTE\nSIM2 network name: OpB\nSIM2 network type: GSM\n",
                text(dual, R.id.testinfo));
        assertEquals(1, click(dual, R.id.ok_button));

        // Empty first field: slot 1 is reported as UIM1 not registered, while slot 2's
        // registration is still enough for PASS.
        SystemProperties.set("gsm.operator.alpha", ",OpB");
        assertEquals("PASS\nUIM1 not registered\nSIM2 network name: OpB\nSIM2 network type: GSM\n",
                text(open(MultipleUimCard.class), R.id.testinfo));
        // The literal text null counts as unregistered just like an empty field; with neither slot
        // named the result is FAIL and ok is disabled.
        SystemProperties.set("gsm.operator.alpha", "null,");
        dual = open(MultipleUimCard.class);
        assertEquals("FAIL\nUIM1 not registered\nUIM2 not registered\n", text(dual, R.id.testinfo));
        assertFalse(dual.findViewById(R.id.ok_button).isEnabled());
    }

    @Test
    public void multipleUimCard2_passesOnTheSecondSlotOfTheOperatorList_failsWithNone() {
        // Two active subscriptions, ids 11 and 12, in slots 0 and 1; putPhoneId maps each id to
        // its phone index and each gets a GSM phone type, and the heading then reads SIM test.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        ShadowSubscriptionManager.putPhoneId(11, 0);
        ShadowSubscriptionManager.putPhoneId(12, 1);
        shadowOf(tm).setCurrentPhoneType(11, TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setCurrentPhoneType(12, TelephonyManager.PHONE_TYPE_GSM);
        SystemProperties.set("gsm.operator.alpha", "OpA,OpB");
        MultipleUimCard2 dual = open(MultipleUimCard2.class);
        assertEquals("SIM test", text(dual, R.id.test));
        String info = text(dual, R.id.testinfo);
        // Slot 2's name is the second field of the operator list; one named slot passes.
        assertTrue(info, info.startsWith("PASS\n"));
        assertTrue(info, info.contains("SIM2 network name: OpB\n"));
        assertEquals(1, click(dual, R.id.ok_button));

        // Empty property: both slots are reported not registered even though both subscriptions
        // remain active.
        SystemProperties.set("gsm.operator.alpha", "");
        dual = open(MultipleUimCard2.class);
        assertEquals("FAIL\nSIM1 not registered\nSIM2 not registered\n", text(dual, R.id.testinfo));
        assertFalse(dual.findViewById(R.id.ok_button).isEnabled());

        // One card, in slot 2: slot 1 has no subscription.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        // The operator list still has two fields; the empty first one belongs to the slot without
        // a subscription, and OpB alone gives PASS.
        SystemProperties.set("gsm.operator.alpha", ",OpB");
        info = text(open(MultipleUimCard2.class), R.id.testinfo);
        assertTrue(info, info.startsWith("PASS\n") && info.contains("OpB\n"));
    }

    @Test
    public void simStatusCheck_passesOnAnInsertedCard_withUimWordingOnCdma() {
        // READY on tm counts as inserted; heading and wording stay SIM while the default instance
        // reports a GSM phone.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        SimStatusCheck check = open(SimStatusCheck.class);
        assertEquals("SIM test", text(check, R.id.test));
        assertEquals("PASS\nSIM card inserted\n", text(check, R.id.testinfo));
        assertEquals(1, click(check, R.id.ok_button));

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // CDMA phone type on the default instance switches both heading and card wording to UIM,
        // while the SIM state itself is still set on tm.
        shadowOf(TelephonyManager.getDefault()).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        check = open(SimStatusCheck.class);
        assertEquals("UIM test", text(check, R.id.test));
        assertEquals("FAIL\nUIM card not inserted\n", text(check, R.id.testinfo));
        assertEquals(-1, click(check, R.id.error_button));
        // getDefault() is one instance for the whole process: give the next test its GSM phone back.
        shadowOf(TelephonyManager.getDefault()).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    @Test
    public void multipleSimStatusCheck_needsBothSlots_errorGivesMinusTwo() {
        DeviceServices.boot();
        // SIM states are per slot index, 0 for SIM1 and 1 for SIM2; PASS here comes with both
        // READY.
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_READY);
        MultipleSimStatusCheck check = open(MultipleSimStatusCheck.class);
        assertTrue(text(check, R.id.testinfo), text(check, R.id.testinfo).startsWith("PASS"));
        assertEquals(1, click(check, R.id.ok_button));

        // Only slot index 1 absent: the text names SIM2, ok is disabled, and this screen's error
        // button gives -2 instead of -1.
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        check = open(MultipleSimStatusCheck.class);
        assertTrue(text(check, R.id.testinfo), text(check, R.id.testinfo).startsWith("FAIL"));
        assertTrue(text(check, R.id.testinfo).contains("SIM2 card not inserted"));
        assertFalse(check.findViewById(R.id.ok_button).isEnabled());
        assertEquals(-2, click(check, R.id.error_button));
    }

    @Test
    public void multipleSimhotswapCheck_followsTheSimIndicatorBroadcast() {
        DeviceServices.boot();
        // Slot 2 starts absent, so the screen opens in FAIL with ok disabled.
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        MultipleSimhotswapCheck check = open(MultipleSimhotswapCheck.class);
        assertTrue(text(check, R.id.testinfo), text(check, R.id.testinfo).startsWith("FAIL"));
        assertFalse(check.findViewById(R.id.ok_button).isEnabled());

        // Changing the shadow state alone is not what the screen is checked against; the
        // SIM_INDICATOR_STATE_CHANGED broadcast follows, and idleMainLooper delivers it before the
        // text is read again.
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_READY);
        app.sendBroadcast(new Intent("android.intent.action.SIM_INDICATOR_STATE_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertTrue(text(check, R.id.testinfo), text(check, R.id.testinfo).startsWith("PASS"));
        assertEquals(1, click(check, R.id.ok_button));
    }

    @Test
    public void dial89_theRunCountsItsSimItemAsABackgroundItem() throws Exception {
        // The run's static mFinished flag is set to true before the run activity is built.
        ReflectionHelpers.setStaticField(PCBATest.class, "mFinished", true);
        DeviceServices.boot();
        // The run is started from the intent the 89 dial produces, after boot.
        PCBATest run = Robolectric.buildActivity(PCBATest.class, SecretCodeTest.dial("89")).setup().get();
        // SimCard must be the last configured item; the run then sets mTestSIM and bit 16 of the
        // mBGTestOK mask, and the & 16 ignores every other bit.
        assertEquals("SimCard", Config.get_item_classname(Config.get_count() - 1));
        assertEquals(true, ReflectionHelpers.getField(run, "mTestSIM"));
        assertEquals(16, (int) ReflectionHelpers.getField(run, "mBGTestOK") & 16);
    }

    /** Puts an NV item in the modem the default phone stands for. */
    private static void writeNv(int item, byte... value) {
        // NV items live in a map on the default phone, created on first write; a later write for
        // the same item replaces the earlier bytes, and HashMap keeps the array itself, not a
        // copy.
        Object phone = PhoneFactory.getDefaultPhone();
        if (ReflectionHelpers.getField(phone, "mNvItems") == null) {
            ReflectionHelpers.setField(phone, "mNvItems", new java.util.HashMap<Integer, byte[]>());
        }
        ReflectionHelpers.<java.util.Map<Integer, byte[]>>getField(phone, "mNvItems").put(item, value);
    }

    @Test
    public void dial1040_showsTheCdmaRadioInfo_fromServiceStateAndNvItems() throws Exception {
        // The IMSI_S line later shows the last ten digits of this subscriber id, 1234567890.
        shadowOf(TelephonyManager.getDefault()).setLine1Number("13800000000");
        shadowOf(TelephonyManager.getDefault()).setSubscriberId("460031234567890");
        // The CDMA signal carries Ec/Io argument -125, which the screen is expected to show as
        // -12; the other technologies are left empty.
        shadowOf(TelephonyManager.getDefault()).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(-80, -125, -90, -100, 6),
                new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        // The asserts below match the two byte pairs from index 2 read low byte first: 0x1B,0x01
        // is 0x011B = 283 for Pri Ch A, and 0x2C,0x01 is 0x012C = 300 for Pri Ch B.
        writeNv(20, (byte) 0, (byte) 0, (byte) 0x1B, (byte) 0x01, (byte) 0x2C, (byte) 0x01);
        // Second byte 1 is expected to show as PRL Enabled Yes.
        writeNv(0x100, (byte) 0, (byte) 1);
        // 0xFF in the middle byte must read as unsigned 255 for Overload Class, not as -1.
        writeNv(37, (byte) 0, (byte) 0xFF, (byte) 0);
        // In the 82-byte home list, bytes 2-3 low byte first give 0x1234 = 4660 and byte 4 gives
        // 7, the first pair printed as 4660 / 7.
        byte[] home = new byte[82];
        home[2] = 0x34;
        home[3] = 0x12;
        home[4] = 7;
        writeNv(259, home);
        // No item is written for Sec Ch A or minimum RSSI yet, so those lines keep their
        // placeholder and 0 values.
        writeNv(255, new byte[40]);

        // The 1040 dial must resolve to FieldRadioInfo; the same intent opens a second screen
        // further down.
        Intent started = SecretCodeTest.dial("1040");
        assertEquals(FieldRadioInfo.class.getName(), started.getComponent().getClassName());
        FieldRadioInfo info = Robolectric.buildActivity(FieldRadioInfo.class, started).setup().get();
        // Runs work the screen posted during setup before its fields are read.
        ShadowLooper.idleMainLooper();
        assertEquals("[Phone number]:13800000000", text(info, R.id.phoneNo));
        assertEquals("[IMSI_S]:1234567890", text(info, R.id.imsi_s));
        assertEquals("[EC/IO]:-12", text(info, R.id.ecio));
        assertEquals("[Pri Ch A]:283", text(info, R.id.PriChA));
        assertEquals("[Pri Ch B]:300", text(info, R.id.PriChB));
        assertEquals("[PRL Enabled]:Yes", text(info, R.id.prlEnabled));
        assertEquals("[Overload Class]:255", text(info, R.id.overloadClass));
        assertTrue(text(info, R.id.homeSidNid), text(info, R.id.homeSidNid).startsWith("[Home SID/NID]:\n\t\t\t4660 / 7\n"));
        assertEquals("a 40-byte lock list is too short for 10 pairs", "[Lock SID/NID]:null", text(info, R.id.lockSidNid));
        assertEquals("items the modem lacks keep their placeholder", "[Sec Ch A]: ", text(info, R.id.SecChA));
        assertEquals("[Min Rx RSSI]:0 dBm   0 asu", text(info, R.id.minRx));

        // SID, NID, MCC and MNC come from this service-state broadcast, not from NV items; 46003
        // splits into MCC 460 and MNC 03, keeping the leading zero.
        ServiceState ss = new ServiceState();
        ss.setOperatorName("China Telecom", "CT", "46003");
        ss.setCdmaSystemAndNetworkId(13824, 1);
        Bundle extras = new Bundle();
        ss.fillInNotifierBundle(extras);
        app.sendBroadcast(new Intent(Intent.ACTION_SERVICE_STATE).putExtras(extras));
        ShadowLooper.idleMainLooper();
        assertEquals("[SID]:13824", text(info, R.id.sid));
        assertEquals("[NID]:1", text(info, R.id.nid));
        assertEquals("[MCC]:460", text(info, R.id.mcc));
        assertEquals("[MNC]:03", text(info, R.id.mnc));
        // Exit only has to finish the screen; no result code is checked.
        info.findViewById(R.id.exit_button).performClick();
        assertTrue(info.isFinishing());

        // A modem that also has the minimum RSSI item: its reply leaves the channels alone.
        writeNv(879, (byte) 0, (byte) 0, (byte) 0x5A, (byte) 0, (byte) 0, (byte) 0);
        info = Robolectric.buildActivity(FieldRadioInfo.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("[Pri Ch A]:283", text(info, R.id.PriChA));
    }

    @Test
    public void bandMode_setsTheRadioBandOfItsTestId() {
        // Opening alone selects the band: after the looper runs, the default phone's mBandMode is
        // 1 and the text reads EURO band.
        BandMode band = open(BandMode.class);
        ShadowLooper.idleMainLooper();
        assertEquals("PASS\nEURO band\n", text(band, R.id.testinfo));
        assertEquals(1, (int) ReflectionHelpers.getField(PhoneFactory.getDefaultPhone(), "mBandMode"));
        assertEquals(1, click(band, R.id.ok_button));
    }
}
