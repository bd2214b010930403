package com.briletec.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * A modal spinner, one per activity however many calls wait on it. The count and the dialog are
 * kept per activity class, so that an activity re-created meanwhile inherits them: the dialog
 * restored there is the one that the last dismiss closes.
 */
public class ProgressFragment extends DialogFragment {
	private static final String TAG = ProgressFragment.class.getName();
	private static final Map<String, Integer> counts = new HashMap<>();
	private static final Map<String, ProgressFragment> shown = new HashMap<>();

	public static void show(Activity activity) {
		String key = activity.getClass().getName();
		Integer count = counts.get(key);
		counts.put(key, count == null ? 1 : count + 1);
		if (count == null) {
			ProgressFragment fragment = new ProgressFragment();
			fragment.setCancelable(false);
			shown.put(key, fragment);
			((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
					.add(fragment, TAG).commitAllowingStateLoss();
		}
	}

	public static void dismiss(Activity activity) {
		String key = activity.getClass().getName();
		Integer count = counts.remove(key);
		if (count != null && count > 1) {
			counts.put(key, count - 1);
		} else {
			ProgressFragment fragment = shown.remove(key);
			if (fragment != null && fragment.isAdded()) fragment.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog restored after re-creation takes over, or goes at once if the calls are done.
		String key = getActivity().getClass().getName();
		if (counts.containsKey(key)) {
			shown.put(key, this);
		} else {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(getActivity()));
		return dialog;
	}
}
