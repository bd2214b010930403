package com.briletec.controls;

import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/**
 * The Material circular spinner, sized like the standard one so that a view can wrap it.
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {
	private final int size;

	public MaterialProgressDrawable(View parent) {
		super(parent.getContext());
		setStyle(DEFAULT);
		size = Math.round(40 * parent.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}
}
