/*
 * Static settings: the REST API base URL, which the system property alegratka.api can override,
 * and the platform name sent for this device, chosen by which push service NotificationsManager
 * supports.
 */
package pl.mivelio.alegratka.consts;

import android.content.Context;

import pl.renmenix.alegratka.NotificationsManager;

public class ApplicationConst {

	public static String getApiUrl() {
		return System.getProperty("alegratka.api", "https://alegratka.pl/api/rest/");
	}

	public static String getPlatformName(Context context) {
		if (NotificationsManager.getInstance(context).getSupportedService() == NotificationsManager.SupportedNotificationServices.NokiaPushNotifications) {
			return "NOKIA";
		}
		return "ANDROID";
	}
}
