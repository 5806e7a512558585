/*
 * Shows a promotional announcement that arrives as a serializable intent extra. onCreate reads the
 * PushPromoAnnouncement, then setupViews binds the widgets and wires the two link buttons, then
 * displayAnnouncement fills in the text, a one-photo pager, the category-based colouring and which
 * buttons are visible. displayAnnouncement writes into the fields that setupViews assigns, so that
 * order must hold, and both methods read promoAnnouncement. onStart sends a screen view to two
 * analytics trackers and starts FlurryHelper, and onStop stops it again.
 */
package pl.mivelio.alegratka.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.adapters.PhotoActionListener;
import pl.mivelio.alegratka.adapters.PhotoViewPagerAdapter;
import pl.mivelio.alegratka.consts.CategoriesConsts;
import pl.mivelio.alegratka.data.PhotoList;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.model.Photo;
import pl.mivelio.alegratka.model.PushPromoAnnouncement;
import pl.mivelio.alegratka.utils.FlurryHelper;
import pl.mivelio.alegratka.views.LinePageIndicator;
import pl.renmenix.alegratka.R;

/**
 * Promotional announcement
 */
public class AnnouncementPromoActivity  extends BaseFragmentActivity implements PhotoActionListener {

    /**
     * Set once in onCreate from the "promoAnnouncement" extra; the button listeners read it again
     * at click time rather than copying the URLs.
     */
    PushPromoAnnouncement promoAnnouncement = null;

