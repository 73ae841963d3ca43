/*
 * Reads the font when the view is built, so MainActivity.onCreate must already have loaded it.
 */
package com.BraveBex.Fonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.BraveBex.Activities.MainActivity;

/**
 * A TextView in the app's font, MainActivity.customFont.
 */
public class CustomTextViewNormal extends TextView {

	public CustomTextViewNormal(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(MainActivity.customFont);
	}
}
