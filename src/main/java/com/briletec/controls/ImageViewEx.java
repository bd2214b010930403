package com.briletec.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.briletec.server.ResponseInfo;
import com.briletec.server.data.JsResult;
import com.briletec.server.http.HttpRequest;
import com.briletec.server.listeners.SimpleCallListener;

/**
 * An ImageView that loads its image from a URL in the background.
 */
public class ImageViewEx extends ImageView {
	private String url = null;

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The placeholder shown until the image arrives.
	 */
	public void setImageDrawableDefault(Drawable drawable) {
		setImageDrawable(drawable);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// A spinner placeholder stops once it is replaced.
		Drawable old = getDrawable();
		if (old != drawable && old instanceof Animatable) ((Animatable) old).stop();
		super.setImageDrawable(drawable);
	}

	public void setImageUrl(String url) {
		setImageUrl(url, new SimpleCallListener() {
			@Override
			public void onSuccess(JsResult result) {
				setImageBitmap((Bitmap) result.getObject());
			}
		});
	}

	/**
	 * On success the listener gets the Bitmap as the result's object. A later URL for this view
	 * supersedes one still loading; a null URL loads nothing.
	 */
	public void setImageUrl(final String url, final SimpleCallListener listener) {
		this.url = url;
		if (url == null) return;
		new HttpRequest(url) {
			@Override
			protected JsResult parseResponse(ResponseInfo info) {
				try {
					byte[] body = info.getBody();
					return JsResult.fromObject(BitmapFactory.decodeByteArray(body, 0, body.length));
				} catch (OutOfMemoryError e) {
					return JsResult.create(JsResult.OUT_OF_MEMORY_ERROR);
				}
			}
		}.call(new SimpleCallListener() {
			@Override
			public void onSuccess(JsResult result) {
				if (url.equals(ImageViewEx.this.url)) listener.onSuccess(result);
			}
		});
	}
}
