/*
 * Shows a paged staggered grid of announcements loaded through a RoboSpice SpiceManager, either
 * from a start request keyed by the user's last location or from a search request keyed by
 * category id, phrase and a location mode. Otto bus events for location changes, searches, "need
 * more" requests, favourite changes and keyboard hiding drive the fragment between onAttach, which
 * registers it, and onDetach, which unregisters it. searchCategory resets paging, clears the
 * adapter and asks for page 1. getMoreAnnouncements advances the page and appends results.
 * AnnouncementGetListener merges each result, winds the page back on empty or failed loads, and
 * clears announcementInProgress, the flag that keeps a single load in flight. Text typed into the
 * search box is debounced for two seconds, and the heart button toggles the current category and
 * phrase as a favourite search.
 */
package pl.mivelio.alegratka.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selretro.library.views.OnListEndListener;
import com.selretro.library.views.StaggeredGridView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import pl.mivelio.alegratka.activities.AnnouncementActivity;
import pl.mivelio.alegratka.adapters.StaggeredAdapter;
import pl.mivelio.alegratka.controllers.FavouriteAnnouncementController;
import pl.mivelio.alegratka.data.FavouriteSearch;
import pl.mivelio.alegratka.data.LocationController;
import pl.mivelio.alegratka.data.SearchPlace;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.data.UserLastLocation;
import pl.mivelio.alegratka.events.FavouriteSetEvent;
import pl.mivelio.alegratka.events.HideKeyboard;
import pl.mivelio.alegratka.events.LocationChangedEvent;
import pl.mivelio.alegratka.events.NeedAnnouncements;
import pl.mivelio.alegratka.events.ProduceAnnouncementsEvent;
import pl.mivelio.alegratka.events.SearchAnnouncementEvent;
import pl.mivelio.alegratka.interfaces.AnnouncementsListener;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.model.Categories;
import pl.mivelio.alegratka.model.Category;
import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Region;
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.requests.AnnouncementsSearchRequest;
import pl.mivelio.alegratka.requests.AnnouncementsStartRequest;
import pl.mivelio.alegratka.requests.RecommenderSaveRequest;
import pl.mivelio.alegratka.utils.AdHelper;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.Odin1;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.renmenix.alegratka.R;

public class SearchFragment extends Fragment {
    /**
     * Location modes stored in searchState and persisted through SearchPlace; only
     * LOCATION_STATE_NONE stops searchCategory from running, and each other mode picks a different
     * set of request arguments.
     */
    public static final int LOCATION_STATE_GPS = 0;
    public static final int LOCATION_STATE_CITY = 1;
    public static final int LOCATION_STATE_REGION = 2;
    public static final int LOCATION_STATE_NONE = 3;
    public static final int LOCATION_STATE_WHOLE_POLAND = 4;
    /**
     * city, region and distance are read only by the CITY, REGION and GPS branches respectively,
     * and all three are kept when the mode changes so the saved SearchPlace carries every one of
     * them.
     */
    private City city = null;
    private Region region = null;
    private int distance = 0;

    /**
     * Started in onCreate and stopped in onDestroy; every announcement, search, cancel and
     * recommender request goes through this manager.
     */
    private SpiceManager contentManager = new SpiceManager(
            GsonSpringAndroidSpiceService.class);

    private StaggeredAdapter staggeredAdapter = null;

    /**
     * Last page asked for: searchCategory sets it to 1, getMoreAnnouncements increments it before
     * sending, and the listener decrements it on an empty result or a non-cancel failure, so page
     * 3 coming back empty drops it to 2 and the next list end asks for 3 again.
     */
    private int page = 1;

    /**
     * True while a load is outstanding; getMoreAnnouncements returns at once while it is set, so
     * list-end and NeedAnnouncements triggers cannot stack requests.
     */
    private boolean announcementInProgress = false;

    private ProgressBar announcementsProgressBar = null;
    private ProgressBar announcementsMiddleProgressBar = null;
    private StaggeredGridView gridView = null;
    private View view = null;

    /**
     * Chooses between the search request and the start request in getMoreAnnouncements;
     * searchCategory sets it to true.
     */
    private boolean search = false;

    /**
     * 0 means no category; updateFav and switchFav turn 0 into a null id for FavouriteSearch, and
     * titles and analytics only use the category name when it is above 0.
     */
    private int catId = 0;
    private LinearLayout searchBarContainer = null;
    private FrameLayout adContainer;

    private TextView announcementsNoneTextView = null;
    private TextView announcementsNoConnectionTextView = null;

    private TextView announcementsTitleTextView = null;

    private ImageButton announcementsSearchImageButton = null;
    private ImageButton announcementsFavImageButton = null;
    private ImageButton announcementsSearchClearImageButton = null;
    private ImageView announcementsCategoryClearImageButton = null;

    private AutoCompleteTextView announcementsSearchEditText = null;

    private Categories categoriesList = null;

