/*
 * Supplies Led2Base with green as the colour, plus the green LED title and blink-hint string
 * resources.
 */
package com.velrolia.midtest;

import android.graphics.Color;

public class GreenLed2 extends Led2Base {

	@Override
	public int getColor() {
		return Color.GREEN;
	}

	@Override
	public int getTitleString() {
		return R.string.greenledtest;
	}

	@Override
	public int getHintString() {
		return R.string.greenledblink;
	}
}
