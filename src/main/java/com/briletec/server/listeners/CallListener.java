package com.briletec.server.listeners;

import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.briletec.dialogs.AlertFragment;
import com.briletec.server.ServiceLoader;
import com.briletec.server.data.JsResult;

/**
 * A listener bound to a screen. Calls made through it show a progress dialog unless turned off,
 * errors end in an alert, and results reach the listener that the screen registered last, also
 * after the screen was re-created (see ServiceLoader).
 */
public class CallListener extends SimpleCallListener {
	private boolean withProgress = true;
	private Fragment fragment = null;
	// The activity given or registered, or the fragment's activity when it registered
	private FragmentActivity activity = null;

	public CallListener() {
	}

	public CallListener(boolean withProgress) {
		this.withProgress = withProgress;
	}

	public CallListener(FragmentActivity activity) {
		this.activity = activity;
	}

	public CallListener(FragmentActivity activity, boolean withProgress) {
		this.activity = activity;
		this.withProgress = withProgress;
	}

	/**
	 * No caller passes progressResId; the progress dialog shows no text.
	 */
	public CallListener(FragmentActivity activity, Integer progressResId) {
		this.activity = activity;
	}

	public CallListener(FragmentActivity activity, boolean withProgress, Integer progressResId) {
		this(activity, withProgress);
	}

	public void register(Fragment owner) {
		fragment = owner;
		activity = owner.getActivity();
		ServiceLoader.register(this);
	}

	public void register(FragmentActivity owner) {
		activity = owner;
		ServiceLoader.register(this);
	}

	public void setWithProgress(boolean withProgress) {
		this.withProgress = withProgress;
	}

	public boolean isWithProgress() {
		return withProgress;
	}

	public FragmentActivity getActivity() {
		return fragment != null ? fragment.getActivity() : activity;
	}

	/**
	 * True while the owner can take callbacks. A listener bound to no screen always can.
	 */
	public boolean isLive() {
		FragmentActivity current = getActivity();
		return fragment == null && activity == null || current != null && !isDestroyed(current);
	}

	/**
	 * True when the owner is gone only because its activity is being re-created, so that a new
	 * listener of the same kind is to be registered.
	 */
	public boolean isRecreating() {
		return activity != null && isDestroyed(activity) && !activity.isFinishing();
	}

	private static boolean isDestroyed(FragmentActivity activity) {
		return activity.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
	}

	@Override
	public void onError(JsResult result) {
		processError(result);
	}

	protected void processError(JsResult result) {
		AlertFragment.create().setMessage(result.getErrorStringRes()).show(getActivity());
	}
}
