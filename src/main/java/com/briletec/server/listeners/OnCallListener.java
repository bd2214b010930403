/*
 * Receives a call's outcome, onSuccess or onError by result.isSuccess(), with the answered request
 * set beforehand.
 */
package com.briletec.server.listeners;

import com.briletec.server.Request;
import com.briletec.server.data.JsResult;

public interface OnCallListener {
	void setRequest(Request request);

	Request getRequest();

	void onSuccess(JsResult result);

	void onError(JsResult result);
}
