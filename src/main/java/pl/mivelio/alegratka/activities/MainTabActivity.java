/*
 * Hosts a three-page ViewPager linked to a TabLayout, plus a SlidingMenu with a left side and a
 * right side. The left side holds either the categories fragment or the edit-profile fragment, and
 * the right side holds conversations. Otto bus events for login, logout, message count and drawer
 * closing update the toolbar badge, the stored favourites and the current tab. onCreate builds the
 * pager and tabs before the sliding menu and push handling, because those steps use the page
 * fragments and tab indexes. LocationManager fixes are saved to SharedUserData, and updates stop
 * after the first fix. Usage is reported to Flurry and to two Google Analytics trackers.
 */
package pl.mivelio.alegratka.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.devspark.appmsg.AppMsg;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.slidingmenu.lib.SlidingMenu;
import com.squareup.otto.Subscribe;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.adapters.TabViewPagerAdapter;
import pl.mivelio.alegratka.controllers.FavouritesController;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.data.LocationController;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.data.UserLastLocation;
import pl.mivelio.alegratka.events.CloseDrawerEvent;
import pl.mivelio.alegratka.events.FavouriteSetEvent;
import pl.mivelio.alegratka.events.HideKeyboard;
import pl.mivelio.alegratka.events.LoggedInEvent;
import pl.mivelio.alegratka.events.LoggedOutEvent;
import pl.mivelio.alegratka.events.LoginClosedWithoutLoginEvent;
import pl.mivelio.alegratka.events.MessagesNeedRefreshEvent;
import pl.mivelio.alegratka.events.SaleProposalPushEvent;
import pl.mivelio.alegratka.events.SearchAnnouncementEvent;
import pl.mivelio.alegratka.events.UpdateMessageCountEvent;
import pl.mivelio.alegratka.fragments.AlegratkaFragment;
import pl.mivelio.alegratka.fragments.EditProfileFragment;
import pl.mivelio.alegratka.fragments.LeftMenuCategoriesFragment;
import pl.mivelio.alegratka.fragments.RightMenuConversationsFragment;
import pl.mivelio.alegratka.fragments.SearchFragment;
import pl.mivelio.alegratka.fragments.SellFragment;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.model.PushPurchaseProposal;
import pl.mivelio.alegratka.model.PushSaleProposal;
import pl.mivelio.alegratka.requests.AnnouncementsAlegratkaRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.FlurryHelper;
import pl.renmenix.alegratka.R;

