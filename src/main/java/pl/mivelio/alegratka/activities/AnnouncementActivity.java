/*
 * Presents a swipeable pager of announcement detail pages. The list and starting index come from
 * saved state, or on first launch from the intent extras. While the activity is resumed it listens
 * on the event bus, so it can ask for more announcements when the user nears the end of the list.
 * When new ones arrive it replaces the list and refreshes the pager. Each start sends screen views
 * to two analytics trackers, and page swipes are logged to Flurry with their direction. A one-time
 * hint screen is launched the first time any announcement is opened.
 */
package pl.mivelio.alegratka.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.controllers.FavouritesController;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.NeedAnnouncements;
import pl.mivelio.alegratka.events.ProduceAnnouncementsEvent;
import pl.mivelio.alegratka.fragments.AnnouncementFragment;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.utils.AdHelper;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.FlurryHelper;
import pl.renmenix.alegratka.R;

public class AnnouncementActivity extends BaseFragmentActivity {

	/**
	 * Persisted across recreation under "interstitialShowed" and read back at the top of onCreate.
	 */
	private boolean interstitialShowed = false;

	private ViewPager viewPager = null;
	private List<Announcement> announcements = null;
	/**
	 * Page index shown when the pager is first set up; saved so recreation returns to the same
	 * index.
	 */
	private int currentPos = 0;
	private SharedUserData userData = null;

	/**
	 * Gates the near-end request for more announcements; defaults to true when neither bundle
	 * holds it.
	 */
	private boolean downloadMore = true;

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerGlobal;

	/**
	 * Set once to the start page in setupViews; the direction-logging listener compares each
	 * selected page against it.
	 */
	private int lastPage = 0;

	/**
	 * Started in onCreate and stopped in onDestroy, matching the activity's lifetime.
	 */
	private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list is wrapped in an Announcements object so it can be stored as a single
		// Serializable.
		Announcements ann = new Announcements();
		ann.setAnnouncementsList(announcements);

		outState.putSerializable("announcements", ann);
		// The boxed Integer and Boolean stored here are read back with getInt and getBoolean in
		// restoreFromBundle.
		outState.putSerializable("announcementPosition", currentPos);
		outState.putSerializable("downloadMore", downloadMore);
		outState.putBoolean("interstitialShowed", interstitialShowed);

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void restoreFromBundle(Bundle savedInstanceState) {

		// Either source must hold an Announcements object under "announcements"; if the entry is
		// absent, the cast yields null and the next line throws.
		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		Announcements extraAnnouncements = (Announcements) state.getSerializable(
				"announcements");
		announcements = extraAnnouncements.getAnnouncementsList();

		// Missing keys fall back to page 0 and downloading enabled, so launch extras without a
		// position open the first item.
		currentPos = state.getInt("announcementPosition", 0);
		downloadMore = state.getBoolean("downloadMore", true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Each call builds a fresh request event for the bus.
	 */
	public NeedAnnouncements needAnnouncements() {
		return new NeedAnnouncements();
	}

	/**
	 * Replaces the whole list instead of appending to it, then notifies the adapter so getCount
	 * picks up the new size. Delivery happens only between onResume and onPause, while the
	 * activity is registered.
	 */
	@Subscribe
	public void subscribeAnnouncementsEvent(ProduceAnnouncementsEvent pae) {
		announcements = pae.getAnnouncements().getAnnouncementsList();
        viewPager.getAdapter().notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			interstitialShowed = savedInstanceState.getBoolean(
					"interstitialShowed", false);
		}

		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
		mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));

		// Favourites are refreshed before any page fragment is created.
		FavouritesController.getInstance().refresh(this);
		userData = SharedUserData.getInstance(this);

		// Must run before setupViews, because the adapter reads announcements for its count and
		// setCurrentItem uses currentPos.
		restoreFromBundle(savedInstanceState);

		setContentView(R.layout.activity_announcement_container);
		setupViews();
        contentManager.start(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.act_announcement__title));

        // The flag is cleared right after launching the hint, so later openings skip it however
        // the hint is dismissed.
        if(userData.isFirstAnnouncementOpen()){
			Intent intent = new Intent(this, AnnouncementHintActivity.class);
			startActivity(intent);
			SharedUserData.getInstance(this).saveIsFirstAnnouncementOpen(false);
		}

        if(AdHelper.showAds(this)){
        }

	}

	@Override
	protected void setupActivityDisplayOptions() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryHelper.start(this);

        // Both trackers receive a screen view on every onStart, so returning to this activity
        // counts as another view.
        mGaTracker.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_AnnouncementActivity));
        mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mGaTrackerGlobal.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_AnnouncementActivity));
        mGaTrackerGlobal.send(new HitBuilders.ScreenViewBuilder().build());

    	sendGFKImpression(userData);

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryHelper.stop(this);
	}

    @Override
    public void onDestroy() {
        contentManager.shouldStop();
        super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause keeps bus events limited to the
		// foreground activity.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	private void setupViews() {
		viewPager = (ViewPager) findViewById(R.id.activity_announcement_container_viewpager);
		// This single-slot listener is kept separately from those added with
		// addOnPageChangeListener, so both listeners receive every page change.
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

                    @Override
                    public void onPageSelected(int page) {
						// With lastPage 3, selecting page 4 logs "next" and selecting 2 logs
						// "previous"; selecting 3 logs nothing.
						if (page > lastPage) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put(
									getResources()
											.getString(
													R.string.analytics_announcement_next_param_direction),
									getResources()
											.getString(
													R.string.analytics_announcement_next_param_direction_next));
							FlurryAgent
									.logEvent(
											getResources()
													.getString(
															R.string.analytics_announcement_next_label),
											params);
						} else if (page < lastPage) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put(
									getResources()
											.getString(
													R.string.analytics_announcement_next_param_direction),
									getResources()
											.getString(
													R.string.analytics_announcement_next_param_direction_previous));
							FlurryAgent
									.logEvent(
											getResources()
													.getString(
															R.string.analytics_announcement_next_label),
											params);
						}

					}
				});
		viewPager.setAdapter(new AnnouncementAdapter(
				getSupportFragmentManager()));
		// Keeps three pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(currentPos);
		lastPage = currentPos;
		viewPager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int pos) {
						// request more announcements when nearing the end of the list
						if (downloadMore && pos + 5 > announcements.size()) {
							BusProvider.getInstance().post(needAnnouncements());
						}
					}
				});
	}

	/**
	 * Builds one AnnouncementFragment per list entry, reading the activity's current list on every
	 * call.
	 */
	public class AnnouncementAdapter extends FragmentPagerAdapter {
		private FragmentManager fm;

		public AnnouncementAdapter(FragmentManager fm) {
			super(fm);
			this.fm = getSupportFragmentManager();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			final FragmentManager manager = ((Fragment) object)
					.getFragmentManager();
			final FragmentTransaction trans = manager.beginTransaction();
			trans.remove((Fragment) object);
			trans.commit();
		}

		@Override
		public Fragment getItem(int pos) {
            AnnouncementFragment aFragment = new AnnouncementFragment();
			Bundle bundle = new Bundle();
			// The page's announcement is passed as a Serializable argument under "announcement".
			bundle.putSerializable("announcement", announcements.get(pos));
            aFragment.setArguments(bundle);
			return aFragment;
		}

		@Override
		public int getCount() {
			// Because this reads the live list, the list swap in the bus subscriber plus
			// notifyDataSetChanged extends the pager.
			return announcements.size();
		}
	}
}
