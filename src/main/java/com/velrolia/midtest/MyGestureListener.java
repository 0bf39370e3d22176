/*
 * Turns gesture callbacks into a single-tap callback. onSingleTapUp forwards the tap position,
 * truncated to whole pixels, to the SingleTapListener given at construction, passing a null view
 * and returning true to mark the event handled. Show-press and long-press are only logged.
 */
package com.velrolia.midtest;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    public interface SingleTapListener {
        void onSingleTapUp(View view, int x, int y);
    }

    public MyGestureListener(SingleTapListener tapListener) {
        mTapListener = tapListener;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        Log.d("Focus_GestureListener", "onSingleTapUp++" + ev.toString());
        mTapListener.onSingleTapUp(null, (int) ev.getX(), (int) ev.getY());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent ev) {
        Log.d("Focus_GestureListener", "onShowPress++" + ev.toString());
    }

    @Override
    public void onLongPress(MotionEvent ev) {
        Log.d("Focus_GestureListener", "onLongPress++" + ev.toString());
    }

    private SingleTapListener mTapListener;
}
