// Stand-in for the Flurry Analytics SDK: a small stand-in written from this app's callers.
// It keeps the session and the logged events in memory and writes them to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static final List<String> events = new ArrayList<>();
	private static String apiKey;
	private static int age;
	private static byte gender = -1;
	private static boolean reportLocation = true;
	private static int pageViews;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		FlurryAgent.apiKey = apiKey;
		Log.i(TAG, "session started: " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		Log.i(TAG, "session ended: " + apiKey + ", age " + age + ", gender " + gender + ", location " + reportLocation
				+ ", " + events.size() + " events, " + pageViews + " page views");
		apiKey = null;
		events.clear();
		pageViews = 0;
	}

	public static void setReportLocation(boolean reportLocation) {
		FlurryAgent.reportLocation = reportLocation;
	}

	public static void setAge(int age) {
		FlurryAgent.age = age;
	}

	public static void setGender(byte gender) {
		FlurryAgent.gender = gender;
	}

	public static void logEvent(String event) {
		logEvent(event, null);
	}

	public static synchronized void logEvent(String event, Map<String, String> params) {
		String entry = params == null ? event : event + " " + params;
		events.add(entry);
		Log.i(TAG, "event: " + entry);
	}

	public static synchronized void onPageView() {
		pageViews++;
		Log.i(TAG, "page view " + pageViews);
	}
}
