// Host stand-in, registered for all tests (robolectric.properties): the GL surface behind a
// GLSurfaceView (Gyroscope's turning square). ShadowDisplaySurfaceView serves every SurfaceView's
// holder, so a GLSurfaceView needs a shadow of that kind too. As with Robolectric's own
// GLSurfaceView shadow, pausing and resuming the GL thread do nothing: there is no GL here, and the
// renderer's frames (GyroRenderer's GL calls) are the host's, not drawn.
package com.velrolia.midtest.host;

import android.opengl.GLSurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class ShadowGLDisplaySurfaceView extends ShadowDisplaySurfaceView {
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
