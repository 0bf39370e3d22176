// Host stand-in for the device's boot: registers the vendor services the app looks up by name.
package com.velrolia.midtest.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import com.mediatek.common.telephony.ITelephonyEx;
import com.velrolia.midtest.NvRAMAgent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Registers the NvRAMAgent, phoneEx and mount services, binds the container component to a
 * MediaContainerService, and returns the NvRAM service.
 */
public class DeviceServices {
    public static NvRAMAgentService boot() {
        NvRAMAgentService nvram = new NvRAMAgentService();
        ShadowServiceManager.addBinderService("NvRAMAgent", NvRAMAgent.class, nvram);
        ShadowServiceManager.addBinderService("phoneEx", ITelephonyEx.class, new PhoneExService());
        StorageService.register();
        ComponentName container = new ComponentName("com.android.defcontainer", "com.android.defcontainer.DefaultContainerService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(container), container, new MediaContainerService());
        return nvram;
    }
}
