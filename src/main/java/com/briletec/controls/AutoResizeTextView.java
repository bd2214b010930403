package com.briletec.controls;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks its text below the size set in the layout until it fits the width on one line.
 */
public class AutoResizeTextView extends TextView {
	private final float maxSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxSize = getTextSize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(maxSize);
		float textWidth = paint.measureText(getText().toString());
		// The text width grows in proportion to the size. Setting an unchanged size does nothing.
		float size = width > 0 && textWidth > width ? maxSize * width / textWidth : maxSize;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
