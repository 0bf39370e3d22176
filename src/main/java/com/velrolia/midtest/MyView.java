/*
 * Draws two filled circles of radius 60 whose centres live in static fields. They are gray, and
 * drawn again in blue when the static flag mEvent is set. The static setters let other code move
 * the circles and toggle the flag without holding the view. The setters only store values, so
 * changes appear at the next onDraw.
 */
package com.velrolia.midtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

class MyView extends View {
	private String TAG = "MyView";

	/**
	 * Positions are static, so creating any MyView resets the shared centres to (150,100) and
	 * (150,300) for every instance.
	 */
	public MyView (Context context, AttributeSet attrs) {	
		super(context, attrs);
		Log.d(TAG, "MyView");
		x1 = 150;
		y1 = 100;
		x2 = 150;
		y2 = 300;
	}
	private static Paint paint;
	public static float x1, x2;
	public static float y1, y2;
	public static boolean mEvent;
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		// A fresh Paint is built on every draw, so the previous pass's settings never carry over.
		paint = new Paint();
		paint.setAntiAlias(true); 
		paint.setStyle(Style.FILL);  
		paint.setColor(Color.GRAY);  
		// Gray is always painted first. The blue pass below covers the same two circles exactly
		// when the flag is true.
		canvas.drawCircle(x1, y1, 60, paint);
		canvas.drawCircle(x2, y2, 60, paint);
		if (mGetEvent()) {
			paint.setColor(Color.BLUE);  
			canvas.drawCircle(x1, y1, 60, paint);
			canvas.drawCircle(x2, y2, 60, paint);
		}

		Shader mShader=new LinearGradient(0,0,100,100,
				new int[]{
						Color.RED,Color.GREEN,Color.BLUE,Color.YELLOW//重复这四颜色
				}
				,null,Shader.TileMode.REPEAT);  //TileMode 代表重复

		paint.setShader(mShader);
	}
	public boolean mGetEvent() {
		return mEvent;
	}
    /**
     * Static so that callers without a view reference can switch the circle colour used on the
     * next draw.
     */
    public static void mSetEvent(boolean event) {
        mEvent = event;
    }

	
	
	public static void mSetEvevtX1(float x) {
		x1 = x;
	}
	public static void mSetEvevtY1(float y) {
		y1 = y;
	}
	public static void mSetEvevtX2(float x) {
		x2 = x;
	}
	public static void mSetEvevtY2(float y) {
		y2 = y;
	}
	
	
	public float mGetEvevtX1() {
		return x1;
	}
	public float mGetEvevtY1() {
		return y1;
	}
	public float mGetEvevtX2() {
		return x2;
	}
	public float mGetEvevtY2() {
		return y2;
	}
}
