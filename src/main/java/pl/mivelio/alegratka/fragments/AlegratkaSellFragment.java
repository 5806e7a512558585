/*
 * Shows the logged-in user's announcements in a list, fetched with AnnouncementsAlegratkaRequest
 * for that user id. Each reload clears the adapter and shows progress, and
 * AlegratkaSellGetListener fills the list. On success it also stores the result in SharedUserData;
 * on failure it falls back to that stored copy. Reloads run on creation, on view creation and on
 * login, logout and refresh bus events, and with no user pending requests are cancelled and the
 * list emptied. Row actions from the adapter return through AlegratkaSellListener to open the
 * editor or the add-points dialog.
 */
package pl.mivelio.alegratka.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import pl.mivelio.alegratka.activities.AnnouncementEditActivity;
import pl.mivelio.alegratka.adapters.AlegratkaSellAdapter;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.dialogs.AddPointsFragment;
import pl.mivelio.alegratka.events.LoggedInEvent;
import pl.mivelio.alegratka.events.LoggedOutEvent;
import pl.mivelio.alegratka.events.RefreshAlegratkaEvent;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.requests.AnnouncementsAlegratkaRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.renmenix.alegratka.R;

public class AlegratkaSellFragment extends Fragment implements
		AlegratkaSellListener {

	private View view = null;

	private ListView listView = null;

	private ImageView hint = null;

	private AlegratkaSellAdapter sellAdapter = null;

	private ProgressBar progress = null;

	/**
	 * Built at field initialisation but only started in onCreate and stopped in onDestroy, so
	 * requests may only be executed between those two calls.
	 */
	private SpiceManager contentManager = new SpiceManager(
			GsonSpringAndroidSpiceService.class);

	/**
	 * Kept from onCreate so that the request listeners can hand it to RequestHelper.errorHandle.
	 */
	private Activity activity = null;

	private SharedUserData userData;

	private TextView emptyListTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Registration here is paired with unregister in onDestroy, so bus events reach this
		// fragment even while it has no view; showProgress and refreshHint tolerate the missing
		// views.
		BusProvider.getInstance().register(this);
		contentManager.start(getActivity());
		userData = SharedUserData.getInstance(getActivity());
		sellAdapter = new AlegratkaSellAdapter(getActivity(),
				new ArrayList<Announcement>());
		sellAdapter.setAlegratkaSellListener(this);
		// Runs before onCreateView, when progress and hint are still null, so only the adapter and
		// request are affected; onCreateView reloads again once the views exist.
		refreshData();
	}

	/**
	 * The three subscribers differ only in event type, which Otto uses to dispatch, and all
	 * trigger the same full reload.
	 */
	@Subscribe
	public void refresh(LoggedInEvent event) {
		refreshData();
	}

	@Subscribe
	public void refresh(LoggedOutEvent event) {
		refreshData();
	}

	@Subscribe
	public void refresh(RefreshAlegratkaEvent event) {
		refreshData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			FlurryAgent.logEvent(getActivity().getResources().getString(
					R.string.analytics_alegratka_sell_label));
		}
	}

	/**
	 * With a user, the adapter is cleared and notified at once so old rows vanish while the
	 * request runs. Without one, pending requests are cancelled, so a late response does not
	 * refill a list that should now be empty.
	 */
	public void refreshData() {
		if (userData.getUser() != null) {
			showProgress(true);
			sellAdapter.removeAll();
			sellAdapter.notifyDataSetChanged();
			contentManager
					.execute(new AnnouncementsAlegratkaRequest(1, userData
							.getUser().getUserId(), 1),
							new AlegratkaSellGetListener());
		} else {
			showProgress(false);
			contentManager.cancelAllRequests();
			sellAdapter.removeAll();
			sellAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_alegratka_sell, container,
				false);
		setupViews();
		refreshData();
		return view;
	}

	/**
	 * Progress is null until setupViews has run, so calls made earlier from onCreate or bus events
	 * are ignored.
	 */
	private void showProgress(boolean state) {
		if (progress != null) {
			progress.setVisibility(state ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The hint image and the empty-list text are mutually exclusive: the hint shows only when the
	 * adapter has rows, the text only when it has none.
	 */
	private void refreshHint() {
		if (hint != null && emptyListTextView != null) {
			if (sellAdapter.getCount() > 0) {
				hint.setVisibility(View.VISIBLE);
				emptyListTextView.setVisibility(View.GONE);
			} else {
				hint.setVisibility(View.GONE);
				emptyListTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Both the hint and the empty-list text start hidden, so neither appears until a response
	 * arrives and refreshHint picks one.
	 */
	private void setupViews() {
		emptyListTextView = (TextView) view
				.findViewById(R.id.fragment_alegratka_sell__empty);
		emptyListTextView.setVisibility(View.GONE);
		listView = (ListView) view
				.findViewById(R.id.fragment_alegratka_sell__listview);
		listView.setAdapter(sellAdapter);
		progress = (ProgressBar) view
				.findViewById(R.id.fragment_alegratka_sell__progress);
		hint = (ImageView) view
				.findViewById(R.id.fragment_alegratka_sell__hint);
		hint.setVisibility(View.GONE);
	}

	private class AlegratkaSellGetListener implements
			RequestListener<Announcements> {
		/**
		 * The stored active announcements replace the adapter content before error handling, and
		 * the list state and progress are updated whether or not errorHandle returns true.
		 */
		@Override
		public void onRequestFailure(SpiceException ex) {
			// Fall back to the locally cached active announcements
			if (userData.getUser() != null) {
				sellAdapter.removeAll();
				sellAdapter.addAll(userData.getUserActiveSketches(userData
						.getUser().getUserId()));
			}
			refreshHint();
			showProgress(false);
			if (RequestHelper.errorHandle(ex, activity)) {
				return;
			}
		}

		/**
		 * Saving the response first keeps the stored copy current, so a later failed request can
		 * fall back to it.
		 */
		@Override
		public void onRequestSuccess(Announcements announcements) {
			if (userData.getUser() != null) {
				userData.saveUserActiveSketches(announcements,
						userData.getUser().getUserId());
			}
			showProgress(false);
			sellAdapter.removeAll();
			sellAdapter.addAll(announcements);
			refreshHint();
		}
	}

	@Override
	public void onDestroy() {
		contentManager.shouldStop();
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * Logs a feature event with a list-source parameter, then adds the dialog under the tag
	 * "addpoints" only if none with that tag is attached. While one is showing, further taps add
	 * nothing and their announcement is ignored.
	 */
	public void showAddPointsFragment(Announcement announcement) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(
				getActivity().getResources().getString(
						R.string.analytics_feature_param_source),
				getActivity().getResources().getString(
						R.string.analytics_feature_param_source_list));
		FlurryAgent.logEvent(
				getActivity().getResources().getString(
						R.string.analytics_feature_label), params);

		FragmentManager fragmentManager = getChildFragmentManager();
		AddPointsFragment pointsFragment = (AddPointsFragment) fragmentManager
				.findFragmentByTag("addpoints");
		if (pointsFragment == null) {
			AddPointsFragment newPointsFragment = new AddPointsFragment();
			newPointsFragment.setAnnouncement(announcement);
			fragmentManager.beginTransaction()
					.add(newPointsFragment, "addpoints").commit();
		}
	}

	@Override
	public void editAnnouncement(Announcement announcement) {
		// Opens the editor in the ACTIVE_SKETCH state; AlegratkaWriteFragment opens the same
		// activity with SKETCH instead.
		Intent intent = new Intent(getActivity(), AnnouncementEditActivity.class);
		intent.putExtra("announcement", announcement);
		intent.putExtra("state", SellFragment.ACTIVE_SKETCH);
		startActivity(intent);
	}

	@Override
	public void addPoints(Announcement announcement) {
		showAddPointsFragment(announcement);
	}
}
