package pl.renmenix.alegratka;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Shared constants and helpers for the push notification services.
 */
public final class CommonUtilities {

	static final String SERVER_URL = null;

	// default sender ids for GCM and Nokia push
    public static final String DEFAULT_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String DEFAULT_NNA_SENDER_ID = "YOUR_NNA_SENDER_ID";
	

	static final String TAG = "GCMService";

	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "pl.mivelio.alegratka.activities.MainTabActivity";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * <p>
	 * This method is defined in the common helper because it's used both by the
	 * UI and the background service.
	 * 
	 * @param context
	 *            application's context.
	 * @param extra
	 *            extras to be broadcast.
	 */
	static void broadcastMessage(Context context, Bundle extra) {
		// The action string matches the main activity's class name. LocalBroadcastManager delivers
		// it only to receivers inside this process.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtras(extra);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private static final String PREFS_KEY_SENDER_ID = "sender_id";
	
	/**
	 * A sender id saved in preferences wins. Otherwise the default for the push service the device
	 * supports is used. Any other service gets an empty default.
	 */
	public static String getSenderId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		NotificationsManager.SupportedNotificationServices service = NotificationsManager.getInstance(context).getSupportedService();
		String defaultSenderId = "";
		switch (service) {
		case GCM:
			defaultSenderId = DEFAULT_GCM_SENDER_ID;
			break;
		case NokiaPushNotifications:
			defaultSenderId = DEFAULT_NNA_SENDER_ID;
			break;
		}
		return prefs.getString(PREFS_KEY_SENDER_ID, defaultSenderId);
	}
}
