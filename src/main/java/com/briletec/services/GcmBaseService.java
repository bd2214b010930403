package com.briletec.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Takes the push messages that GcmBaseReceiver forwards, one at a time on a worker thread.
 */
public abstract class GcmBaseService extends IntentService {

	public GcmBaseService() {
		super("GcmBaseService");
	}

	public abstract void processNotification(Bundle bundle);

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null) processNotification(extras);
	}
}
