// Host stand-in, registered for all tests (robolectric.properties): the display surface behind a
// SurfaceView. On the device the window system creates the surface, reports its size and lets the
// app lock a canvas on it; Robolectric's holder gives no canvas (lockCanvas returns null). Here the
// holder locks a canvas on a bitmap of the surface's size and keeps the colour of each frame posted,
// so a test can see what the screen showed. show() does the window system's part.
package com.velrolia.midtest.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private final DisplaySurface holder = new DisplaySurface();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The surface of a SurfaceView. */
    public static DisplaySurface of(SurfaceView view) {
        return ((ShadowDisplaySurfaceView) Shadow.extract(view)).holder;
    }

    public static class DisplaySurface extends FakeSurfaceHolder {
        private final List<Integer> frames = new ArrayList<>();
        private int width = 320;
        private int height = 470;
        private int color;

        /** The window system creates the surface and reports its size. */
        public void show(int width, int height) {
            this.width = width;
            this.height = height;
            for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceCreated(this);
            }
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawRect(RectF rect, Paint paint) {
                    super.drawRect(rect, paint);
                    color = paint.getColor();
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (frames) {
                frames.add(color);
            }
        }

        /** The colour of each frame posted, in order. */
        public List<Integer> frames() {
            synchronized (frames) {
                return new ArrayList<>(frames);
            }
        }
    }
}
