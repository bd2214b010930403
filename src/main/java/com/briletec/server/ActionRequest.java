/*
 * Runs a local callback as a request with no action name, turning its return value into a
 * JsResult.
 */
package com.briletec.server;

import com.briletec.server.data.JsResult;

public class ActionRequest extends Request {
	private final Runnable runnable;

	public ActionRequest(Runnable runnable) {
		super(null);
		this.runnable = runnable;
	}

	@Override
	public JsResult call() {
		try {
			Object result = runnable.run();
			// A returned JsResult passes through unchanged; anything else, null included, becomes
			// a success.
			if(result instanceof JsResult) {
				return (JsResult) result;
			}
			JsResult jsResult = JsResult.create(JsResult.SUCCESS);
			jsResult.setObject(result);
			
			return jsResult;
		} catch (Exception e) {
			e.printStackTrace();
			return JsResult.connectionError();
		}
	}

	public interface Runnable {
		Object run();
	}
}
