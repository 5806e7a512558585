package pl.renmenix.alegratka;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;
import com.nokia.push.PushRegistrar;

/**
 * Push registration through GCM, or through Nokia push notifications on a Nokia X device.
 */
public class NotificationsManager {

	public enum SupportedNotificationServices {
		GCM, NokiaPushNotifications
	}

	private static final String NOKIA_PUSH_PACKAGE = "com.nokia.pushnotifications.service";

	private static NotificationsManager instance = null;

	private final Context context;

	private NotificationsManager(Context context) {
		this.context = context;
	}

	public static NotificationsManager getInstance(Context context) {
		if (instance == null) {
			// Holds the application context so the singleton does not keep an activity alive.
			instance = new NotificationsManager(context.getApplicationContext());
		}
		return instance;
	}

	public SupportedNotificationServices getSupportedService() {
		// Nokia push is used only on a Nokia device with its push service installed. Anything
		// else, including a missing package, falls back to GCM.
		if ("Nokia".equalsIgnoreCase(Build.MANUFACTURER)) {
			try {
				context.getPackageManager().getPackageInfo(NOKIA_PUSH_PACKAGE, 0);
				return SupportedNotificationServices.NokiaPushNotifications;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return SupportedNotificationServices.GCM;
	}

	/**
	 * Registers the device; the registrar keeps its id and hands it to the intent service,
	 * which registers it (with the current user) on the server.
	 */
	public void register() {
		String senderId = CommonUtilities.getSenderId(context);
		// register and getRegistrationId pick the service the same way, so the id read later comes
		// from the registrar used here.
		if (getSupportedService() == SupportedNotificationServices.NokiaPushNotifications) {
			PushRegistrar.register(context, senderId);
		} else {
			GCMRegistrar.register(context, senderId);
		}
	}

	public String getRegistrationId() {
		if (getSupportedService() == SupportedNotificationServices.NokiaPushNotifications) {
			return PushRegistrar.getRegistrationId(context);
		}
		return GCMRegistrar.getRegistrationId(context);
	}
}
