/*
 * Receives GCM callbacks and forwards each one to a shared CommonIntentServiceImpl built with the
 * "google" push type. After forwarding a registration change, it updates GCMRegistrar's
 * registered-on-server flag.
 */
package pl.renmenix.alegratka;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * {@link IntentService} responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private final CommonIntentServiceImpl mImplementation = new CommonIntentServiceImpl("google");

	public GCMIntentService() {
		// Hands the default GCM sender id constant to the base service.
		super(CommonUtilities.DEFAULT_GCM_SENDER_ID);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		mImplementation.onMessage(context, intent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		mImplementation.onError(context, errorId);
	}

	@Override
    protected void onRegistered(Context context, String registrationId) {
		mImplementation.onRegistered(context, registrationId);
		
		GCMRegistrar.setRegisteredOnServer(context, true);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		mImplementation.onUnregistered(context, registrationId);

		// This must come after the delegate call, because the delegate reads this flag to decide
		// whether to unregister on the server.
		GCMRegistrar.setRegisteredOnServer(context, false);
	}
}
