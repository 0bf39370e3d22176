// Host stand-in, registered for all tests (robolectric.properties): on the device the camera sensor
// hands a JPEG to takePicture's callback; Robolectric's ShadowCamera hands an empty array. This
// shadow hands on the picture that a test puts in front of the camera (setPicture). The device also
// opens a camera through the HAL1 call Camera.openLegacy, which ShadowCamera leaves to native code:
// here it opens the camera as Camera.open does.
package com.velrolia.midtest.host;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraSensor extends ShadowCamera {
    private static byte[] picture = new byte[0];

    @RealObject
    private Camera camera;

    /** The JPEG the sensor delivers for the next pictures. */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    @Implementation
    protected static Camera openLegacy(int cameraId, int halVersion) {
        return Camera.open(cameraId);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, camera);
        }
    }
}
