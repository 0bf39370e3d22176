// Host stand-in for the device's "phoneEx" service: the barcode it reports is the one the modem
// keeps (gsm.serial, written by GeminiPhone's AT+EGMR=1,5); the SIM slots it reports are those the
// telephony service sees.
package com.velrolia.midtest.host;

import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import com.mediatek.common.telephony.ITelephonyEx;
import org.robolectric.RuntimeEnvironment;

public class PhoneExService extends ITelephonyEx.Stub {
    /** The modem's barcode; null when it holds none (gsm.serial unset or empty). */
    @Override
    public String getSerialNumber() {
        String serial = SystemProperties.get("gsm.serial");
        return serial.isEmpty() ? null : serial;
    }

    /** Whether SIM slot simId holds a card, as the telephony service tells it. */
    @Override
    public boolean hasIccCard(int simId) {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        return tm.hasIccCard(simId);
    }
}
