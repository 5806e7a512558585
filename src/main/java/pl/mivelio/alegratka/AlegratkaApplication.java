package pl.mivelio.alegratka;

import android.app.Application;

import com.cyvinex.sst.SensicSiteTracker;

public class AlegratkaApplication extends Application {

	/**
	 * Static, so any component can reach the one tracker built in onCreate. It is null until the
	 * application has been created.
	 */
	public static SensicSiteTracker gfkTracker;
	private final static String gfkMediaId = "YOUR_GFK_MEDIA_ID";

	@Override
	public void onCreate() {
		super.onCreate();

		// Create GFK site tracker

		gfkTracker = new SensicSiteTracker(this, gfkMediaId);
		// GFK site tracker object created

	}
}
