/*
 * Wraps Flurry analytics. startSession and stopSession open and close a session with the key from
 * string resources, and start sends the stored user's age and gender when a user is present.
 */
package pl.mivelio.alegratka.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.mivelio.alegratka.data.SharedUserData;
import pl.renmenix.alegratka.R;

public class FlurryHelper {

	static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	static SimpleDateFormat year = new SimpleDateFormat("yyyy");

	public static void startSession(Context context){
		FlurryAgent.onStartSession(context, context.getResources().getString(R.string.app_key_flurry));
	}
	public static void start(Context context) {
		FlurryAgent.setReportLocation(false);
		SharedUserData user = SharedUserData.getInstance(context);
		
		if (user.getUser() != null) {

			try {
			// parsing data o wieku uzytkownika
				int year_now = Calendar.getInstance().get(Calendar.YEAR);
				Date date;
				// Birth date must be yyyy-MM-dd. Age is the current year minus the birth year,
				// ignoring month and day, and any parse failure leaves age unset.
				date = format.parse(user.getUser().getBirthDate());
				int birth_year = Integer.valueOf(year.format(date));
				FlurryAgent.setAge(year_now - birth_year);
				} catch (Exception e) {
				}

				// K maps to 1 and M to 0; any other code leaves gender unset.
				if (user.getUser().getGender().equals("K")) {
					FlurryAgent.setGender((byte) 1);
				}
				if (user.getUser().getGender().equals("M")) {
					FlurryAgent.setGender((byte) 0);
				}
				
		}
	}

	public static void stop(Context context) {

	}
	public static void stopSession(Context context){
		FlurryAgent.onEndSession(context);
	}

}
