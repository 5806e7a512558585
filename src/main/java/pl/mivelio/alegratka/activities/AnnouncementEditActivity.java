/*
 * Hosts the announcement form fragment for creating or editing an announcement. The mode is taken
 * from the "state" intent extra and defaults to a new sketch. The fragment is added once under the
 * tag "sellFragment" and is reused after recreation, and the toolbar's add-photo action is
 * delegated to it. Screen views go to two analytics trackers on each start, Flurry sessions follow
 * onStart and onStop, and a request manager runs from onCreate to onDestroy.
 */
package pl.mivelio.alegratka.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.fragments.SellFragment;
import pl.mivelio.alegratka.utils.FlurryHelper;
import pl.renmenix.alegratka.R;

public class AnnouncementEditActivity extends BaseFragmentActivity {

    private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
    private SellFragment sellFragment;
    /**
     * Stays NEW_SKETCH when the intent has no extras or no "state" entry.
     */
    private int state = SellFragment.NEW_SKETCH;

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    private Tracker mGaTrackerGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
        mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));

        contentManager.start(this);

        if(getIntent().getExtras() != null){
            state = getIntent().getExtras().getInt("state",SellFragment.NEW_SKETCH);
        }

        setContentView(R.layout.fragment_sell_custom_view);
        // After recreation the fragment manager restores the existing fragment, so adding a new
        // one would stack a duplicate. A restored fragment keeps its own state, because setState
        // runs only on a freshly created instance.
        sellFragment = (SellFragment) getSupportFragmentManager().findFragmentByTag("sellFragment");
        if (sellFragment == null) {
            sellFragment = new SellFragment();
            sellFragment.setState(state);
            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragment_cell_custom_view__fragment,
                    sellFragment,
                    "sellFragment").commit();
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.activity_edit_announcement__title));
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryHelper.start(this);

        mGaTracker.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_AnnouncementEditActivity));
        mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mGaTrackerGlobal.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_AnnouncementEditActivity));
        mGaTrackerGlobal.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryHelper.stop(this);
    }

    @Override
    public void onDestroy() {
        // The request manager is stopped before the superclass teardown runs.
        contentManager.shouldStop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_sell, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_add_photo:
                // sellFragment is non-null here because onCreate either found it or created it.
                sellFragment.addPhoto();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Left empty; the toolbar is configured directly in onCreate.
     */
    @Override
    protected void setupActivityDisplayOptions() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
