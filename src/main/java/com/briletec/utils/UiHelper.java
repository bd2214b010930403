package com.briletec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public final class UiHelper {

	public static void showActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	public static void showActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}

	public static void showActivity(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public static void showActivity(Fragment fragment, Intent intent) {
		fragment.startActivity(intent);
	}

	/**
	 * The result comes back to the fragment's onActivityResult.
	 */
	public static void showActivity(Fragment fragment, Intent intent, int requestCode) {
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * Shows the dialog tagged with its class name, which findDialog(activity, class) looks up.
	 * Allows state loss, because it may run from a network callback after the state is saved.
	 */
	public static void showDialog(Context context, DialogFragment dialog) {
		((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
				.add(dialog, dialog.getClass().getName()).commitAllowingStateLoss();
	}

	public static DialogFragment findDialog(FragmentActivity activity, String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	public static <T extends DialogFragment> T findDialog(FragmentActivity activity, Class<T> cls) {
		return cls.cast(activity.getSupportFragmentManager().findFragmentByTag(cls.getName()));
	}

	/**
	 * Pops the whole back stack. Once the state is saved, popping would throw, so nothing happens.
	 */
	public static void clearBackStack(FragmentManager fm) {
		if (fm != null && !fm.isStateSaved()) fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Pops the top entry, if any. Once the state is saved, popping would throw, so nothing happens.
	 */
	public static void popBackStack(FragmentManager fm) {
		if (fm != null && !fm.isStateSaved()) fm.popBackStack();
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Runs the action once, after the view's next layout pass.
	 */
	public static void onGlobalLayout(final View view, final Runnable action) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				action.run();
			}
		});
	}

	public static int dpToPx(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int spToPx(Context context, float sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
	}
}
