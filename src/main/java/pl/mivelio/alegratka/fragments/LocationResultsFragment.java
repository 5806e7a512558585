/*
 * Lists the cities of the region given by setRegion so the user can pick one. Each onStart
 * rebuilds the list: a whole-region row first, then a CitiesRequest for the region id whose result
 * adds a row per city. Tapping the whole-region row calls the listener's setRegion and a city row
 * calls setCity with false. setRegion and setCategoriesListener must be called before onStart,
 * which reads the region, and before any tap; the SpiceManager runs from onStart to onStop.
 */
package pl.mivelio.alegratka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.mivelio.alegratka.interfaces.RegionListener;
import pl.mivelio.alegratka.model.Cities;
import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Region;
import pl.mivelio.alegratka.requests.CitiesRequest;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.renmenix.alegratka.R;

/**
 * Cities of one region, shown by LocationChooseActivity
 */
public class LocationResultsFragment extends Fragment {
	private RegionListener listener = null;
	private Region region = null;
	private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
	private LinearLayout list = null;
	private ProgressBar progress = null;
	private TextView error = null;

	public void setCategoriesListener(RegionListener listener) {
		this.listener = listener;
	}

	public void setRegion(Region region) {
		this.region = region;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_results, container, false);
		list = (LinearLayout) view.findViewById(R.id.fragment_location_results__list);
		progress = (ProgressBar) view.findViewById(R.id.fragment_location_results__progress);
		error = (TextView) view.findViewById(R.id.fragment_location_results__error);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		contentManager.start(getActivity());
		// Clearing first keeps repeated onStart calls from duplicating rows.
		list.removeAllViews();
		addRow(getString(R.string.fragment_location_results__whole_region, region.getName()), null);
		error.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		// Only the region id comes from fragment state; the other arguments are fixed.
		contentManager.execute(new CitiesRequest(0, 0, 0, "", region.getId()), new CitiesListener());
	}

	@Override
	public void onStop() {
		contentManager.shouldStop();
		super.onStop();
	}

	private void addRow(String name, final City city) {
		View row = getActivity().getLayoutInflater().inflate(R.layout.item_city, list, false);
		TextView title = (TextView) row.findViewById(R.id.category_title);
		title.setText(name);
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null city marks the whole-region row.
				if (city == null) {
					listener.setRegion(region);
				} else {
					listener.setCity(city, false);
				}
			}
		});
		list.addView(row);
	}

	private class CitiesListener implements RequestListener<Cities> {

		@Override
		public void onRequestFailure(SpiceException ex) {
			// The whole-region row stays usable when the city request fails.
			progress.setVisibility(View.GONE);
			error.setVisibility(View.VISIBLE);
			RequestHelper.errorHandle(ex, getActivity());
		}

		@Override
		public void onRequestSuccess(Cities cities) {
			progress.setVisibility(View.GONE);
			// Cities are appended after the whole-region row, in the order the response gives
			// them.
			for (City city : cities.getCities()) {
				addRow(city.getName(), city);
			}
		}
	}
}