public class MainTabActivity extends BaseFragmentActivity implements LocationListener,
        RefreshActionItem.RefreshActionListener {

    /**
     * Saved in the bundle under "interstitialShowed" and read back in onCreate. When a recreated
     * activity restores true, push registration is skipped, so it runs once per fresh launch
     * rather than on every recreation.
     */
    private boolean activityCreated = false;

    // fragmenty panelu z kategoriami

    LeftMenuCategoriesFragment leftMenuCategoriesFragment = null;


    // fragment panelu z rozmowami

    RightMenuConversationsFragment rightMenuConversationsFragment = null;

    // zmienne dotyczące sliding menu
    private SlidingMenu slidingMenu = null;

    private View rightMenuView = null;



    /**
     * Stays null until onCreateOptionsMenu runs, which is why setupMenu checks it before changing
     * item visibility.
     */
    private Menu menu = null;

    private Toolbar toolbar = null;

    private TabViewPagerAdapter adapter = null;

    private ViewPager viewPager = null;

    private TabLayout tabLayout = null;

    /**
     * Action view of the messages menu item. It is null until the options menu is created, so the
     * count handler checks for null before drawing the badge.
     */
    private RefreshActionItem messagesActionItem = null;

    private SearchFragment searchFragment = null;

    private SellFragment sellFragment = null;

    private AlegratkaFragment alegratkaFragment = null;

    private EditProfileFragment editProfileFragment = null;

    private MainTabActivity activity = null;

    /**
     * RoboSpice manager backed by the Gson/Spring service. It is started in onCreate, asked to
     * stop in onDestroy, and the favourites request runs through it.
     */
    private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);

    private String regId = null;

    private LocationManager locationManager = null;

    private SharedUserData userData = null;

    /**
     * Last count received, stored even while paused. onResume and onCreateOptionsMenu repost it so
     * the badge catches up once it can be drawn.
     */
    private int messagesCount = 0;

    private boolean loggedOut = false;

    /**
     * True while no sliding side is considered open. It is set to false by every path here that
     * opens a side, and onBackPressed closes the menu instead of leaving the activity while it is
     * false.
     */
    private boolean menuNotShown=true;

    /**
     * Set in onPause and cleared in onResume. While true, count events only update messagesCount
     * and leave the badge untouched.
     */
    private boolean paused = false;

    /**
     * Fetched in onCreate before setupSlidingMenu, because the show* helpers look up retained menu
     * fragments by tag through it.
     */
    private FragmentManager fManager=null;

    /**
     * The badge is always shown with the new count first and then hidden if the count equals 0.
     * For example, a count of 3 shows "3", and a count of 0 ends with the badge hidden. equals(0)
     * compares against a boxed Integer zero.
     */
    @Subscribe
    public void refresh(UpdateMessageCountEvent evt) {

        if (paused == false) {

            if (messagesActionItem != null) {

                messagesActionItem.showBadge(String.valueOf(evt.getCount()));

                if (evt.getCount().equals(0)) {

                    messagesActionItem.hideBadge();

                }
            }
        }

        messagesCount = evt.getCount();

    }

    /**
     * Updated by the tab listener only for tabs 0 and 1, never for tab 2. Returning here after an
     * abandoned login therefore lands on one of those two tabs.
     */
    private int lastSelectedTab = 0;
    /**
     * Set by LoginClosedWithoutLoginEvent and consumed once in onResume, which moves the pager
     * back and clears the flag.
     */
    private boolean goBackToTab = false;

    private GoogleAnalytics mGaInstance;
    /**
     * Both trackers are created in onCreate from two tracker-id string resources, and onStart
     * sends the same screen view to each.
     */
    private Tracker mGaTracker;
    private Tracker mGaTrackerGlobal;

    @Subscribe
    public void refresh(LoggedInEvent evt) {

        refreshData();

    }

    /**
     * Only records the request; the pager is moved in the next onResume.
     */
    @Subscribe
    public void goBackToTab(LoginClosedWithoutLoginEvent evt) {

        goBackToTab = true;

    }

    /**
     * toggle flips whichever state the sliding menu is in.
     */
    @Subscribe
    public void closeDrawer(CloseDrawerEvent evt) {

        slidingMenu.toggle();

    }

    /**
     * Reloading favourites with no user stored writes an empty list. If the third tab is showing,
     * the pager moves to the first tab, and a zero count is posted so the badge is hidden. If the
     * tab or pager access throws, loggedOut is set instead.
     */
    @Subscribe
    public void refresh(LoggedOutEvent evt) {

        refreshData();

        try {

            if (tabLayout.getSelectedTabPosition() == 2) {

                viewPager.setCurrentItem(0);

            }

        } catch (Exception e) {

            loggedOut = true;

        }

        BusProvider.getInstance().post(new UpdateMessageCountEvent(0));

    }

    /**
     * Currently refreshes only the favourites, either from the server or by clearing them.
     */
    public void refreshData() {

        getFavouriteAnnouncements();
    }


    /**
     * The tab index is restored in onRestoreInstanceState. activityCreated is stored under the key
     * that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {

        super.onSaveInstanceState(bundle);
        bundle.putInt("selectedTab", tabLayout.getSelectedTabPosition());
        bundle.putBoolean("interstitialShowed", activityCreated);

    }

    /**
     * onCreate has already created both trackers, so they are non-null here. Each start sends one
     * screen view per tracker under the same screen-name string.
     */
    @Override
    public void onStart() {

        super.onStart();
        FlurryHelper.start(this);
        mGaTracker.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_MainTabActivity));
        mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mGaTrackerGlobal.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_MainTabActivity));
        mGaTrackerGlobal.send(new HitBuilders.ScreenViewBuilder().build());

        sendGFKImpression(userData);

    }

    @Override
    public void onStop() {

        super.onStop();
        FlurryHelper.stop(this);

    }

    @Override
    public void onPause() {

        super.onPause();
        paused = true;
    }

    /**
     * Reposting the stored count goes through the bus back to the count handler, which now sees
     * paused as false and redraws the badge. On first run the categories panel is opened once, and
     * the flag is saved as false so later resumes skip this.
     */
    @Override
    public void onResume() {

        super.onResume();
        paused = false;
        BusProvider.getInstance().post(new UpdateMessageCountEvent(messagesCount));

        if (goBackToTab == true) {

            viewPager.setCurrentItem(lastSelectedTab);
            goBackToTab = false;

        }

        if(userData.isFirstRun()) {

            openSliderCategories();
            userData.saveIsFirstRun(false);

        }

    }

    /**
     * Replacing the intent makes checkPushData read the new extras rather than those of the
     * launching intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        checkPushData();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        viewPager.setCurrentItem(savedInstanceState.getInt("selectedTab"));

    }

    /**
     * Order matters here. The bus is registered before anything posts, the fragment manager is
     * fetched before the menus are built, the pager exists before the tab layout reads its
     * adapter, and the page fragments exist before checkPushData uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            // Defaults to false when the bundle lacks the key.
            activityCreated = savedInstanceState.getBoolean("interstitialShowed", false);

        }

        if (activityCreated == false) {

            LoginController.getInstance(this).registerForPushNotifications(this);
            activityCreated = true;

        }

        FlurryAgent.onPageView();
        FlurryAgent.logEvent(getResources().getString(R.string.analytics_apprun_label));

        mGaInstance = GoogleAnalytics.getInstance(this);


        mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));

        mGaTrackerGlobal=mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));

        // Registration happens before any handler can receive events; onCreate ends by posting
        // MessagesNeedRefreshEvent.
        BusProvider.getInstance().register(this);
        activity = this;
        contentManager.start(this);
        userData = SharedUserData.getInstance(this);


            fManager = getSupportFragmentManager();

        setContentView(R.layout.activity_main_tab);
            setUpToolbar();

        // Must precede setUpTabLayout, since the tabs are built from this adapter.
        setUpViewPager();
        setUpTabLayout();

        determineUserPosition();
        setupSlidingMenu();

        setupViews();

        refreshData();
        // Runs after setUpViewPager because it calls sellFragment and searchFragment directly.
        checkPushData();

        BusProvider.getInstance().post(new MessagesNeedRefreshEvent());

    }

    private void setUpToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The search icon matches tab 0, which is selected at start. The tab listener swaps in the
        // settings icon for tab 2 and restores the search icon for tab 0.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_appbar_search);
        getSupportActionBar().setLogo(R.drawable.ic_appbar_logo);
    }

    /**
     * Pages are added in order search, sell, third tab, giving indexes 0, 1 and 2. Every
     * hard-coded index in this class depends on that order: the sale push uses 1, logout checks 2,
     * and setupMenu and the home button branch on 0, 1 and 2.
     */
    private void setUpViewPager() {
        adapter = new TabViewPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        searchFragment = new SearchFragment();
        adapter.addFragment(searchFragment, getString(R.string.tab_announcements));
        sellFragment = new SellFragment();
        adapter.addFragment(sellFragment, getString(R.string.tab_sell));
        alegratkaFragment = new AlegratkaFragment();
        adapter.addFragment(alegratkaFragment, getString(R.string.tab_moja_alegratka));
        viewPager.setAdapter(adapter);
    }

    private void setUpTabLayout() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabsFromPagerAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Set after setupWithViewPager, so the custom subclass handles tab selection, and it pages
        // the ViewPager itself with setCurrentItem.
        tabLayout.setOnTabSelectedListener(new TabLayoutSelectedListener(this, viewPager));
    }

    /**
     * Both proposal types are read from the same extras, and each one present is handled. A sale
     * proposal is applied after a 500 ms delay, switching to the sell tab only when an action bar
     * exists. A purchase proposal fills the search immediately and posts a SearchAnnouncementEvent
     * with its subcategory id and phrase.
     */
    private void checkPushData(){

        if (getIntent().getExtras() != null) {

            final PushSaleProposal saleProposal = (PushSaleProposal) getIntent().getExtras()
                    .getSerializable("saleProposal");

            if (saleProposal != null) {


                // A Handler created on the main thread runs the runnable on the main thread about
                // 500 ms later, after onCreate has returned.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (getSupportActionBar() != null) {

                            viewPager.setCurrentItem(1);

                        }

                        sellFragment.setDataFromPush(saleProposal);
                        BusProvider.getInstance().post(new SaleProposalPushEvent());


                    }

                }, 500);


            }

        // Still inside the extras null check, so getExtras() is non-null here.
        final PushPurchaseProposal purchaseProposal = (PushPurchaseProposal) getIntent().getExtras().getSerializable(
                "purchaseProposal");

        if (purchaseProposal != null) {

            searchFragment.setSearchData(purchaseProposal.getPhrase(), purchaseProposal.getSubCategoryId());
            BusProvider.getInstance().post(new SearchAnnouncementEvent(purchaseProposal.getSubCategoryId(),purchaseProposal.getPhrase()));

        }

        }

    }


    /**
     * With a logged-in user, the request result is stored by AlegratkaLikeGetListener. Without a
     * user, an empty Announcements is saved and FavouritesController refreshed at once, so
     * favourites are cleared after logout.
     */
    private void getFavouriteAnnouncements() {

        if (userData.getUser() != null) {

            contentManager.execute(new AnnouncementsAlegratkaRequest(1, userData.getUser().getUserId(), 3),
                    new AlegratkaLikeGetListener());

        } else {
            userData.saveFavouriteAnnouncements(new Announcements());
            FavouritesController.getInstance().refresh(getBaseContext());

        }

    }

    private void determineUserPosition() {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Passing true restricts the choice to enabled providers. The result is null when none
        // qualifies, and then nothing is requested or saved.
        String providerName = locationManager.getBestProvider(new Criteria(), true);

        if (providerName != null) {

            // aktualizacja co 15 minut lub co 1000 m
            locationManager.requestLocationUpdates(providerName, 15 * 60 * 1000L, 1000, this);

            // Saving the last known fix right away gives the app a position before the first
            // update arrives.
            Location location = locationManager.getLastKnownLocation(providerName);

            if (location != null) {

                userData.saveUserLocation(new UserLastLocation(location.getLatitude(), location.getLongitude()));

            }

        }

    }

    /**
     * Both branches re-read the same dimension resources. Because the resources now reflect the
     * new configuration, any orientation-specific values take effect.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);

        }

    }

    // Inicjalizacja i konfiguracja slidera
    private void setupSlidingMenu() {
        // inicjalizacja
        slidingMenu = new SlidingMenu(this);

        // LEFT_RIGHT enables a primary menu on the left and a secondary menu on the right.
        // TOUCHMODE_NONE stops swipes over the content from opening them, so sides open only
        // through the calls in this class.
        slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setMenu(R.layout.menu_left_container);
        slidingMenu.setSecondaryMenu(R.layout.menu_right_container);
        slidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);

        // SLIDING_CONTENT slides only the content view, leaving the window decor in place.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);


        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            public void onClose() {


                menuNotShown=true;


            }
        });

        // Runs once closing has finished. The favourites list in the categories panel is rebuilt
        // here and again in onOpen, so it reflects favourites saved since the last opening.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {


            public void onClosed() {

                leftMenuCategoriesFragment.clearFavouritesList();
                menuNotShown = true;
                leftMenuCategoriesFragment.generateFavouritesList();
            }
        });

        // Posts FavouriteSetEvent as soon as closing starts.
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            public void onClose() {


                BusProvider.getInstance().post(new FavouriteSetEvent());


            }
        });

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener(){

            @Override
            public void onOpen() {

                leftMenuCategoriesFragment.clearFavouritesList();
                leftMenuCategoriesFragment.generateFavouritesList();



            }
        });

        // These calls must come after setMenu and setSecondaryMenu, whose inflated layouts contain
        // the container ids the fragments are added to. They also come after slidingMenu is
        // created, because the left fragments receive it.
        showLeftMenuSearch();
        showRightMenuConversations();
        showLeftMenuEditProfile();

    }

    /**
     * Reuses the field if set. Otherwise it looks up a fragment the manager kept across recreation
     * by its tag, and only when none exists creates and adds a new one. It shares the left
     * container with the categories fragment; openSlider* hides one and shows the other.
     */
    private void showLeftMenuEditProfile(){

        if(editProfileFragment==null)
        editProfileFragment = (EditProfileFragment) fManager.findFragmentByTag("editProfileFragment");

        if (editProfileFragment == null) {

            editProfileFragment = new EditProfileFragment();

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.menu_left_container, editProfileFragment, "editProfileFragment").commit();

                Log.d("", "add fragment editProfileFragment");
        }

        editProfileFragment.setSlidingMenu(slidingMenu);

    }
    /**
     * Same lookup-then-create pattern as showLeftMenuEditProfile, using its own tag.
     */
    private void showLeftMenuSearch() {

        if (leftMenuCategoriesFragment == null)
            leftMenuCategoriesFragment = (LeftMenuCategoriesFragment) fManager.findFragmentByTag("leftMenuCategoriesFragment");

        if (leftMenuCategoriesFragment == null) {

            leftMenuCategoriesFragment = new LeftMenuCategoriesFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.menu_left_container, leftMenuCategoriesFragment, "leftMenuCategoriesFragment").commit();

            Log.d("", "add fragment leftMenuCategoriesFragment");

        }

        leftMenuCategoriesFragment.setSlidingMenu(slidingMenu);

    }

    /**
     * Same pattern for the right container. This fragment does not receive the sliding menu.
     */
    private void showRightMenuConversations() {

        if (rightMenuConversationsFragment == null) {

            rightMenuConversationsFragment = (RightMenuConversationsFragment) fManager
                    .findFragmentByTag("rightMenuConversationsFragment");

        }

        if (rightMenuConversationsFragment == null) {

            rightMenuConversationsFragment = new RightMenuConversationsFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.menu_right_container, rightMenuConversationsFragment, "rightMenuConversationsFragment")
                    .commit();

            Log.d("", "add fragment rightMenuConversationsFragment");

        }

    }

    private void setupViews() {


    }

    /**
     * Releases what onCreate set up: the Flurry session, the spice manager, location updates and
     * the bus registration. The LocationController singleton is also unregistered from the bus.
     */
    @Override
    public void onDestroy() {

        FlurryHelper.stopSession(this);
        contentManager.shouldStop();
        locationManager.removeUpdates(this);
        BusProvider.getInstance().unregister(this);
        BusProvider.getInstance().unregister(LocationController.getInstance());
        super.onDestroy();

    }

    /**
     * The messages item's action view is a RefreshActionItem whose clicks reach
     * onRefreshButtonClick. setupMenu is applied now because menu was null before. Posting the
     * stored count draws the badge immediately.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        MenuItem item = menu.findItem(R.id.action_messages);
        messagesActionItem = (RefreshActionItem) item.getActionView();
        messagesActionItem.setMenuItem(item);
        messagesActionItem.setRefreshActionListener(this);
        setupMenu();
        BusProvider.getInstance().post(new UpdateMessageCountEvent(messagesCount));
        return true;
    }

    /**
     * The home button opens the categories panel on tab 0 and the profile panel on tab 2. On tab 1
     * it does nothing, and setupMenu hides it there.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (tabLayout.getSelectedTabPosition() == 0) {
                    openSliderCategories();
                }
                if (tabLayout.getSelectedTabPosition() == 2) {
                    openSliderEditProfile();
                }
                break;
            case R.id.action_add_photo:
                sellFragment.addPhoto();
                break;
            case R.id.action_clear:
                sellFragment.clearIfNotInProgress();
                break;
            case R.id.action_messages:
                menuNotShown = false;
                slidingMenu.showSecondaryMenu(true);
                break;
            case R.id.action_about:
                showAboutActivity();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void setupActivityDisplayOptions() {

    }

    /**
     * Needs both left fragments to exist, which setupSlidingMenu ensures before onResume can call
     * this. It swaps the shared left container to the categories fragment, opens the menu, enables
     * sliding and asks listeners to hide the keyboard.
     */
    private void openSliderCategories() {
        getSupportFragmentManager().beginTransaction().hide(editProfileFragment).show(leftMenuCategoriesFragment)
                .commit();

        menuNotShown = false;
        slidingMenu.toggle(true);
        slidingMenu.setSlidingEnabled(true);
        BusProvider.getInstance().post(new HideKeyboard());
        FlurryAgent.logEvent(getResources().getString(R.string.analytics_search_panel_label));
    }

    /**
     * Logged-in users get the profile fragment filled and the menu opened. Otherwise the login
     * screen opens with the access reason.
     */
    private void openSliderEditProfile() {

        if (LoginController.getInstance(this).isLogged()) {

            getSupportFragmentManager().beginTransaction().hide(leftMenuCategoriesFragment).show(editProfileFragment)
                    .commit();
            editProfileFragment.displayUserData();

            menuNotShown = false;
            slidingMenu.toggle(true);

        } else {

            LoginController.getInstance(this).openLogin(this, getString(R.string.login_reason_alegratka_access));

        }

    }

    private void showAboutActivity() {
        Intent i = new Intent(getApplicationContext(), AboutActivity.class);
        startActivity(i);
    }

    /**
     * While a side is open, back closes it rather than finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (menuNotShown) {
            super.onBackPressed();
        } else {
            slidingMenu.toggle();
            menuNotShown = true;
        }
    }

    /**
     * Tabs 0 and 2 show the home button and messages and hide clear and add photo. Tab 1 does the
     * reverse. Any other position, such as -1 with no tab selected, changes nothing.
     */
    public void setupMenu() {
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        switch (selectedTabPosition) {
            case 0:
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (menu != null) {
                    menu.findItem(R.id.action_messages).setVisible(true);
                    menu.findItem(R.id.action_clear).setVisible(false);
                    menu.findItem(R.id.action_add_photo).setVisible(false);
                }
                break;
            case 1:
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                if (menu != null) {
                    menu.findItem(R.id.action_messages).setVisible(false);
                    menu.findItem(R.id.action_clear).setVisible(true);
                    menu.findItem(R.id.action_add_photo).setVisible(true);
                }
                break;
            case 2:
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (menu != null) {
                    menu.findItem(R.id.action_messages).setVisible(true);
                    menu.findItem(R.id.action_clear).setVisible(false);
                    menu.findItem(R.id.action_add_photo).setVisible(false);
                }
                break;
        }
    }

    private void search(Integer id, String phrase) {

        if (isUserLocated() == true) {

            if (tabLayout.getSelectedTabPosition() != 0) {
                viewPager.setCurrentItem(0);
            }

            searchFragment.searchCategory(id, phrase);
            slidingMenu.toggle();
        } else {
            slidingMenu.toggle();
            noLocationMessage();
        }

    }

    // stan 3 fragmentu wyszukiwania oznacza brak lokalizacji
    private boolean isUserLocated(){

        if(searchFragment.getState()!=SearchFragment.LOCATION_STATE_NONE){

            return true;
        }

        return false;




    }

    private void noLocationMessage(){

        AppMsg.makeText(this, getResources().getString(R.string.activity_main_no_location),AppMsg.STYLE_ALERT).show();

    }

    /**
     * Removing updates after saving means only the first fix is delivered, and updates are
     * requested again only in onCreate. While the search fragment reports no location, the
     * categories panel is given setGPS(100).
     */
    @Override
    public void onLocationChanged(Location location) {

        userData.saveUserLocation(new UserLastLocation(location.getLatitude(), location.getLongitude()));
        locationManager.removeUpdates(this);

        if(searchFragment.getState()==SearchFragment.LOCATION_STATE_NONE) {

            leftMenuCategoriesFragment.setGPS(100);

        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Called only while this listener is still registered, that is, before the first fix removed
     * it. It saves the newly enabled provider's last fix if one exists.
     */
    @Override
    public void onProviderEnabled(String provider) {

        Location location = locationManager.getLastKnownLocation(provider);

        if (location != null) {

            userData.saveUserLocation(new UserLastLocation(location.getLatitude(), location.getLongitude()));

        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Handles clicks on the messages action view. Logged-in users get the conversations side
     * opened and the keyboard hidden; others are sent to login with the conversation-list reason.
     */
    @Override
    public void onRefreshButtonClick(RefreshActionItem sender) {
        if (LoginController.getInstance(this).isLogged()) {
            menuNotShown = false;
            FlurryAgent.logEvent(getResources().getString(R.string.analytics_conversation_menu_label));
            slidingMenu.showSecondaryMenu(true);
            slidingMenu.setSlidingEnabled(true);
            BusProvider.getInstance().post(new HideKeyboard());
        } else {
            LoginController.getInstance(this).openLogin(this,
                    getString(R.string.login_reason_conversation_list_access));
        }
    }

    private final Gson jsonParser = new Gson();

    /**
     * Overrides onTabSelected without calling super, so paging happens through the explicit
     * setCurrentItem at its end. context is used for LoginController calls.
     */
    private class TabLayoutSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {

        private Context context;

        public TabLayoutSelectedListener(Context context, ViewPager viewPager) {
            super(viewPager);
            this.context = context;
        }


        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        /**
         * Tab 2 runs setupMenu, opens login for guests and leaves lastSelectedTab unchanged. If
         * that login is closed without logging in, onResume returns to the earlier tab.
         */
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            switch (tab.getPosition()) {
                // announcements
                case 0:
                    FlurryAgent.onPageView();
                    lastSelectedTab = 0;
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_appbar_search);
                    setupMenu();
                    break;
                // sell
                case 1:
                    lastSelectedTab = 1;
                    setupMenu();
                    break;
                // alegratka
                case 2:
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_settings);
                    FlurryAgent.onPageView();
                    setupMenu();
                    if (LoginController.getInstance(context).isLogged() == false) {
                        LoginController.getInstance(context).openLogin(context,
                                getString(R.string.login_reason_alegratka_access));
                    }
                    break;

            }
            viewPager.setCurrentItem(tab.getPosition());
        }
    }

    /**
     * On success the favourites are stored and FavouritesController is refreshed with the base
     * context. A failure is ignored, so the previously stored list remains.
     */
    private class AlegratkaLikeGetListener implements RequestListener<Announcements> {

        @Override
        public void onRequestFailure(SpiceException exception) {

        }

        @Override
        public void onRequestSuccess(Announcements announcements) {

            userData.saveFavouriteAnnouncements(announcements);
            FavouritesController.getInstance().refresh(getBaseContext());

        }
    }

}
