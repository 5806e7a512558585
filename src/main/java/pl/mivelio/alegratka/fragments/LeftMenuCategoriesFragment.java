/*
 * Left sliding panel that shows the search place, saved favourite searches and main categories.
 * Tapping the place opens LocationChooseActivity for a result, which is handed to
 * LocationController; the label updates when this fragment, registered on the Otto bus from
 * onCreate to onDestroy, receives LocationChangedEvent. Each search or category row posts
 * SearchAnnouncementEvent with its category id and phrase and toggles the sliding menu, so the
 * owner must call setSlidingMenu before any row is tapped.
 */
package pl.mivelio.alegratka.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;
import com.squareup.otto.Subscribe;

import pl.mivelio.alegratka.activities.LocationChooseActivity;
import pl.mivelio.alegratka.controllers.FavouriteAnnouncementController;
import pl.mivelio.alegratka.data.FavouriteSearch;
import pl.mivelio.alegratka.data.LocationController;
import pl.mivelio.alegratka.data.SearchPlace;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.LocationChangedEvent;
import pl.mivelio.alegratka.events.SearchAnnouncementEvent;
import pl.mivelio.alegratka.model.Categories;
import pl.mivelio.alegratka.model.Category;
import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Region;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.renmenix.alegratka.R;

/**
 * Left sliding search panel: search place, favourite searches and main categories
 */
public class LeftMenuCategoriesFragment extends Fragment {
	/**
	 * Request code that lets onActivityResult tell the location picker's result from others.
	 */
	private static final int LOCATION_CHOOSE = 0;

	/**
	 * Set only through setSlidingMenu; a row click calls toggle on it, so it must be set first.
	 */
	private SlidingMenu slidingMenu = null;
	private SharedUserData userData = null;
	private Categories categories = null;
	private TextView placeTextView = null;
	private TextView favouritesTitle = null;
	private LinearLayout favouritesContainer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userData = SharedUserData.getInstance(getActivity());
		categories = userData.getCategoriesList(getActivity());
		// Registration happens before the view exists, so events can arrive early; showPlace
		// guards against a missing label.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	public void setSlidingMenu(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_left_menu_categories, container, false);

