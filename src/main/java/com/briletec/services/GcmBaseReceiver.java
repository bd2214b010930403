package com.briletec.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a push message, extras included, to the service that the subclass names.
 */
public abstract class GcmBaseReceiver extends BroadcastReceiver {

	public abstract String getServiceClass();

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setComponent(new ComponentName(context.getPackageName(), getServiceClass())));
	}
}
