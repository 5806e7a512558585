/*
 * Registers and unregisters the device's push id with the backend through PushRestService, sending
 * the user id, a device hash and the platform name.
 */
package pl.renmenix.alegratka;

import android.content.Context;
import android.util.Log;

import pl.mivelio.alegratka.consts.ApplicationConst;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.model.responses.PushResponse;
import pl.mivelio.alegratka.restutils.PushRestService;
import pl.mivelio.alegratka.utils.Odin1;

/**
 * Helper class used to communicate with the push server.
 */
public final class ServerUtilities {
	
	/**
	 * Holds the user id sent at the last register call (0 when no user was signed in), and
	 * unregister sends this same value.
	 */
	public static int userId = 0;

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return whether the registration succeeded or not.
	 */
	public static boolean register(final Context context, final String regId) {
		boolean registered = false;
		try {
			Log.i(CommonUtilities.TAG, "registering device");
			SharedUserData userData = SharedUserData.getInstance(context.getApplicationContext());
			Integer userId = null;
			// Reset first so that a registration without a signed-in user does not keep a previous
			// user's id.
			ServerUtilities.userId = 0;
			if(userData.getUser()!=null) {
				userId = userData.getUser().getUserId();
				ServerUtilities.userId = userId;
			}
			// The local userId stays null when no user is signed in, and the null is passed on as
			// is.
			PushResponse status = PushRestService.getInstance().pushRegister(userId, regId, Odin1.getHash(context), ApplicationConst.getPlatformName(context));
			
			Log.i(CommonUtilities.TAG, "registering device - status: "+status.message.response.status+", response: "+status.message.response.response);
			
			// Reached only if the request and the status log line throw nothing. Any exception,
			// including one from a null field in the response, leaves the result false.
			registered = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return registered;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregister(final Context context, final String regId) {
		try {
			Log.i(CommonUtilities.TAG, "unregistering device");
			// Uses the static userId saved by register, not the currently signed-in user.
			PushResponse status = PushRestService.getInstance().pushUnregister(userId, regId, Odin1.getHash(context), ApplicationConst.getPlatformName(context));
			Log.i(CommonUtilities.TAG, "unregistering device - status: "+status.message.response.status+", response: "+status.message.response.response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