    /**
     * Remembered so searchCategory can cancel them before starting a new search.
     */
    private AnnouncementsSearchRequest lastSearchRequest = null;
    private AnnouncementsStartRequest lastStartRequest = null;

    /**
     * Both null and the empty string count as no phrase in the title, search-bar and favourite
     * checks.
     */
    private String phrase = null;
    private SharedUserData userData = null;

    private int searchState = LOCATION_STATE_NONE;

    /**
     * searchHandler and searchRunnable together debounce typing; only the most recent runnable is
     * kept so it can be removed before a new one is posted.
     */
    private Handler searchHandler = new Handler();

    private Runnable searchRunnable = null;

    private AnnouncementsListener aListener = null;

    private Activity activity = null;

    /**
     * Set just before the code itself calls setText on the search box so the TextWatcher skips
     * scheduling a debounced search; the next onTextChanged call resets it to false.
     */
    private boolean temporaryDisableSearch = false;

    /**
     * cat supplies the subcategory names shown as suggestions, catAdapter feeds them to the
     * AutoCompleteTextView, and currentCategory is the category whose subcategories are listed,
     * used to map a chosen suggestion back to a Category.
     */
    private Categories cat = null;
    private ArrayAdapter<CharSequence> catAdapter = null;
    private Category currentCategory = null;

    /**
     * String form of the favourites controller, sent with every search request; it is refreshed in
     * onCreate and by both clear buttons after the favourites are reloaded.
     */
    private String favString = null;
    private FrameLayout adContainerBottom;

    /**
     * Set by setSearchData and cleared at the start of searchCategory.
     */
    private boolean push = false;

    /**
     * The first non-null field wins, in the order city, km, region, then the whole-Poland flag;
     * every chosen mode re-runs the search with the current catId and phrase.
     */
    @Subscribe
    public void locationChanged(LocationChangedEvent event) {
        if (event.getCity() != null) {
            searchState = LOCATION_STATE_CITY;
            city = event.getCity();
            searchCategory(catId, phrase);
        } else if (event.getKm() != null) {
            searchState = LOCATION_STATE_GPS;
            distance = event.getKm();
            searchCategory(catId, phrase);
        } else if (event.getRegion() != null) {
            searchState = LOCATION_STATE_REGION;
            region = event.getRegion();
            searchCategory(catId, phrase);
        } else if (event.getIsWholePoland()) {
            searchState = LOCATION_STATE_WHOLE_POLAND;
            searchCategory(catId, phrase);
        } else {
            searchState = LOCATION_STATE_NONE;

        }

        // Saves every location field, including ones the current mode ignores, so the next
        // onCreate restores the full choice.
        userData.saveSearchPlace(new SearchPlace(searchState, city, region,
                distance));

    }

    @Subscribe
    public void announcementFavRefresh(FavouriteSetEvent e) {
        updateFav();

    }

    /**
     * Lets another component ask for the next page; the announcementInProgress guard in
     * getMoreAnnouncements makes repeated events harmless while a load runs.
     */
    @Subscribe
    public void subscribeNeedAnnouncements(NeedAnnouncements e) {
        getMoreAnnouncements();
    }