		placeTextView = (TextView) view.findViewById(R.id.fragment_left_menu__place);
		placeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LocationChooseActivity.class);
				intent.putExtra(LocationChooseActivity.SHOW_DISTANCE_KEY, true);
				intent.putExtra(LocationChooseActivity.OPEN_REGION_KEY, false);
				startActivityForResult(intent, LOCATION_CHOOSE);
			}
		});
		// Sets the first label from the saved place, passing only the field that its state
		// selects; for example, state GPS with km 30 gives showPlace(null, null, 30, false) and
		// the distance text. No saved place shows the "none" text.
		SearchPlace sp = userData.getSearchPlace();
		if (sp == null) {
			showPlace(null, null, null, false);
		} else {
			int state = sp.getState();
			showPlace(state == SearchFragment.LOCATION_STATE_CITY ? sp.getCity() : null,
					state == SearchFragment.LOCATION_STATE_REGION ? sp.getRegion() : null,
					state == SearchFragment.LOCATION_STATE_GPS ? sp.getKm() : null,
					state == SearchFragment.LOCATION_STATE_WHOLE_POLAND);
		}

		favouritesTitle = (TextView) view.findViewById(R.id.fragment_left_menu__favourites_title);
		favouritesContainer = (LinearLayout) view.findViewById(R.id.fragment_left_menu__favourites);
		// Called after favouritesContainer is set, since generateFavouritesList returns early
		// while it is null.
		generateFavouritesList();

		LinearLayout categoriesContainer = (LinearLayout) view.findViewById(R.id.fragment_left_menu__categories);
		// One row per main category, with no phrase.
		for (Category category : categories.getCategories()) {
			addRow(categoriesContainer, category.getName(), category.getId(), null);
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes and cancelled picks; on RESULT_OK the result intent is
		// expected to be present.
		if (requestCode != LOCATION_CHOOSE || resultCode != Activity.RESULT_OK) {
			return;
		}
		// LocationController posts LocationChangedEvent; SearchFragment saves the place and searches
		switch (data.getIntExtra("code", -1)) {
			case SearchFragment.LOCATION_STATE_GPS:
				// A GPS result without a distance falls back to 100.
				LocationController.getInstance().setGPS(data.getIntExtra("distance", 100));
				break;
			case SearchFragment.LOCATION_STATE_CITY:
				LocationController.getInstance().setCity((City) data.getSerializableExtra("city"));
				break;
			case SearchFragment.LOCATION_STATE_REGION:
				LocationController.getInstance().setRegion((Region) data.getSerializableExtra("region"));
				break;
			case SearchFragment.LOCATION_STATE_WHOLE_POLAND:
				LocationController.getInstance().setWholePoland();
				break;
		}
	}

	@Subscribe
	public void locationChanged(LocationChangedEvent event) {
		showPlace(event.getCity(), event.getRegion(), event.getKm(), event.getIsWholePoland());
	}

	/**
	 * Lets other code set a GPS radius; the label follows through the location event, not
	 * directly.
	 */
	public void setGPS(int km) {
		LocationController.getInstance().setGPS(km);
	}

	/**
	 * Does nothing before the view is built. generateFavouritesList only appends, so this must run
	 * first to rebuild the list without duplicate rows.
	 */
	public void clearFavouritesList() {
		if (favouritesContainer != null) {
			favouritesContainer.removeAllViews();
			favouritesTitle.setVisibility(View.GONE);
		}
	}

	public void generateFavouritesList() {
		if (favouritesContainer == null) {
			return;
		}
		// Builds each label from the phrase and category: phrase "bike" in category "Sport" gives
		// the quoted phrase, the in-category text, a space and "Sport". Phrase only gives just the
		// quoted phrase, category only gives just its name, and neither gives an empty label.
		for (FavouriteSearch search : FavouriteAnnouncementController.getInstance().getFavourites().getFavourites()) {
			String text = "";
			if (search.getPhrase() != null) {
				text = getString(R.string.quote_bottom) + search.getPhrase() + getString(R.string.quote_up);
			}
			// A search with no category leaves category null, so only the phrase goes into the
			// label.
			Category category = search.getCategory() == null ? null : categories.getCategory(search.getCategory());
			if (category != null) {
				text = text.isEmpty() ? category.getName()
						: text + getString(R.string.fragment_search_announcements_in_category) + " " + category.getName();
			}
			addRow(favouritesContainer, text, search.getCategory(), search.getPhrase());
		}
		// The title shows only when at least one row was added.
		favouritesTitle.setVisibility(favouritesContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * categoryId and phrase are final so the click listener can capture them; category rows pass a
	 * null phrase.
	 */
	private void addRow(LinearLayout container, String text, final Integer categoryId, final String phrase) {
		View row = getActivity().getLayoutInflater().inflate(R.layout.item_city, container, false);
		TextView title = (TextView) row.findViewById(R.id.category_title);
		title.setText(text);
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BusProvider.getInstance().post(new SearchAnnouncementEvent(categoryId, phrase));
				slidingMenu.toggle();
			}
		});
		container.addView(row);
	}

	/**
	 * Precedence is city, then km, then region, then whole country, then none, so a call with both
	 * a city and a km shows only the city. Returns early while the view is not built, because
	 * events may come before onCreateView.
	 */
	private void showPlace(City city, Region region, Integer km, boolean wholePoland) {
		if (placeTextView == null) {
			return;
		}
		if (city != null) {
			placeTextView.setText(city.getName());
		} else if (km != null) {
			placeTextView.setText(getString(R.string.fragment_left_menu__place_km, km));
		} else if (region != null) {
			placeTextView.setText(region.getName());
		} else if (wholePoland) {
			placeTextView.setText(R.string.act_location_choose__label_whole_poland);
		} else {
			placeTextView.setText(R.string.fragment_left_menu__place_none);
		}
	}
}