    private RelativeLayout announcementContainer = null;
    private Button askButton = null;
    private Button askSecondButton = null;
    private TextView author = null;
    private LinearLayout callAskContainer = null;
    private Button callButton = null;
    private Button callSecondButton = null;
    private ImageView categoryIcon = null;
    private TextView description = null;
    private LinearLayout facebookPublishContainer = null;
    private ImageView favImageButton = null;
    private ProgressBar favProgress = null;
    /**
     * Copied from the announcement in displayAnnouncement and used both for resource-name lookups
     * and for choosing which buttons to hide.
     */
    private int mainCategoryId;
    /**
     * Looked up in displayAnnouncement rather than setupViews, just before it is attached to the
     * pager.
     */
    private LinePageIndicator mIndicator = null;
    private ImageView noPhoto = null;
    private PhotoViewPagerAdapter photoAdapter = null;
    private TextView place = null;
    private TextView price = null;
    private TextView time = null;
    private TextView title = null;
    private ViewPager viewPager = null;
    /**
     * Both trackers come from the same GoogleAnalytics instance and each receives an identical
     * screen view in onStart.
     */
    private Tracker mGaTracker;
    private Tracker mGaTrackerGlobal;
    private GoogleAnalytics mGaInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The trackers are created in onCreate, which always runs before onStart, so onStart can
        // use them without null checks.
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
        mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));

        setContentView(R.layout.activity_promo_announcement);

        // The caller must supply this extra: setupViews dereferences promoAnnouncement right away
        // without a null check.
        promoAnnouncement = (PushPromoAnnouncement) getIntent().getSerializableExtra("promoAnnouncement");

        // setupViews has to come first because displayAnnouncement writes into the views it looks
        // up.
        setupViews();
        displayAnnouncement();
    }

    @Override
    protected void setupActivityDisplayOptions() {
    }

    /**
     * Uruchamia ViewPagerActivity ze zdjęciami ogłoszenia, gdzie można je przeglądać.
     */
    @Override
    public void onPhotoClick() {
        // The adapter's photos are wrapped in a PhotoList so they travel as one extra; with the
        // single photo added in displayAnnouncement, the position sent is 0.
        Intent intent = new Intent(this, ViewPagerActivity.class);
        PhotoList photoList = new PhotoList();
        photoList.setPhotos(photoAdapter.getAll());
        // FLAG_ACTIVITY_SINGLE_TOP makes an already-topmost ViewPagerActivity receive the intent
        // instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("photos", photoList);
        intent.putExtra("position", viewPager.getCurrentItem());
        intent.putExtra("title", promoAnnouncement.getName());
        startActivity(intent);
    }

    @Override
    public void onStart(){
        super.onStart();
        FlurryHelper.start(this);
        // setScreenName stays on the tracker, so the hit built on the next line carries this
        // screen name.
        mGaTracker.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_AnnouncementPromoActivity));
        mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mGaTrackerGlobal.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_AnnouncementPromoActivity));
        mGaTrackerGlobal.send(new HitBuilders.ScreenViewBuilder().build());

        sendGFKImpression(SharedUserData.getInstance(this));
}

    @Override
    public void onStop(){
        super.onStop();
        FlurryHelper.stop(this);
    }

    private void displayAnnouncement() {
        // The name and content are passed through Html.fromHtml so they may contain HTML markup,
        // while the price is set as plain text.
        title.setText(Html.fromHtml(promoAnnouncement.getName()));
        description.setText(Html.fromHtml(promoAnnouncement.getContent()));
        price.setText(promoAnnouncement.getPrice());

        //zdjęcia
        photoAdapter = new PhotoViewPagerAdapter(this);

        // Builds one Photo from the announcement's large and small images; a promo always has
        // exactly one pager page.
        Photo photo = new Photo();
        photo.setBigPhoto(promoAnnouncement.getImageLarge());
        photo.setSmallPhoto(promoAnnouncement.getImageSmall());

        photoAdapter.setPhotoActionListener(this);
        photoAdapter.addPhoto(photo);

        // The no-photo placeholder is hidden unconditionally, because a photo is always supplied
        // above.
        noPhoto.setVisibility(View.GONE);

        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(photoAdapter);
        mIndicator = (LinePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(viewPager);

        //wygląd w zależności od kategorii ogłoszenia
        mainCategoryId = promoAnnouncement.getMainCategoryId();
        // getIdentifier returns 0 when no resource has that name. For mainCategoryId 12 it looks
        // for a colour named category_12; if that colour is missing, the container keeps its
        // layout background.
        int resId = this.getResources().getIdentifier("category_" + mainCategoryId, "color", this.getPackageName());
        if (resId != 0) {
            int color = this.getResources().getColor(resId);
            announcementContainer.setBackgroundColor(color);
        }

        // This does the same lookup for a drawable named category_white_<id>. setImageResource
        // does not change visibility, so the icon's GONE state from setupViews is kept.
        resId = this.getResources().getIdentifier("category_white_" + mainCategoryId, "drawable", this.getPackageName());
        if (resId != 0) {
            categoryIcon.setImageResource(resId);
        }

        // For MOTO, REAL_ESTATE and WORK the ask buttons are hidden. WORK also hides the call
        // buttons below, which leaves no link button at all.
        if (mainCategoryId == CategoriesConsts.MOTO ||
                mainCategoryId == CategoriesConsts.REAL_ESTATE ||
                mainCategoryId == CategoriesConsts.WORK) {
            askButton.setVisibility(View.GONE);
            askSecondButton.setVisibility(View.GONE);
        }

        if (mainCategoryId == CategoriesConsts.WORK) {
            callButton.setVisibility(View.GONE);
            callSecondButton.setVisibility(View.GONE);
        }

    }

    private void setupViews() {
        facebookPublishContainer = (LinearLayout)findViewById(R.id.activity_announcement_facebook_recommend);
        // The facebook container, place and time views are hidden, and nothing else in this
        // activity fills them.
        facebookPublishContainer.setVisibility(View.GONE);
        favImageButton = (ImageView)findViewById(R.id.activity_announcement_fav);
        favProgress = (ProgressBar)findViewById(R.id.activity_announcement_fav_progress);
        noPhoto = (ImageView)findViewById(R.id.activity_announcement_no_photo);
        place = (TextView)findViewById(R.id.activity_announcement_place);
        place.setVisibility(View.GONE);
        time = (TextView)findViewById(R.id.activity_announcement_time);
        time.setVisibility(View.GONE);
        title = (TextView)findViewById(R.id.activity_announcement_title);
        description = (TextView)findViewById(R.id.activity_announcement_description);
        price = (TextView)findViewById(R.id.activity_announcement_price);
        author = (TextView)findViewById(R.id.activity_announcement_name);
        // The author line shows a fixed literal instead of a value taken from the announcement.
        author.setText("Gratka.pl");
        announcementContainer = (RelativeLayout) findViewById(R.id.activity_announcement_container);
        categoryIcon = (ImageView) findViewById(R.id.activity_announcement_category_icon);
        categoryIcon.setVisibility(View.GONE);
        viewPager = (ViewPager)findViewById(R.id.activity_announcement_viewpager);

        callAskContainer = (LinearLayout) findViewById(R.id.activity_announcement_second_call_container);
        callButton = (Button)findViewById(R.id.activity_announcement_button_call);
        // Button one takes its label from the announcement. It is disabled when its URL is null,
        // so a disabled button never reaches the click handler that parses that URL.
        callButton.setText(promoAnnouncement.getButtonOneTitle());
        if (promoAnnouncement.getButtonOneUrl() == null) {
            callButton.setEnabled(false);
        }
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the parsed URL to whichever app handles it; if no app does,
                // startActivity throws ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoAnnouncement.getButtonOneUrl()));
                startActivity(browserIntent);
            }
        });
        callSecondButton = (Button)findViewById(R.id.activity_announcement_button_call_second);
        // The second call and ask buttons are always GONE here. displayAnnouncement hiding them
        // again has no further effect.
        callSecondButton.setVisibility(View.GONE);

        askButton = (Button)findViewById(R.id.activity_announcement_button_ask);
        // Button two follows the same rule as button one: label from the announcement, disabled
        // when getButtonTwoUrl is null.
        askButton.setText(promoAnnouncement.getButtonTwoTitle());
        if (promoAnnouncement.getButtonTwoUrl() == null) {
            askButton.setEnabled(false);
        }
        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoAnnouncement.getButtonTwoUrl()));
                startActivity(browserIntent);
            }
        });
        askSecondButton = (Button)findViewById(R.id.activity_announcement_button_ask_second);
        askSecondButton.setVisibility(View.GONE);
    }


}
