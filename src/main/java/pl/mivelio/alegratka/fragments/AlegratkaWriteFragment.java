/*
 * Shows the logged-in user's sketches, reloading on creation, view creation and login, logout and
 * refresh bus events. A reload sends AnnouncementsAlegratkaRequest, then merges the response into
 * the sketches stored in SharedUserData and shows the stored list. Deleting a row sends
 * AnnouncementDeleteRequest. AlegratkaWriteDeleteListener removes the sketch from storage and the
 * adapter on success, and on failure tries a local-only removal that storage may refuse. The
 * SpiceManager and bus registration live from onCreate to onDestroy.
 */
package pl.mivelio.alegratka.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;

import pl.mivelio.alegratka.activities.AnnouncementEditActivity;
import pl.mivelio.alegratka.adapters.AlegratkaWriteAdapter;
import pl.mivelio.alegratka.adapters.AlegratkaWriteListener;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.LoggedInEvent;
import pl.mivelio.alegratka.events.LoggedOutEvent;
import pl.mivelio.alegratka.events.RefreshAlegratkaEvent;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.requests.AnnouncementDeleteRequest;
import pl.mivelio.alegratka.requests.AnnouncementsAlegratkaRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.renmenix.alegratka.R;

public class AlegratkaWriteFragment extends Fragment implements
		AlegratkaWriteListener {

	private View view;

	private ListView listView;

	private AlegratkaWriteAdapter writeAdapter = null;

	private ProgressBar progress = null;

	private SpiceManager contentManager = new SpiceManager(
			GsonSpringAndroidSpiceService.class);

	private Activity activity = null;

	private SharedUserData userData;

	/**
	 * Shown only when the adapter is empty; unlike the sell list there is no hint image.
	 */
	private TextView emptyListTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		BusProvider.getInstance().register(this);
		contentManager.start(getActivity());
		userData = SharedUserData.getInstance(getActivity());
		writeAdapter = new AlegratkaWriteAdapter(getActivity(),
				new ArrayList<Announcement>());
		writeAdapter.setAlegratkaWriteListener(this);
		// Runs before any view exists; showProgress and refreshHint skip their null views, and
		// onCreateView reloads again afterwards.
		refreshData();
	}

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
					R.string.analytics_alegratka_sketch_label));
		}
	}

	/**
	 * Same flow as the sell list, but the request is sent with 2 as its last argument instead of
	 * 1.
	 */
	private void refreshData() {
		if (userData.getUser() != null) {
			showProgress(true);
			writeAdapter.removeAll();
			writeAdapter.notifyDataSetChanged();
			contentManager.execute(new AnnouncementsAlegratkaRequest(1,
					userData.getUser().getUserId(), 2),
					new AlegratkaWriteGetListener());
		} else {
			showProgress(false);
			contentManager.cancelAllRequests();
			writeAdapter.removeAll();
			writeAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_alegratka_write, container,
				false);
		setupViews();
		refreshData();
		return view;
	}

	private void showProgress(boolean state) {
		if (progress != null) {
			progress.setVisibility(state ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The empty-list text is not hidden here, so its layout visibility holds until the first
	 * response calls refreshHint.
	 */
	private void setupViews() {
		emptyListTextView = (TextView) view
				.findViewById(R.id.fragment_alegratka_write__empty);
		listView = (ListView) view
				.findViewById(R.id.fragment_alegratka_write__listview);
		progress = (ProgressBar) view
				.findViewById(R.id.fragment_alegratka_write__progress);
		listView.setAdapter(writeAdapter);
	}

	@Override
	public void onDestroy() {
		contentManager.shouldStop();
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	private class AlegratkaWriteGetListener implements
			RequestListener<Announcements> {
		/**
		 * Unlike the sell list, stored sketches are loaded only when errorHandle returns false.
		 * When it returns true, the list stays as cleared by refreshData and refreshHint is
		 * skipped.
		 */
		@Override
		public void onRequestFailure(SpiceException ex) {
			showProgress(false);
			if (RequestHelper.errorHandle(ex, activity)) {
				return;
			} else {
				if (userData.getUser() != null) {
					writeAdapter.removeAll();
					writeAdapter.addAll(userData.getUserSketches(userData
							.getUser().getUserId()));
				}

			}
			refreshHint();
		}

		@Override
		public void onRequestSuccess(Announcements announcements) {
			// First prunes the stored sketches to those whose shouldClearId is true and saves that
			// list back. With stored A (true) and B (false), only A survives. The response is then
			// merged in through saveAnnouncementsToSketches, and the adapter shows whatever
			// storage returns.
			if (userData.getUser() != null) {
				// Keep only the local sketches whose id should be cleared
				Announcements annList = userData.getUserSketches(userData
						.getUser().getUserId());
				Iterator<Announcement> it = annList.getAnnouncementsList()
						.iterator();
				while (it.hasNext()) {
					Announcement ann = it.next();
					if (!ann.shouldClearId()) {
						// Iterator.remove lets entries be dropped while iterating without a
						// ConcurrentModificationException.
						it.remove();
					}
				}

				userData.saveUserSketches(annList, userData.getUser()
						.getUserId());
			}
			showProgress(false);
			// Runs even with no user, which leaves the list empty.
			writeAdapter.removeAll();
			if (userData.getUser() != null) {
				userData.saveAnnouncementsToSketches(announcements, userData
						.getUser().getUserId());
				writeAdapter.removeAll();
				writeAdapter.addAll(userData.getUserSketches(userData.getUser()
						.getUserId()));
			}

			refreshHint();
		}
	}

	private void refreshHint() {
		if (emptyListTextView != null) {
			if (writeAdapter.getCount() == 0) {
				emptyListTextView.setVisibility(View.VISIBLE);
			} else {
				emptyListTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created per delete request and carries the announcement id, so its callbacks know which row
	 * and stored sketch to remove.
	 */
	private class AlegratkaWriteDeleteListener implements
			RequestListener<BasicMessageResponse> {

		Integer announcementId = null;

		public AlegratkaWriteDeleteListener(Integer announcementId) {
			this.announcementId = announcementId;
		}

		/**
		 * The true flag asks storage for a local-only delete. If it returns true the row is
		 * removed; otherwise an info message says the sketch cannot be deleted. invalidateViews
		 * redraws the rows in either case, before errorHandle runs.
		 */
		@Override
		public void onRequestFailure(SpiceException ex) {
			if (userData.getUser() != null) {
				if (userData.deleteAnnouncementFromSketches(announcementId,
						userData.getUser().getUserId(), true)) {
					writeAdapter.remove(announcementId);
					writeAdapter.notifyDataSetChanged();
					refreshHint();
				} else {
					AppMsg.makeText(
							getActivity(),
							activity.getString(R.string.fragment_alegratka_write__cant_delete_already_synced),
							AppMsg.STYLE_INFO).show();
				}
				listView.invalidateViews();
			}
			if (RequestHelper.errorHandle(ex, activity)) {
				return;
			}
		}

		/**
		 * Removes the sketch from storage with the false flag, ignoring the result, then drops the
		 * row and updates the empty-list text.
		 */
		@Override
		public void onRequestSuccess(BasicMessageResponse response) {
			if (userData.getUser() != null) {
				FlurryAgent.logEvent(getActivity().getResources().getString(
						R.string.analytics_delete_sketch_label));

				userData.deleteAnnouncementFromSketches(announcementId,
						userData.getUser().getUserId(), false);
				writeAdapter.remove(announcementId);
				writeAdapter.notifyDataSetChanged();
				refreshHint();

			}

		}
	}

	/**
	 * Reads the user id without a null check, so the caller must have a logged-in user.
	 */
	@Override
	public void deleteAnnouncement(Integer announcementId) {
		contentManager.execute(new AnnouncementDeleteRequest(Integer.valueOf(userData.getUser()
				.getUserId()), announcementId), new AlegratkaWriteDeleteListener(
				announcementId));
	}

	/**
	 * Opens the editor in the SKETCH state, in contrast to ACTIVE_SKETCH from the sell list.
	 */
	@Override
	public void openAnnouncementForEdit(Announcement announcement) {
		Intent intent = new Intent(getActivity(), AnnouncementEditActivity.class);
		intent.putExtra("announcement", announcement);
		intent.putExtra("state", SellFragment.SKETCH);
		startActivity(intent);
	}

}
