// Host stand-in, registered for all tests (robolectric.properties): the device's phone process
// makes the default phone at boot; Robolectric makes none, so this hands out one GeminiPhone.
// It is made bare (no radio behind it), as only the vendor members the app calls are used, and
// anew for each application (each test), as the device makes it anew at each boot.
package com.velrolia.midtest.host;

import android.app.Application;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.gemini.GeminiPhone;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import sun.misc.Unsafe;

@Implements(value = PhoneFactory.class, isInAndroidSdk = false)
public class ShadowPhoneFactory {
    private static Phone phone;
    private static Application booted;

    @Implementation
    protected static synchronized Phone getDefaultPhone() throws ReflectiveOperationException {
        if (phone == null || booted != RuntimeEnvironment.getApplication()) {
            booted = RuntimeEnvironment.getApplication();
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            phone = (Phone) ((Unsafe) field.get(null)).allocateInstance(GeminiPhone.class);
        }
        return phone;
    }
}
