/*
 * Keeps the request it is given and does nothing with either outcome; subclasses override what
 * they need.
 */
package com.briletec.server.listeners;

import com.briletec.server.Request;
import com.briletec.server.data.JsResult;

/**
 * A listener tied to no screen: errors are ignored.
 */
public class SimpleCallListener implements OnCallListener {
	private Request request = null;

	@Override
	public void setRequest(Request request) {
		this.request = request;
	}

	@Override
	public Request getRequest() {
		return request;
	}

	@Override
	public void onSuccess(JsResult result) {
	}

	/**
	 * With this left empty, a failed image load in ImageViewEx keeps the placeholder.
	 */
	@Override
	public void onError(JsResult result) {
	}
}
