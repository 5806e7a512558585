/*
 * Shows a full-screen swipeable gallery of photos passed in the launching intent, starting at a
 * given position, with a title line and an underline page indicator. onCreate needs extras holding
 * a PhotoList under "photos", plus "position" and "title". It builds the PhotoViewPagerAdapter,
 * selects the starting page and then binds the indicator. Screen views are sent to analytics in
 * onStart, each page change logs a Flurry event, and a photo click or the Up button closes the
 * screen.
 */
package pl.mivelio.alegratka.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.adapters.PhotoActionListener;
import pl.mivelio.alegratka.adapters.PhotoViewPagerAdapter;
import pl.mivelio.alegratka.data.PhotoList;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.utils.FlurryHelper;
import pl.mivelio.alegratka.views.UnderlinePageIndicator;
import pl.renmenix.alegratka.R;

public class ViewPagerActivity extends BaseFragmentActivity implements PhotoActionListener {

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    private Tracker mGaTrackerGlobal;

    private ViewPager mViewPager = null;

    private UnderlinePageIndicator mIndicator = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up behaves like Back rather than navigating to a parent activity.
                this.onBackPressed();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
        mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));
        FlurryAgent.onPageView();

        setContentView(R.layout.activity_view_pager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.act_viewpager__title));
        getSupportActionBar().setIcon(R.drawable.ic_action_gallery);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        // Only page selection is logged; the scroll callbacks are required by the interface and
        // left empty.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {

                FlurryAgent.logEvent(ViewPagerActivity.this.getResources().getString(R.string.analytics_view_photo_gallery_label));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        mIndicator = (UnderlinePageIndicator) findViewById(R.id.view_indicator);
        mIndicator.setFades(false);


        // Keeps up to 10 pages on each side of the current one alive, so swiping back and forth
        // within that range does not rebuild them.
        mViewPager.setOffscreenPageLimit(10);

        Bundle extras = getIntent().getExtras();

        PhotoViewPagerAdapter photoAdapter = new PhotoViewPagerAdapter(this);
        photoAdapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Fails with a NullPointerException if the extras or the "photos" entry are missing,
        // because the result is used directly.
        photoAdapter.addPhotos(((PhotoList) extras.getSerializable("photos")).getPhotos());
        photoAdapter.setPhotoActionListener(this);
        photoAdapter.setShowAds(true);
        int position = extras.getInt("position");
        String title = extras.getString("title");
        mViewPager.setAdapter(photoAdapter);
        TextView comment = (TextView) findViewById(R.id.activity_view_pager_text_view);
        comment.setText(title);
        comment.setSelected(true);
        comment.requestFocus();

        // The position extra goes through the adapter's getRealPosition before it is selected,
        // rather than being used as a raw page index.
        mViewPager.setCurrentItem(photoAdapter.getRealPosition(position));

        // Bound last, once the pager has its adapter and starting item.
        mIndicator.setViewPager(mViewPager);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryHelper.start(this);
        mGaTracker.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_ViewPagerActivity));
        mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mGaTrackerGlobal.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_ViewPagerActivity));
        mGaTrackerGlobal.send(new HitBuilders.ScreenViewBuilder().build());
        // Sent on every start, including a return to this screen, alongside the two tracker screen
        // views.
        sendGFKImpression(SharedUserData.getInstance(this));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryHelper.stop(this);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onPhotoClick() {

        finish();
    }

    @Override
    protected void setupActivityDisplayOptions() {
    }
}
