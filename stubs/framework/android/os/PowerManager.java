// Stand-in for the device-maker's framework: the members its build adds to PowerManager.
// Partial class: MergeFramework adds these members to android-all's PowerManager.
package android.os;

public final class PowerManager {
    private int mBacklightBrightness;
    private boolean mButtonLight;

    /** Sets the panel backlight directly (0-255); kept here, as the device keeps it in its driver. */
    public void setBacklightBrightness(int brightness) {
        mBacklightBrightness = brightness;
    }

    /** Switches the key backlight on or off; kept here, as the device keeps it in its driver. */
    public void setButtonLight(boolean on) {
        mButtonLight = on;
    }
}