    /**
     * Hides the soft keyboard using the search box's window token; several click handlers post
     * HideKeyboard to reach this.
     */
    @Subscribe
    public void search(HideKeyboard e) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(announcementsSearchEditText.getWindowToken(), 0);
    }


    @Subscribe
    public void search(SearchAnnouncementEvent e) {
        searchCategory(e.getCatId(), e.getPhrase());
    }

    /**
     * Sets the column count from the orientation first, then staggeredSetColumnCount overrides it
     * when the grid holds only one or two items.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setColumnCount(2);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setColumnCount(1);
        }
        staggeredSetColumnCount();
    }

    /**
     * Item count takes precedence over orientation: 1 item in landscape gives 1 column, 2 items in
     * portrait give 2 columns, and 5 items in portrait give 1.
     */
    private void staggeredSetColumnCount() {
        if (staggeredAdapter.getCount() == 1) {
            gridView.setColumnCount(1);
        } else if (staggeredAdapter.getCount() == 2) {
            gridView.setColumnCount(2);
        } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setColumnCount(2);
        } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setColumnCount(1);
        }
    }

    /**
     * Only stores the values; nothing is loaded until a later searchCategory or
     * getMoreAnnouncements reads them. catId is unboxed into an int, so it must not be null.
     */
    public void setSearchData(String phrase, Integer catId) {
        this.phrase = phrase;
        this.catId = catId;
        push = true;
    }

    /**
     * Favourites are loaded before favString is taken from them, and a saved SearchPlace restores
     * the location mode before any view is built; setRetainInstance(true) keeps this instance,
     * with its adapter and page, across configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FavouriteAnnouncementController.getInstance().load(getActivity());

        favString = FavouriteAnnouncementController.getInstance().toString();

        userData = SharedUserData.getInstance(getActivity());

        cat = userData.getCategoriesList(getActivity());

        catAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                R.layout.alegratka_spinner_dropdown_item);

        SearchPlace sp = userData.getSearchPlace();
        if (sp != null) {
            city = sp.getCity();
            region = sp.getRegion();
            distance = sp.getKm();
            searchState = sp.getState();
        }

        contentManager.start(getActivity());

        // The adapter outlives view re-creation, so a rebuilt view can rebind to already loaded
        // items instead of fetching again.
        if (staggeredAdapter == null)
            staggeredAdapter = new StaggeredAdapter(getActivity(),
                    R.id.imageView1);

        setRetainInstance(true);
    }

    /**
     * Wraps the adapter's current elements in an Announcements object; posted on the bus after
     * each successful load.
     */
    public ProduceAnnouncementsEvent produceAnnouncementsEvent() {
        Announcements ann = new Announcements();
        ann.setAnnouncementsList(staggeredAdapter.getElements());
        return new ProduceAnnouncementsEvent(ann);
    }

    public void setAnnouncementListener(AnnouncementsListener a) {
        aListener = a;
    }

    /**
     * setupViews must come first because the title, loading and overlay steps all use the views it
     * looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        setupViews();
        updateTitle();
        displayAnnouncements();
        showAds();
        showOverlay();
        LocationController.getInstance().getCurrentLocation(getActivity());

        return view;

    }

    private void showAds() {
        if (AdHelper.showAds(getActivity())) {
            if (adContainer != null) {

            }
        }
    }

    private void showOverlay() {
        if (AdHelper.showAds(getActivity())) {

        }
    }

    public int getState() {
        return searchState;
    }

    /**
     * Registers for bus events and keeps the activity, which updateTitle and openAnnouncement use;
     * onDetach clears both.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusProvider.getInstance().register(this);
        this.activity = activity;
    }

    /**
     * Only an empty adapter triggers a load; a retained fragment whose view is re-created keeps
     * its items and just rebinds them.
     */
    private void displayAnnouncements() {
        if (staggeredAdapter.getCount() == 0) {

            announcementInProgress = true;

            showAnnouncementsUpdateProgress(false);

            // Latitude and longitude default to 0 when no last location has been stored.
            double lat = 0;
            double longt = 0;
            UserLastLocation location = userData.getLastLocation();
            if (location != null) {
                lat = location.getLatitude();
                longt = location.getLongitude();
            }

            // With no location mode the first page comes from the start request, using page while
            // it still holds its current value.
            if (searchState == LOCATION_STATE_NONE) {
                contentManager.execute(new AnnouncementsStartRequest(page, lat,
                        longt), new AnnouncementGetListener());
            } else {
                search = true;
                getMoreAnnouncements();
            }
        } else {
            announcementInProgress = false;
            showAnnouncementsUpdateProgress(true);
        }
        // Runs on both paths so a newly inflated grid always gets its spacing and the adapter.
        gridView.setItemMargin(5); // set the GridView margin

        gridView.setPadding(5, 0, 5, 0); // left and right padding

        gridView.setAdapter(staggeredAdapter);
        staggeredAdapter.notifyDataSetChanged();

    }

    private void setupViews() {
        gridView = (StaggeredGridView) view
                .findViewById(R.id.main_announcements__grid_view);

        announcementsProgressBar = (ProgressBar) view
                .findViewById(R.id.main_announcements__progress_bar);

        announcementsMiddleProgressBar = (ProgressBar) view
                .findViewById(R.id.main_announcements__middle_progress_bar);

        adContainer = (FrameLayout) view.findViewById(R.id.adFrameContent);
        adContainerBottom = (FrameLayout) view.findViewById(R.id.adFrameContentBottom);

        searchBarContainer = (LinearLayout) view
                .findViewById(R.id.main_announcements__search_container);

        announcementsCategoryClearImageButton = (ImageView) view
                .findViewById(R.id.main_announcements__category_clear_button);

        // The clear-category button stays hidden until searchCategory runs with a category above
        // 0.
        announcementsCategoryClearImageButton
                .setVisibility(ImageView.GONE);


        // Reloads the favourites string, drops the category and searches again with the current
        // phrase alone.
        announcementsCategoryClearImageButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FavouriteAnnouncementController.getInstance().load(getActivity());
                        favString = FavouriteAnnouncementController
                                .getInstance().toString();

                        announcementsCategoryClearImageButton.setVisibility(ImageView.GONE);
                        catId = 0;
                        searchCategory(catId, phrase);

                        BusProvider.getInstance().post(new HideKeyboard());

                    }
                });


        announcementsNoneTextView = (TextView) view
                .findViewById(R.id.main_announcements__none_text_view);

        announcementsNoConnectionTextView = (TextView) view
                .findViewById(R.id.main_announcements__no_connection_text_view);

        announcementsTitleTextView = (TextView) view
                .findViewById(R.id.main_announcements__title);

        announcementsSearchEditText = (AutoCompleteTextView) view
                .findViewById(R.id.main_announcements__search_edit_text);


        // Suggestions are the subcategory names of currentCategory, refilled by every
        // searchCategory call.
        announcementsSearchEditText.setAdapter(catAdapter);

        announcementsSearchEditText
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {

                        // Maps the picked name back to a subcategory of currentCategory; if no
                        // subcategory matches, the click does nothing.
                        CharSequence cs = catAdapter.getItem(position);
                        Category c = currentCategory.getSubcategoryByName(cs
                                .toString());
                        if (c != null) {
                            Log.d("", "flurry: search Search ");

                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put(

                                    getResources()
                                            .getString(
                                                    R.string.analytics_category_choose_param_type),
                                    getResources()
                                            .getString(
                                                    R.string.analytics_category_choose_param_type_search)

                            );
                            FlurryAgent.logEvent(getResources().getString(
                                    R.string.analytics_category_choose_label), params);

                            catId = c.getId();

                            // The flag is set before setText("") so the text change does not
                            // schedule a debounced phrase search; the new search uses the
                            // subcategory alone, with the phrase cleared.
                            temporaryDisableSearch = true;
                            announcementsSearchEditText.setText("");
                            phrase = "";

                            searchCategory(catId, null);
                            BusProvider.getInstance().post(new HideKeyboard());

                        }

                    }
                });

        announcementsSearchEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Cancels any pending debounced search and runs the same path as the
                        // search button, so the editor action searches at once; returning true
                        // consumes the action.
                        if (searchRunnable != null)
                            searchHandler.removeCallbacks(searchRunnable);

                        announcementsSearchImageButton.performClick();
                        BusProvider.getInstance().post(new HideKeyboard());
                        return true;
                    }


                });

        announcementsSearchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Each change refreshes the heart icon and the clear and heart button visibility, then
            // replaces the pending search. Typing "a", "b", "c" quickly removes the runnables for
            // the first two, so only "abc" is searched, two seconds after the last key.
            public void onTextChanged(final CharSequence s, int start,
                                      int before, int count) {
                updateFav();

                if (s.length() > 0) {
                    announcementsSearchClearImageButton
                            .setVisibility(ImageView.VISIBLE);
                } else {
                    announcementsSearchClearImageButton
                            .setVisibility(ImageView.GONE);
                }
                if (s.length() > 0 || catId > 0)
                    announcementsFavImageButton.setVisibility(View.VISIBLE);
                else
                    announcementsFavImageButton.setVisibility(View.GONE);

                if (searchRunnable != null)
                    searchHandler.removeCallbacks(searchRunnable);

                // Programmatic text changes skip scheduling; the runnable reads s only when it
                // runs.
                if (!temporaryDisableSearch) {
                    searchRunnable = new Runnable() {
                        public void run() {
                            searchCategory(catId, s.toString());
                        }
                    };
                    searchHandler.postDelayed(searchRunnable, 2000);
                }
                temporaryDisableSearch = false;
            }
        });

        announcementsSearchClearImageButton = (ImageButton) view
                .findViewById(R.id.main_announcements__search_clear_button);
        announcementsSearchClearImageButton.setVisibility(View.GONE);


        // Empties the box with the flag set, then searches by category only with a null phrase.
        announcementsSearchClearImageButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FavouriteAnnouncementController.getInstance().load(getActivity());
                        favString = FavouriteAnnouncementController
                                .getInstance().toString();

                        temporaryDisableSearch = true;
                        announcementsSearchEditText.setText("");
                        searchCategory(catId, null);
                        BusProvider.getInstance().post(new HideKeyboard());
                    }
                });

        announcementsSearchImageButton = (ImageButton) view
                .findViewById(R.id.main_announcements__search_button);

        announcementsFavImageButton = (ImageButton) view
                .findViewById(R.id.main_announcements__fav_button);
        announcementsFavImageButton.setVisibility(View.GONE);


        announcementsFavImageButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        switchFav(catId);
                    }
                });


        // Logs a phrase-in-category event only when a category is chosen, drops any pending
        // debounced search and searches immediately with the box's current text.
        announcementsSearchImageButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (catId > 0) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put(

                                    getResources()
                                            .getString(
                                                    R.string.analytics_search_by_phrase_param_type),
                                    getResources()
                                            .getString(
                                                    R.string.analytics_search_by_phrase_param_type_category)

                            );
                            FlurryAgent
                                    .logEvent(
                                            getResources().getString(
                                                    R.string.analytics_search_by_phrase_label),
                                            params);
                        }

                        if (searchRunnable != null)
                            searchHandler.removeCallbacks(searchRunnable);

                        searchCategory(catId, announcementsSearchEditText
                                .getText().toString());

                        BusProvider.getInstance().post(new HideKeyboard());
                    }
                });

        // categoriesList gives category names for titles, analytics and favourite events.
        categoriesList = SharedUserData.getInstance(activity).getCategoriesList(
                activity);

        gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {

            @Override
            public void onItemClick(StaggeredGridView parent, View view,
                                    int position, long id) {

                Log.d("", "on announcement click");
                openAnnouncement(staggeredAdapter.getItem(position), position);

            }
        });

        // Reaching the end of the grid asks for the next page.
        gridView.setOnListEndListener(new OnListEndListener() {

            @Override
            public void onListEnd() {
                getMoreAnnouncements();
            }

        });

        showNoAnnouncements(false);
        showNoConnection(false);

    }

    /**
     * Returns at once while a load is running. The middle progress bar is used while the grid is
     * empty and the top bar while appending. page is incremented before the request is built, so
     * the first call after searchCategory asks for page 2.
     */
    public void getMoreAnnouncements() {

        if (announcementInProgress)
            return;

        announcementInProgress = true;
        showNoConnection(false);

        if (staggeredAdapter.getCount() == 0)
            showAnnouncementsMiddleUpdateProgress(true);
        else
            showAnnouncementsUpdateProgress(true);

        page++;

        // In the search request the zero arguments fill unused slots: the seventh is the region id
        // and the eighth the city id, while GPS passes latitude, longitude and distance instead.
        if (search) {
            switch (searchState) {
                case LOCATION_STATE_GPS:

                    UserLastLocation location = userData.getLastLocation();
                    if (location != null) {
                        lastSearchRequest = new AnnouncementsSearchRequest(
                                page, catId, phrase, location.getLatitude(),
                                location.getLongitude(), distance, 0, 0,
                                favString);
                    }

                    break;

                // The CITY mode reads city.getId(), so city must be set whenever searchState is
                // CITY; REGION needs region in the same way.
                case LOCATION_STATE_CITY:
                    lastSearchRequest = new AnnouncementsSearchRequest(page,
                            catId, phrase, 0, 0, 0, 0, city.getId(), favString);
                    break;

                case LOCATION_STATE_REGION:
                    lastSearchRequest = new AnnouncementsSearchRequest(page,
                            catId, phrase, 0, 0, 0, region.getId(), 0,
                            favString);
                    break;

                // The whole-Poland mode sends fixed coordinate and distance values instead of the
                // user's location.
                case LOCATION_STATE_WHOLE_POLAND:
                    lastSearchRequest = new AnnouncementsSearchRequest(page,
                            catId, phrase, 52.0693, 19.480193, 420, 0, 0, favString);
                    break;

            }
            contentManager.execute(lastSearchRequest,
                    new AnnouncementGetListener());
        } else {
            double lat = 0;
            double longt = 0;
            UserLastLocation location = userData.getLastLocation();
            if (location != null) {
                lat = location.getLatitude();
                longt = location.getLongitude();
            }
            lastStartRequest = new AnnouncementsStartRequest(page, lat, longt);

            contentManager.execute(lastStartRequest,
                    new AnnouncementGetListener());
        }
    }

    /**
     * Unregisters from the bus and removes any pending debounced search so it cannot run against a
     * detached fragment.
     */
    public void onDetach() {
        activity = null;
        BusProvider.getInstance().unregister(this);
        super.onDetach();

        if (searchRunnable != null)
            searchHandler.removeCallbacks(searchRunnable);
    }

    /**
     * Pairs with contentManager.start in onCreate.
     */
    @Override
    public void onDestroy() {
        contentManager.shouldStop();
        super.onDestroy();
    }

    /**
     * The top bar marks appending to a filled grid; the middle bar marks loading into an empty
     * grid.
     */
    private void showAnnouncementsUpdateProgress(boolean show) {
        announcementsProgressBar.setVisibility(show ? ProgressBar.VISIBLE
                : ProgressBar.GONE);
    }

    private void showAnnouncementsMiddleUpdateProgress(boolean show) {
        announcementsMiddleProgressBar
                .setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }

    private void showNoAnnouncements(boolean show) {
        announcementsNoneTextView
                .setVisibility(show ? TextView.VISIBLE : TextView.GONE);
    }

    private void showNoConnection(boolean show) {
        announcementsNoConnectionTextView
                .setVisibility(show ? TextView.VISIBLE : TextView.GONE);
    }

    private void showSearchBar(boolean show) {
        if (show) {
            searchBarContainer.setVisibility(View.VISIBLE);
        } else {
            searchBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a FavouriteSearch from the category (null when 0) and the box's current text, then
     * checks it against userData's favourites list to pick the filled or empty heart.
     */
    private void updateFav() {
        Integer searchId = catId;
        if (catId == 0)
            searchId = null;

        FavouriteSearch search = new FavouriteSearch(searchId,
                announcementsSearchEditText.getText().toString());

        if (userData.getFavouritesList().isFav(search))

            announcementsFavImageButton
                    .setImageResource(R.drawable.ic_heart_filled);
        else
            announcementsFavImageButton.setImageResource(R.drawable.ic_heart);

    }

    /**
     * Toggles the same FavouriteSearch that updateFav checks, logs a like or dislike for
     * categories and a like for phrases, saves the controller to disk and then refreshes the icon.
     */
    private void switchFav(Integer id) {
        Integer searchId = id;
        if (id == 0)
            searchId = null;

        FavouriteSearch search = new FavouriteSearch(searchId,
                announcementsSearchEditText.getText().toString());

        if (FavouriteAnnouncementController.getInstance().getFavourites()
                .isFav(search)) {
            if (catId > 0) {
                FlurryAgent
                        .logEvent(getActivity()
                                .getResources()
                                .getString(
                                        R.string.analytics_category_dislike_label));
            }
            FavouriteAnnouncementController.getInstance().getFavourites()
                    .removeFav(search);
        } else {
            if (catId > 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(
                        getActivity()
                                .getResources()
                                .getString(
                                        R.string.analytics_category_like_param_name),
                        categoriesList.getCategory(catId).getName());
                FlurryAgent
                        .logEvent(
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.analytics_category_like_label),
                                params);
            }

            // Checks the last searched phrase field, not the box's current text, when deciding
            // whether to log a phrase like.
            if (phrase != null && phrase.length() > 0) {
                FlurryAgent
                        .logEvent(getActivity()
                                .getResources()
                                .getString(
                                        R.string.analytics_search_like_label));

            }

            FavouriteAnnouncementController.getInstance().getFavourites()
                    .addFav(search);
        }

        FavouriteAnnouncementController.getInstance().save(getActivity());

        updateFav();

    }

    private class AnnouncementGetListener implements
            RequestListener<Announcements> {

        /**
         * Cancellations come from searchCategory, which has already reset page to 1; skipping both
         * the no-connection text and the decrement for them keeps page at 1 instead of 0.
         */
        @Override
        public void onRequestFailure(SpiceException ex) {
            if (staggeredAdapter.getCount() == 0
                    && !(ex instanceof RequestCancelledException))
                showNoConnection(true);
            showAnnouncementsUpdateProgress(false);
            showAnnouncementsMiddleUpdateProgress(false);
            announcementInProgress = false;
            if (!(ex instanceof RequestCancelledException))
                page -= 1;
            if (RequestHelper.errorHandle(ex, getActivity())) {

            }
        }

        /**
         * "No announcements" is shown only when page 1 is empty; any empty page winds page back by
         * one so the next list end retries it. Results are appended, the column count is
         * recomputed and the new list is posted on the bus.
         */
        @Override
        public void onRequestSuccess(Announcements result) {

            if (page == 1 && result.getAnnouncementsList().size() == 0)
                showNoAnnouncements(true);

            if (result.getAnnouncementsList().size() == 0)
                page -= 1;

            showNoConnection(false);
            showAnnouncementsUpdateProgress(false);
            showAnnouncementsMiddleUpdateProgress(false);
            announcementInProgress = false;

            staggeredAdapter.addAll(result.getAnnouncementsList());
            staggeredAdapter.notifyDataSetChanged();
            staggeredSetColumnCount();

            BusProvider.getInstance().post(produceAnnouncementsEvent());

        }
    }

    /**
     * Each later check overwrites the text set by an earlier one, so the most specific title wins:
     * the default, then category, then phrase, then phrase in category. With catId 5 and phrase
     * "bike" the last branch sets the text. Nothing changes while the fragment is detached, and
     * titles that use names stay at the default if categoriesList is null.
     */
    public void updateTitle() {

        if (activity != null) {

            announcementsTitleTextView
                    .setText(getResources()
                            .getString(
                                    R.string.fragment_search_announcements_for_you));



            if (catId > 0 && categoriesList!=null) {
                announcementsTitleTextView
                        .setText(getResources()
                                .getString(
                                        R.string.fragment_search_announcements_from_category)
                                + " "

                                + activity.getString(R.string.quote_bottom)
                                + categoriesList.getCategory(
                                catId).getName()
                                + activity.getString(R.string.quote_up));
            }


            if (phrase != null && phrase.length() > 0 && categoriesList!=null) {
                announcementsTitleTextView.setText(getResources().getString(
                        R.string.fragment_search_announcements_results_for)
                        + " "
                        + activity.getString(R.string.quote_bottom)
                        + phrase
                        + activity.getString(R.string.quote_up));
            }


            if (catId > 0 && phrase != null && phrase.length() > 0 && categoriesList!=null) {
                announcementsTitleTextView.setText(getResources().getString(
                        R.string.fragment_search_announcements_results_for)
                        + " "
                        + activity.getString(R.string.quote_bottom)
                        + phrase
                        + activity.getString(R.string.quote_up)

                        + getResources().getString(
                        R.string.fragment_search_announcements_in_category)
                        + " "
                        + activity.getString(R.string.quote_bottom)
                        + categoriesList.getCategory(
                        catId).getName()
                        + activity.getString(R.string.quote_up));
            }

        }
    }

    /**
     * With no location mode only an alert is shown and no state changes. Otherwise it stores the
     * category (null becomes 0) and phrase, logs analytics, syncs the search box, refills
     * suggestions, resets the grid and paging, cancels older requests and sends page 1.
     */
    public void searchCategory(Integer catId, String phrase) {
        showAds();
        FlurryAgent.onPageView();
        push = false;

        if (searchState == LOCATION_STATE_NONE) {
            noLocationMessage();
            return;
        }

        if (catId == null)
            catId = Integer.valueOf(0);

        this.phrase = phrase;
        this.catId = catId;

        sendAnalytics();

        // The flag is set only when setText is actually called, so a later real keystroke is not
        // swallowed by a stale flag.
        if (phrase != null && !phrase.equals("")) {
            if (!phrase.equals(announcementsSearchEditText.getText().toString())) {
                temporaryDisableSearch = true;
                announcementsSearchEditText.setText(phrase);
            }
        } else {
            temporaryDisableSearch = true;
            announcementsSearchEditText.setText("");
        }

        // Subcategory names of the chosen category become the autocomplete suggestions; an unknown
        // category clears them.
        currentCategory = cat.getCategory(catId);
        if (currentCategory != null) {
            catAdapter.clear();
            for (CharSequence chr : currentCategory.getSubCategoriesNames()) {
                catAdapter.add(chr);
            }

        } else {
            catAdapter.clear();
        }

        // The search bar shows only when a phrase or a category narrows the results.
        if ((phrase != null && phrase.length() > 0) || this.catId > 0) {
            showSearchBar(true);
        } else {
            showSearchBar(false);

        }

        showNoAnnouncements(false);
        showNoConnection(false);

        search = true;
        page = 1;

        if (catId > 0)
            announcementsCategoryClearImageButton
                    .setVisibility(ImageView.VISIBLE);
        // The grid and adapter are emptied and announcementInProgress is set before the request,
        // so list-end callbacks on the empty grid cannot start getMoreAnnouncements while page 1
        // loads.
        gridView.setDefaultState();

        staggeredAdapter.removeAll();
        staggeredAdapter.notifyDataSetChanged();
        announcementInProgress = true;

        updateFav();
        updateTitle();

        // Cancelling the older requests stops their late results from being appended to the new
        // list; their listeners receive RequestCancelledException and leave page alone.
        if (lastSearchRequest != null)
            contentManager.cancel(lastSearchRequest);
        if (lastStartRequest != null)
            contentManager.cancel(lastStartRequest);

        lastSearchRequest = null;

        // Builds the request the same way getMoreAnnouncements does, but with page fixed at 1;
        // lastSearchRequest was nulled above, so a GPS mode with no stored location leaves it
        // null.
        switch (searchState) {
            case LOCATION_STATE_GPS:

                UserLastLocation location = userData.getLastLocation();

                if (location != null) {
                    lastSearchRequest = new AnnouncementsSearchRequest(page,
                            catId, phrase, location.getLatitude(),
                            location.getLongitude(), distance, 0, 0, favString);
                }


                break;

            case LOCATION_STATE_CITY:
                lastSearchRequest = new AnnouncementsSearchRequest(page, catId,
                        phrase, 0, 0, 0, 0, city.getId(), favString);
                break;

            case LOCATION_STATE_REGION:
                lastSearchRequest = new AnnouncementsSearchRequest(page, catId,
                        phrase, 0, 0, 0, region.getId(), 0, favString);
                break;

            case LOCATION_STATE_WHOLE_POLAND:
                lastSearchRequest = new AnnouncementsSearchRequest(page, catId,
                        phrase, 52.0693, 19.480193, 420, 0, 0, favString);
                break;
        }

        // The middle progress bar is shown and the request sent only when one was built.
        if (lastSearchRequest != null) {
            showAnnouncementsMiddleUpdateProgress(true);
            contentManager.execute(lastSearchRequest,
                    new AnnouncementGetListener());
        }
    }

    /**
     * The first event is sent only for a category that has a final analytics name, which means
     * categoriesList must contain every category id above 0 that reaches here.
     */
    private void sendAnalytics() {
        if (catId > 0 && categoriesList.getCategory(catId).getAnalyticsFinalCategoryName() != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(

                    getResources()
                            .getString(
                                    R.string.analytics_search_by_phrase_param_type),
                    getResources()
                            .getString(
                                    R.string.analytics_search_by_phrase_param_type_hint)

            );
            FlurryAgent.logEvent(
                    getResources().getString(
                            R.string.analytics_search_by_phrase_label), params);
        }

        // The type parameter comes from the first matching branch. For example, catId 3 with an
        // empty phrase and a subcategory analytics name gives the subcategory type; catId 0 with
        // an empty but non-null phrase matches none of them and sends no type.
        HashMap<String, String> params = new HashMap<String, String>();
        if(push) {
            params.put(
                    getResources().getString(
                            R.string.analytics_search_param_type),
                    getResources().getString(
                            R.string.analytics_search_param_type_push)
            );
        } else if (catId == 0 && phrase == null) {
            params.put(
                    getResources().getString(
                            R.string.analytics_search_param_type),
                    getResources().getString(
                            R.string.analytics_search_param_type_for_you)
            );
        } else if (catId > 0 && phrase != null
                && phrase.length() > 0) {
            params.put(
                    getResources().getString(
                            R.string.analytics_search_param_type),
                    getResources()
                            .getString(

                                    R.string.analytics_search_param_type_phrase_in_category)
            );

        } else if (catId > 0 && (categoriesList.getCategory(catId).getAnalyticsSubCategoryName()!=null) &&
                (phrase == null || phrase.equals(""))){
            params.put(
                    getResources().getString(
                            R.string.analytics_search_param_type),
                    getResources().getString(
                            R.string.analytics_search_param_type_subcategory));

        }

        else if (catId > 0 && (phrase == null || phrase.equals(""))){
            params.put(
                    getResources().getString(
                            R.string.analytics_search_param_type),
                    getResources().getString(
                            R.string.analytics_search_param_type_category));

        }

        if (searchState == LOCATION_STATE_CITY) {
            params.put(getResources().getString(
                    R.string.analytics_search_param_location), getResources()
                    .getString(
                            R.string.analytics_search_param_location_city));
        }
        if (searchState == LOCATION_STATE_REGION) {
            params.put(getResources().getString(
                    R.string.analytics_search_param_location), getResources()
                    .getString(
                            R.string.analytics_search_param_location_region));
        }

        // Only distances of exactly 25, 50 or 100 km add a location parameter; any other GPS
        // distance sends none.
        if (searchState == LOCATION_STATE_GPS) {
            if (distance == 25)
                params.put(
                        getResources().getString(
                                R.string.analytics_search_param_location),
                        getResources().getString(
                                R.string.analytics_search_param_location_25km));
            if (distance == 50)
                params.put(
                        getResources().getString(
                                R.string.analytics_search_param_location),
                        getResources().getString(
                                R.string.analytics_search_param_location_50km));
            if (distance == 100)
                params.put(
                        getResources().getString(
                                R.string.analytics_search_param_location),
                        getResources().getString(
                                R.string.analytics_search_param_location_100km));
        }

        if (searchState == LOCATION_STATE_WHOLE_POLAND) {
            params.put(
                    getResources().getString(
                            R.string.analytics_search_param_location),
                    getResources().getString(
                            R.string.analytics_search_param_location_whole_poland));

        }

        FlurryAgent.logEvent(
                getResources().getString(R.string.analytics_search_label),
                params);
    }

    /**
     * Alert shown instead of searching when no location mode is set.
     */
    private void noLocationMessage() {
        AppMsg.makeText(getActivity(),
                getResources().getString(R.string.activity_main_no_location),
                AppMsg.STYLE_ALERT).show();
    }

    /**
     * These setters only change fields; nothing is searched or persisted, unlike locationChanged.
     */
    public void setState(int state) {
        this.searchState = state;

    }

    public void setCity(City c) {
        city = c;

    }

    public void setRegion(Region r) {
        region = r;
    }

    public void setDistance(int km) {
        distance = km;
    }

    /**
     * When both the announcement id and the Odin1 hash are present, a RecommenderSaveRequest is
     * sent first. The detail activity then gets the chosen item, the whole current list and the
     * position, so it can page through the same items. It uses the activity field and so needs the
     * fragment to be attached.
     */
    public void openAnnouncement(Announcement a, int pos) {

        if (a.getAnnouncementId() != null
                && Odin1.getHash(getActivity()) != null) {
            contentManager.execute(new RecommenderSaveRequest(Odin1
                    .getHash(getActivity()), a.getAnnouncementId()),
                    new RecommendListener());
        }

        Intent intent = new Intent(activity, AnnouncementActivity.class);
        intent.putExtra("announcement", a);

        Announcements ann = new Announcements();
        ann.setAnnouncementsList(staggeredAdapter.getElements());

        intent.putExtra("announcements", ann);
        intent.putExtra("announcementPosition", pos);

        startActivity(intent);

    }

    /**
     * Returns the layout id of this fragment's container view.
     */
    public int getContainer() {
        return R.id.main_announcements__container;
    }

    /**
     * Both callbacks are empty, so the recommender request's outcome does not affect the screen.
     */
    private class RecommendListener implements
            RequestListener<BasicMessageResponse> {

        @Override
        public void onRequestFailure(SpiceException ex) {

        }

        @Override
        public void onRequestSuccess(BasicMessageResponse result) {

        }
    }

}
