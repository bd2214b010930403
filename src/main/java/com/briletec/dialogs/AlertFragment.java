package com.briletec.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * An alert built fluently. Texts are kept in the arguments, so they survive re-creation; listeners
 * do not, and screens set them again on the dialog they find by tag.
 */
public class AlertFragment extends DialogFragment {
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String POSITIVE = "positive";
	private static final String NEGATIVE = "negative";

	private DialogInterface.OnClickListener positiveListener = null;
	private DialogInterface.OnClickListener negativeListener = null;
	private String tag = null;

	public static AlertFragment create() {
		AlertFragment fragment = new AlertFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	public AlertFragment setTitle(String title) {
		getArguments().putString(TITLE, title);
		return this;
	}

	public AlertFragment setMessage(String message) {
		getArguments().putString(MESSAGE, message);
		return this;
	}

	public AlertFragment setMessage(int resId) {
		getArguments().putInt(MESSAGE, resId);
		return this;
	}

	public AlertFragment setPositiveText(String text) {
		getArguments().putString(POSITIVE, text);
		return this;
	}

	public AlertFragment setPositiveText(int resId) {
		getArguments().putInt(POSITIVE, resId);
		return this;
	}

	public AlertFragment setNegativeText(String text) {
		getArguments().putString(NEGATIVE, text);
		return this;
	}

	public AlertFragment setNegativeText(int resId) {
		getArguments().putInt(NEGATIVE, resId);
		return this;
	}

	public AlertFragment setPositiveListener(DialogInterface.OnClickListener listener) {
		positiveListener = listener;
		return this;
	}

	public AlertFragment setNegativeListener(DialogInterface.OnClickListener listener) {
		negativeListener = listener;
		return this;
	}

	public AlertFragment setTag(String tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * Allows state loss, because results of network calls may arrive after the state is saved.
	 */
	public void show(Activity activity) {
		if (activity == null || activity.isFinishing()) return;
		((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
				.add(this, tag).commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The listeners are read at click time, as a screen may set them after the dialog is built.
		DialogInterface.OnClickListener click = (dialog, which) -> {
			DialogInterface.OnClickListener listener =
					which == DialogInterface.BUTTON_POSITIVE ? positiveListener : negativeListener;
			if (listener != null) listener.onClick(dialog, which);
		};
		CharSequence positive = text(POSITIVE);
		return new AlertDialog.Builder(getActivity())
				.setTitle(text(TITLE))
				.setMessage(text(MESSAGE))
				.setPositiveButton(positive != null ? positive : getString(android.R.string.ok), click)
				.setNegativeButton(text(NEGATIVE), click)
				.create();
	}

	// A text set either as a string or as a string resource
	private CharSequence text(String key) {
		Object value = getArguments().get(key);
		return value instanceof Integer ? getString((Integer) value) : (CharSequence) value;
	}
}
