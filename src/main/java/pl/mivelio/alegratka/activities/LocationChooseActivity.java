/*
 * Lets the user pick where to search or sell and returns the choice to the calling activity as a
 * result intent: the whole country, a GPS radius of 25 or 100 km, a region from the list, or a
 * nearby city. The result starts as RESULT_CANCELED, and each choice logs a Flurry event, sets
 * RESULT_OK with a "code" extra taken from SearchFragment, and finishes. Regions come from
 * SharedUserData. Nearby cities are fetched through the RoboSpice manager when a stored last
 * location exists. Two intent extras decide whether the distance options show and whether tapping
 * a region opens LocationResultsFragment or returns the region directly.
 */
package pl.mivelio.alegratka.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.adapters.RegionsAdapter;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.data.UserLastLocation;
import pl.mivelio.alegratka.fragments.LocationResultsFragment;
import pl.mivelio.alegratka.fragments.SearchFragment;
import pl.mivelio.alegratka.interfaces.RegionListener;
import pl.mivelio.alegratka.model.Cities;
import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Region;
import pl.mivelio.alegratka.model.Regions;
import pl.mivelio.alegratka.requests.CitiesRequest;
import pl.mivelio.alegratka.utils.FlurryHelper;
import pl.renmenix.alegratka.R;

