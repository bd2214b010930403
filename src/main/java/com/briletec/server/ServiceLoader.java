package com.briletec.server;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.briletec.dialogs.ProgressFragment;
import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.CallListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the calls of CallListeners. A listener is known by its class, which is unique per
 * declaration: a screen re-created after rotation registers a new listener of the same class, and
 * results of calls started through the old one go to it. Results that arrive while the screen is
 * being re-created are held until it registers. All of this happens on the main thread. While a
 * result is handled, the listener's getRequest() is the request that the result answers.
 */
public class ServiceLoader {
	private static final Map<String, WeakReference<CallListener>> registered = new HashMap<>();
	private static final Map<String, List<JsResult>> held = new HashMap<>();

	public static ServiceCallTask execute(Request request, final CallListener listener) {
		final FragmentActivity activity = listener.isWithProgress() && listener.isLive() ? listener.getActivity() : null;
		if (activity != null) ProgressFragment.show(activity);

		ServiceCallTask task = new ServiceCallTask(request, listener) {
			@Override
			protected void onPostExecute(JsResult result) {
				if (activity != null) ProgressFragment.dismiss(activity);
				listener.setRequest(request);
				route(listener, result);
			}
		};
		task.executeOnExecutor();
		return task;
	}

	/**
	 * Called by CallListener.register. Held results follow on a later turn of the message loop, so
	 * the screen can finish restoring its state first.
	 */
	public static void register(final CallListener listener) {
		String key = listener.getClass().getName();
		registered.put(key, new WeakReference<>(listener));
		final List<JsResult> results = held.remove(key);
		if (results != null) {
			new Handler(Looper.getMainLooper()).post(() -> {
				for (JsResult result : results) route(listener, result);
			});
		}
	}

	private static void route(CallListener listener, JsResult result) {
		if (listener.isLive()) {
			ServiceCallTask.deliver(listener, result);
		} else if (listener.isRecreating()) {
			String key = listener.getClass().getName();
			WeakReference<CallListener> ref = registered.get(key);
			CallListener current = ref != null ? ref.get() : null;
			if (current != null && current.isLive()) {
				current.setRequest(listener.getRequest());
				ServiceCallTask.deliver(current, result);
			} else {
				if (!held.containsKey(key)) held.put(key, new ArrayList<JsResult>());
				held.get(key).add(result);
			}
		}
	}
}
