// Host stand-in, registered for all tests (robolectric.properties): Robolectric's telephony shadow
// keeps each slot's SIM state but leaves TelephonyManager.hasIccCard() to the telephony service,
// which it does not run (so a card is never seen). On the device a slot holds a card whenever its
// SIM state is known and not ABSENT; this shadow answers from the SIM state the shadow keeps.
package com.velrolia.midtest.host;

import android.telephony.TelephonyManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowIccTelephonyManager extends ShadowTelephonyManager {
    @Implementation
    protected boolean hasIccCard() {
        return present(getSimState());
    }

    @Implementation
    protected boolean hasIccCard(int slotIndex) {
        return present(getSimState(slotIndex));
    }

    private static boolean present(int state) {
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }
}