public class LocationChooseActivity extends BaseFragmentActivity
	implements RegionListener {

	/**
	 * key is set to false when we don't want to show the distance (GPS) options
	 */
	public static final String SHOW_DISTANCE_KEY	= "showDistance";
	/**
	 * key is set to false when we want to return Region after click on it (not show categoties for this Region)
	 */
	public static final String OPEN_REGION_KEY		= "openRegionOnClick";

	/**
	 * Fragment tag and back-stack name for LocationResultsFragment, so openRegion can find an
	 * instance it already added instead of adding a second one.
	 */
	private static final String LOCATION_RESULTS	= "locationResults";

	/**
	 * Assigned in onCreate before setupViews runs, because setupViews passes it to the
	 * RegionsAdapter constructor.
	 */
	private Activity activity = null;

	private Tracker mGaTracker;
	private Tracker mGaTrackerGlobal;
	private GoogleAnalytics mGaInstance;
	private LinearLayout citiesContainer = null;
	private TextView citiesTitle = null;
	/**
	 * Tied to this activity's lifecycle: it is started in onCreate and stopped in onDestroy, and
	 * requests executed through it report to the listener classes at the end of the file.
	 */
	private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
	private LocationManager locationManager;

	private TextView location100TextView = null;

	private TextView location25TextView = null;
	/**
	 * Holds the 25 km and 100 km options and is hidden entirely when showDistance is false.
	 */
	private LinearLayout locationNearbyContainer = null;
	private ProgressBar locationNearbyProgressBar = null;
	private TextView locationPolandTextView = null;
	/**
	 * set to true when we want to open region after click (show Categories)
	 */
	private Boolean openRegionOnClick = true;
	private RegionsAdapter regionsAdapter = null;
	private ListView regionsList = null;
	/**
	 * Header row above the regions list, holding the whole-country option, the GPS options and the
	 * nearby-cities area.
	 */
	private View regionsListHeader = null;
	/**
	 * Read from SHOW_DISTANCE_KEY in onCreate, and true when the extra is absent.
	 */
	private Boolean showDistance = true;
	private SharedUserData userData;
	/**
	 * Last stored coordinates, or null until a location is known. returnGPS only returns a
	 * distance while this is non-null.
	 */
	private UserLastLocation userLastLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
		mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));

		// Both flags keep their default of true when there are no extras or a key is missing.
		if (getIntent().getExtras() != null) {
			showDistance = getIntent().getExtras().getBoolean(SHOW_DISTANCE_KEY, true);
			openRegionOnClick = getIntent().getExtras().getBoolean(OPEN_REGION_KEY, true);
		}

		activity = this;

		// Set first, so that leaving through back or up returns RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED, null);

		contentManager.start(this);

		setContentView(R.layout.activity_location_choose);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (openRegionOnClick) {
			getSupportActionBar().setTitle("Gdzie sprzedajesz?");
		}
		else {
			getSupportActionBar().setTitle("Gdzie szukasz ofert?");
		}
		getSupportActionBar().setIcon(R.drawable.ic_action_gps);

		// Must run after the flags are read, because it hides the GPS container and hands
		// openRegionOnClick to the adapter. It must also run before regionsList and regionsAdapter
		// are used below.
		setupViews();

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		userData = SharedUserData.getInstance(this);

		regionsList.setAdapter(regionsAdapter);
		// The region list is filled from locally stored data, not from a network request.
		regionsAdapter.addAll(userData.getRegionsList(this).getRegions());

		userLastLocation = userData.getLastLocation();
		if (userLastLocation != null) {
			// Fetches cities around the stored coordinates. CitiesListener then adds one clickable
			// row per city to the header.
			contentManager.execute(new CitiesRequest(userLastLocation.getLatitude(), userLastLocation.getLongitude(), 50, "", 0),
			                       new CitiesListener());
			// The progress bar stays visible until CitiesListener hides it, on either success or
			// failure.
			showLocationNearbyProgress(true);
		}
		else {
			// With no stored location, no city request is made, so the nearby-cities title is
			// hidden and the container stays empty.
			citiesTitle.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// The toolbar up arrow acts like back and leaves the canceled result in place.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Empty override. The title, icon and up button are set in onCreate instead.
	 */
	@Override
	protected void setupActivityDisplayOptions() {
		// do nothing
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, for example after returning from the location settings opened
		// by showEnabledLocationDialog. If nothing is stored, the system's last known fix is
		// tried.
		userLastLocation = userData.getLastLocation();
		if (userLastLocation == null) {
			tryRefreshLocation();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		FlurryHelper.start(this);

		// A screen view is sent to both trackers each time the activity becomes visible.
		mGaTracker.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_LocationChooseActivity));
		mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());

		mGaTrackerGlobal.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_LocationChooseActivity));
		mGaTrackerGlobal.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryHelper.stop(this);
	}

	@Override
	public void onDestroy() {
		// Stops the spice manager before the activity is torn down, so no request keeps running
		// bound to it.
		contentManager.shouldStop();
		super.onDestroy();
	}

	@Override
	public void setRegion(Region r) {
		returnRegion(r);
	}

	@Override
	public void openRegion(Region r) {
		// tworzymy nowy fragment z kategoriami:
		FragmentManager fragmentManager = getSupportFragmentManager();
		LocationResultsFragment ft = (LocationResultsFragment) fragmentManager.findFragmentByTag(LOCATION_RESULTS);

		if (ft == null) {
			ft = new LocationResultsFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			transaction.addToBackStack(LOCATION_RESULTS)
			           .replace(android.R.id.content, ft, LOCATION_RESULTS)
			           .show(ft)
			           .commit();
		}

		ft.setCategoriesListener(this);
		ft.setRegion(r);
	}

	@Override
	public void setCity(City c, boolean hint) {
		returnCity(c, hint);
	}

	/**
	 * Inflates one row per nearby city. Tapping it returns the city with hint set to true, which
	 * the analytics event records as a used suggestion.
	 */
	private void generateSingleCity(final City c) {
		LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.item_city, null);
		TextView title = (TextView) row.findViewById(R.id.category_title);
		title.setText(c.getName());
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnCity(c, true);
			}
		});
		citiesContainer.addView(row);
	}

	/**
	 * True when either the GPS or the network provider is switched on. It does not check whether a
	 * fix is available.
	 */
	private boolean isLocationEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
		       locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Logs the city name and whether the hint was used as yes or no, then returns the City under
	 * "city" with LOCATION_STATE_CITY as the code.
	 */
	private void returnCity(City c, boolean hint) {
		HashMap<String, String> params = new HashMap<>();
		params.put(getResources().getString(R.string.analytics_choose_localization_param_location), c.getName());
		if (hint)
			params.put(getResources().getString(R.string.analytics_choose_localization_param_hint_used),
			           getResources().getString(R.string.analytics_param_yes));
		else
			params.put(getResources().getString(R.string.analytics_choose_localization_param_hint_used),
			           getResources().getString(R.string.analytics_param_no));

		FlurryAgent.logEvent(getResources().getString(R.string.analytics_choose_localization_label), params);

		Intent data = new Intent();
		data.putExtra("city", c);
		data.putExtra("code", SearchFragment.LOCATION_STATE_CITY);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Handles three cases. If both providers are off, the settings dialog opens. If a provider is
	 * on but no location is stored, the refresh dialog opens. Otherwise it returns the radius:
	 * returnGPS(25) logs "25km" and puts distance 25 with LOCATION_STATE_GPS in the result.
	 */
	private void returnGPS(int km) {
		if (isLocationEnabled()) {
			if (userLastLocation != null) {
				HashMap<String, String> params = new HashMap<>();
				params.put(getResources().getString(R.string.analytics_choose_localization_param_location), km + "km");
				params.put(getResources().getString(R.string.analytics_choose_localization_param_hint_used),
				           getResources().getString(R.string.analytics_param_no));

				FlurryAgent.logEvent(getResources().getString(R.string.analytics_choose_localization_label), params);

				Intent data = new Intent();
				data.putExtra("distance", km);
				data.putExtra("code", SearchFragment.LOCATION_STATE_GPS);
				setResult(RESULT_OK, data);
				finish();
			}
			else {
				showRefreshLocationDialog();
			}
		}
		else {
			showEnabledLocationDialog();
		}
	}

	/**
	 * Returns only the code extra, with no location data. Analytics records the whole-country
	 * label with the hint marked as unused.
	 */
	private void returnPoland() {
		HashMap<String, String> params = new HashMap<>();
		params.put(getResources().getString(R.string.analytics_choose_localization_param_location),
		           getResources().getString(R.string.act_location_choose__label_whole_poland));
		params.put(getResources().getString(R.string.analytics_choose_localization_param_hint_used),
		           getResources().getString(R.string.analytics_param_no));

		FlurryAgent.logEvent(getResources().getString(R.string.analytics_choose_localization_label), params);

		Intent data = new Intent();
		data.putExtra("code", SearchFragment.LOCATION_STATE_WHOLE_POLAND);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Returns the Region under "region" with LOCATION_STATE_REGION. It is reached through
	 * setRegion when regions are not opened on click.
	 */
	private void returnRegion(Region r) {
		HashMap<String, String> params = new HashMap<>();
		params.put(getResources().getString(R.string.analytics_choose_localization_param_location), r.getName());
		params.put(getResources().getString(R.string.analytics_choose_localization_param_hint_used),
		           getResources().getString(R.string.analytics_param_no));

		FlurryAgent.logEvent(getResources().getString(R.string.analytics_choose_localization_label), params);

		Intent data = new Intent();
		data.putExtra("region", r);
		data.putExtra("code", SearchFragment.LOCATION_STATE_REGION);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Requires setContentView to have run and activity and the flags to be set. It builds the
	 * adapter and the header and wires the header clicks.
	 */
	private void setupViews() {
		// parent view:

		regionsList = (ListView) findViewById(R.id.act_location_choose_regions_expandable);

		regionsAdapter = new RegionsAdapter(activity, new ArrayList<Region>());
		regionsAdapter.setRegionListener(this);
		regionsAdapter.setOpenRegionOnClick(openRegionOnClick);

		// list header for parent list:

		regionsListHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_location_choose_list_header, null);

		locationPolandTextView = (TextView) regionsListHeader.findViewById(R.id.act_location_choose_poland);
		locationPolandTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnPoland();
			}
		});

		locationNearbyContainer = (LinearLayout) regionsListHeader.findViewById(R.id.act_location_choose_gps_container);
		// Hides both the 25 km and 100 km options together.
		if (!showDistance) {
			locationNearbyContainer.setVisibility(View.GONE);
		}

		citiesContainer = (LinearLayout) regionsListHeader.findViewById(R.id.act_location_choose_cities_nearby_container);

		location25TextView = (TextView) regionsListHeader.findViewById(R.id.act_location_choose_25km);
		citiesTitle = (TextView) regionsListHeader.findViewById(R.id.act_location_choose_cities_nearby_title);
		location25TextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnGPS(25);
			}
		});

		location100TextView = (TextView) regionsListHeader.findViewById(R.id.act_location_choose_100km);
		location100TextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnGPS(100);
			}
		});

		// The header is added here, before onCreate calls setAdapter, because older ListView
		// versions reject headers added after an adapter is set.
		regionsList.addHeaderView(regionsListHeader);

		locationNearbyProgressBar = (ProgressBar) regionsListHeader.findViewById(R.id.act_location_choose_cities_nearby_progress);
	}

	/**
	 * OK opens the system location source settings, and cancel just closes the dialog. Picking a
	 * distance again afterwards goes back through returnGPS.
	 */
	private void showEnabledLocationDialog() {
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.act_location_choose__location_dialog_title)
			.setMessage(R.string.act_location_choose__location_enable_dialog_message)
			.setPositiveButton(R.string.label_ok,
			                   new DialogInterface.OnClickListener() {
				                   @Override
				                   public void onClick(DialogInterface dialog,
				                                       int which) {
					                   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				                   }
			                   }).setNegativeButton(R.string.label_cancel, null).show();
	}

	private void showLocationNearbyProgress(boolean show) {
		locationNearbyProgressBar.setVisibility((show ? View.VISIBLE : View.GONE));
	}

	/**
	 * OK only retries reading a last-known fix. The user has to tap a distance option again to
	 * return it.
	 */
	private void showRefreshLocationDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.act_location_choose__location_dialog_title)
			.setMessage(R.string.act_location_choose__location_refresh_dialog_message)
			.setPositiveButton(R.string.label_ok,
			                   new DialogInterface.OnClickListener() {
				                   @Override
				                   public void onClick(DialogInterface dialog,
				                                       int which) {
					                   tryRefreshLocation();
				                   }
			                   }).setNegativeButton(R.string.label_cancel, null).show();
	}

	/**
	 * An empty Criteria with enabledOnly set to true picks any enabled provider, and returns null
	 * when none is enabled. getLastKnownLocation can also return null when no fix is cached. In
	 * either case nothing is stored and userLastLocation keeps its previous value.
	 */
	private void tryRefreshLocation() {
		Criteria criteria = new Criteria();

		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			// getting Location information
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {
				userLastLocation = new UserLastLocation(location.getLatitude(), location.getLongitude());
				// Persisting the location lets later onCreate and onResume calls find it through
				// SharedUserData.
				userData.saveUserLocation(userLastLocation);
			}
		}
	}

	/**
	 * Hides the progress bar in both outcomes. On failure the cities area stays empty. On success
	 * one row is appended per returned city, in the order received.
	 */
	private class CitiesListener implements RequestListener<Cities> {

		@Override
		public void onRequestFailure(SpiceException ex) {
			showLocationNearbyProgress(false);
		}

		@Override
		public void onRequestSuccess(Cities cities) {
			showLocationNearbyProgress(false);

			for (City c : cities.getCities()) {
				generateSingleCity(c);
			}
		}
	}

	/**
	 * On success it attaches the adapter and appends the received regions after any already
	 * present. A failure changes nothing.
	 */
	private class RegionsListener implements RequestListener<Regions> {

		@Override
		public void onRequestFailure(SpiceException ex) {
		}

		@Override
		public void onRequestSuccess(Regions regions) {
			regionsList.setAdapter(regionsAdapter);
			regionsAdapter.addAll(regions.getRegions());
		}
	}

}
