// Stand-in for the vendor's dual-SIM phone (com.android.internal.telephony.gemini.GeminiPhone):
// the default phone of the device's phone process. The host (stubs/host) makes it; called members
// only. The modem keeps the barcode that AT+EGMR=1,5 writes in gsm.serial, where phoneEx reads it.
package com.android.internal.telephony.gemini;

import android.os.AsyncResult;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import com.android.internal.telephony.Phone;

public class GeminiPhone extends Phone {
    private static final String WRITE_BARCODE = "AT+EGMR=1,5,\"";

    /** Phone type of SIM 1, from the per-slot list in gsm.current.phone-type (1 GSM, 2 CDMA). */
    public int getPhoneType() {
        String type = TelephonyManager.getTelephonyProperty(0, "gsm.current.phone-type", "1");
        return type.isEmpty() ? 1 : Integer.parseInt(type.trim());
    }

    /** The radio's band mode, as setBandMode last set it. */
    private int mBandMode;

    /** Sets the radio's band mode; replies to response when it is not null. */
    public void setBandMode(int bandMode, Message response) {
        mBandMode = bandMode;
        if (response != null) {
            AsyncResult.forMessage(response, null, null);
            response.sendToTarget();
        }
    }

    /** Phone number of SIM 1, the one the telephony service reports. */
    public String getLine1Number() {
        return TelephonyManager.getDefault().getLine1Number();
    }

    /** Signal strength of SIM 1, the one the telephony service reports; an empty one before any. */
    public SignalStrength getSignalStrength() {
        SignalStrength strength = TelephonyManager.getDefault().getSignalStrength();
        return strength != null ? strength : new SignalStrength();
    }

    /**
     * MIN of the CDMA subscription (IMSI_S): the last 10 digits of SIM 1's subscriber id; null without
     * one (or with one too short to hold it).
     */
    public String getCdmaMin() {
        String imsi = TelephonyManager.getDefault().getSubscriberId();
        return imsi == null || imsi.length() < 10 ? null : imsi.substring(imsi.length() - 10);
    }

    /** Sends AT commands to the modem; the modem here knows the barcode write only. */
    public void invokeOemRilRequestStrings(String[] strings, Message response) {
        Throwable error = null;
        String command = strings[0];
        if (command.startsWith(WRITE_BARCODE) && command.endsWith("\"")) {
            SystemProperties.set("gsm.serial", command.substring(WRITE_BARCODE.length(), command.length() - 1));
        } else {
            error = new IllegalArgumentException("ERROR " + command);
        }
        if (response != null) {
            AsyncResult.forMessage(response, null, error);
            response.sendToTarget();
        }
    }
}
