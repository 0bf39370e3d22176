/*
 * Tracks tap-to-focus state and mirrors it to a FocusUI. A tap marks focusing, places the
 * indicator and asks the Listener to autofocus; onAutoFocus then records success or failure and
 * refreshes the UI.
 */
package com.velrolia.midtest;

public class MidFocusOverlayManager {
	public interface FocusUI {
		public void onFocusStarted();
		public void onFocusSucceeded(boolean timeOut);
		public void onFocusFailed(boolean timeOut);
		public void setFocusPosition(int x, int y);
	}

	public interface Listener {
		public void autoFocus();
	}
	
	private boolean mZslEnabled = false;
	private boolean mTouchAFRunning = false;
	private FocusUI mUI;
	private int mState = 0;
	private Listener mListener;
    public MidFocusOverlayManager(Listener listener,FocusUI ui) {
    	mListener =listener;
    	mUI = ui;
    } 
    
    public void setState(int state) {
    	mState = state;
    }
    
    public void onSingleTapUp(int x, int y) {
		setState(FOCUSING);
		// The tap point is shifted by fixed offsets before it reaches the UI.
		mUI.setFocusPosition(x-180, y-300);
		mListener.autoFocus();
		updateFocusUI();
    }
    
    public void onAutoFocus(boolean focused) {
		if (focused) {
			mState = FOCUSED;
		} else {
			mState = FOCUSFAIL;
		}
		updateFocusUI();
    }
    
    /**
     * The initial state 0 and any other unmatched value trigger no UI call, and timeOut is always
     * passed as false.
     */
    public void updateFocusUI() {
		if (mState == FOCUSED) {
			mUI.onFocusSucceeded(false);
		} else if (mState == FOCUSFAIL) {
			mUI.onFocusFailed(false);
		} else if (mState == FOCUSING) {
			mUI.onFocusStarted();
		}
	}
    
    protected static final int FOCUSING = 1;
	protected static final int FOCUSED = 3;
	protected static final int FOCUSFAIL = 4;
}
