// Stand-in for the device-maker's framework: the members its build adds to Camera.Parameters.
// Partial class: MergeFramework adds setDenoise/getDenoise to android-all's Camera$Parameters;
// the other members below are only declared so that this file compiles (android-all has them).
package android.hardware;

public class Camera {
    Camera() {
    }

    public class Parameters {
        private Parameters() {
        }

        /** Sets the driver's noise reduction ("denoise-on" / "denoise-off"), kept with the other parameters. */
        public void setDenoise(String value) {
            set("denoise", value);
        }

        /** Returns the noise-reduction value set last, or null. */
        public String getDenoise() {
            return get("denoise");
        }

        public void set(String key, String value) {
        }

        public String get(String key) {
            return null;
        }
    }
}
