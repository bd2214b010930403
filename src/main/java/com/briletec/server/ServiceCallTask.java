package com.briletec.server;

import android.os.AsyncTask;

import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.OnCallListener;

/**
 * Runs a request in the background and hands its result to the listener on the main thread.
 */
public class ServiceCallTask extends AsyncTask<Void, Void, JsResult> {
	private final Request request;
	private final OnCallListener listener;

	public ServiceCallTask(Request request, OnCallListener listener) {
		this.request = request;
		this.listener = listener;
	}

	/**
	 * Runs in parallel with other calls, since screens fire several at once.
	 */
	public void executeOnExecutor() {
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected JsResult doInBackground(Void... params) {
		return request.call();
	}

	@Override
	protected void onPostExecute(JsResult result) {
		deliver(listener, result);
	}

	static void deliver(OnCallListener listener, JsResult result) {
		if (listener == null) return;
		if (result.isSuccess()) {
			listener.onSuccess(result);
		} else {
			listener.onError(result);
		}
	}
}
