/*
 * Receives Nokia push callbacks and forwards each one to a shared CommonIntentServiceImpl built
 * with the "nokia" push type. After forwarding a registration change, it updates PushRegistrar's
 * registered-on-server flag.
 */
package pl.renmenix.alegratka;

import android.content.Context;
import android.content.Intent;

import com.nokia.push.PushBaseIntentService;
import com.nokia.push.PushRegistrar;

public class PushIntentService extends PushBaseIntentService {

	private final CommonIntentServiceImpl mImplementation = new CommonIntentServiceImpl("nokia");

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
		
		PushRegistrar.setRegisteredOnServer(context, true);
	}

	/**
	 * Method called on device unregistered.
	 * Delete device from server
	 * @param context
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		mImplementation.onUnregistered(context, registrationId);
		
		// Cleared only after the delegate has read it; clearing it first would skip the server
		// unregister call.
		PushRegistrar.setRegisteredOnServer(context, false);
	}
}
