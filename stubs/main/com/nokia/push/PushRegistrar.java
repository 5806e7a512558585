// Stand-in for the Nokia X push client library: a small stand-in written from this app's callers.
// register() hands out a stored registration id and delivers it to the app's own PushIntentService.
package com.nokia.push;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public class PushRegistrar extends GCMRegistrar {

	private static final String SERVICE = "PushIntentService";

	public static void register(Context context, String... senderIds) {
		register(context, SERVICE, "com.nokia.pushnotifications.intent.REGISTRATION");
	}

	public static String getRegistrationId(Context context) {
		return prefs(context, SERVICE).getString(REGISTRATION_ID, "");
	}

	public static void setRegisteredOnServer(Context context, boolean registered) {
		prefs(context, SERVICE).edit().putBoolean(REGISTERED, registered).apply();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context, SERVICE).getBoolean(REGISTERED, false);
	}
}
