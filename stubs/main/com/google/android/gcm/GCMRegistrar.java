// Stand-in for the legacy GCM client library (gcm.jar): a small stand-in written from this app's callers.
// register() hands out a stored registration id and delivers it to the app's own GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GCMRegistrar {

	protected static final String REGISTRATION_ID = "registration_id";
	protected static final String REGISTERED = "registered_on_server";
	private static final String SERVICE = "GCMIntentService";

	public static void register(Context context, String... senderIds) {
		register(context, SERVICE, "com.google.android.c2dm.intent.REGISTRATION");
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

	// Shared with the Nokia stand-in (PushRegistrar): the state of each service lives in preferences named after it.
	protected static void register(Context context, String service, String action) {
		SharedPreferences prefs = prefs(context, service);
		String registrationId = prefs.getString(REGISTRATION_ID, "");
		if (registrationId.isEmpty()) {
			registrationId = UUID.randomUUID().toString();
			prefs.edit().putString(REGISTRATION_ID, registrationId).apply();
		}
		context.startService(new Intent(action).setClassName(context, context.getPackageName() + "." + service)
				.putExtra(REGISTRATION_ID, registrationId));
	}

	protected static SharedPreferences prefs(Context context, String service) {
		return context.getSharedPreferences(service, Context.MODE_PRIVATE);
	}
}
