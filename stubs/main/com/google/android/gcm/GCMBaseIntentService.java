// Stand-in for the legacy GCM client library (gcm.jar): a small stand-in written from this app's callers.
// It hands the REGISTRATION and RECEIVE intents that reach the app's service to the callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("PushIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	// Matches on the action's last part, so the Nokia stand-in shares this dispatch.
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (action.endsWith(".REGISTRATION")) {
			if (intent.hasExtra("registration_id")) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.hasExtra("unregistered")) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else if (intent.hasExtra("error")) {
				onError(this, intent.getStringExtra("error"));
			}
		} else if (action.endsWith(".RECEIVE")) {
			onMessage(this, intent);
		}
	}
}
