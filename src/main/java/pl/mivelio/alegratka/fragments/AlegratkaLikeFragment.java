/*
 * Shows the logged-in user's liked announcements fetched from the server, falling back to the
 * favourites stored in SharedUserData when the request fails, and sends like or unlike requests
 * for list rows. refreshData drives loading: with a user it clears the adapter, shows progress and
 * starts an AnnouncementsAlegratkaRequest whose listener refills the adapter; without one it
 * cancels pending requests and empties the list. It runs from onCreate and onCreateView and on
 * each LoggedInEvent, LoggedOutEvent or RefreshAlegratkaEvent. The SpiceManager and bus
 * registration start in onCreate and stop in onDestroy, and a successful like request updates
 * FavouritesController before the rows are redrawn.
 */
package pl.mivelio.alegratka.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import pl.mivelio.alegratka.adapters.AlegratkaLikeAdapter;
import pl.mivelio.alegratka.adapters.AlegratkaLikeListener;
import pl.mivelio.alegratka.controllers.FavouritesController;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.LoggedInEvent;
import pl.mivelio.alegratka.events.LoggedOutEvent;
import pl.mivelio.alegratka.events.RefreshAlegratkaEvent;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.requests.AnnouncementsAlegratkaRequest;
import pl.mivelio.alegratka.requests.FavouriteSetRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.renmenix.alegratka.R;

public class AlegratkaLikeFragment extends Fragment implements AlegratkaLikeListener {
    private View view = null;
    private AlegratkaLikeAdapter likeAdapter = null;
    private ListView listView = null;
    private ProgressBar progress = null;
    private SharedUserData userData = null;
    /**
     * Created with the instance so it exists before onCreate starts it; all requests go through it
     * until shouldStop in onDestroy.
     */
    private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
    /**
     * Cached in onCreate; both request listeners pass it to RequestHelper.errorHandle.
     */
    private Activity activity = null;
    private TextView emptyListTextView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = getActivity();
        BusProvider.getInstance().register(this);
        // Must be started before the refreshData call below, which executes a request through it.
        contentManager.start(getActivity());
        userData = SharedUserData.getInstance(getActivity());
        // The adapter exists before any view, so refreshData can clear it and listeners can fill
        // it whether or not the list is shown; this fragment receives its like callbacks.
        likeAdapter = new AlegratkaLikeAdapter(getActivity(), new ArrayList<Announcement>());
        likeAdapter.setAlegratkaLikeListener(this);
        FavouritesController.getInstance().refresh(getActivity());
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listView != null) {
            // Redraws the current rows without issuing a new request.
            listView.invalidateViews();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Logs an analytics event each time this page becomes visible to the user.
            FlurryAgent.logEvent(getActivity().getResources().getString(R.string.analytics_alegratka_fav_label));
        }
    }

    public void refreshData() {
        // A null user means logged out, which takes the else branch.
        if (userData.getUser() != null) {
            showProgress(true);
            likeAdapter.removeAll();
            likeAdapter.notifyDataSetChanged();
            // The result arrives in AlegratkaLikeGetListener, which replaces the adapter contents.
            contentManager.execute(new AnnouncementsAlegratkaRequest(1, userData.getUser().getUserId(), 3),
                    new AlegratkaLikeGetListener());
        } else {
            showProgress(false);
            // Cancelling stops a late response for an earlier request from refilling the list just
            // emptied.
            contentManager.cancelAllRequests();
            likeAdapter.removeAll();
            likeAdapter.notifyDataSetChanged();
        }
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_alegratka_like, container, false);
        setupViews();
        // Runs again now that the views exist, because showProgress does nothing while progress is
        // null during the onCreate call.
        refreshData();
        return view;
    }

    private void showProgress(boolean state) {
        // progress is null until setupViews runs, so earlier calls change nothing.
        if (progress != null) {
            progress.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    private void setupViews() {
        emptyListTextView = (TextView) view.findViewById(R.id.fragment_alegratka_like__empty);
        listView = (ListView) view.findViewById(R.id.fragment_alegratka_like__listview);
        listView.setAdapter(likeAdapter);
        progress = (ProgressBar) view.findViewById(R.id.fragment_alegratka_like__progress);
    }

    private class AlegratkaLikeGetListener implements RequestListener<Announcements> {

        /**
         * On failure the list shows the locally stored favourites instead; this path can only make
         * the empty text visible, never hide it.
         */
        @Override
        public void onRequestFailure(SpiceException ex) {
            // fall back to the locally stored favourites
            likeAdapter.removeAll();
            likeAdapter.addAll(userData.getFavouriteAnnouncements());
            showProgress(false);
            if(likeAdapter.getCount() == 0 && emptyListTextView!= null){
                emptyListTextView.setVisibility(View.VISIBLE); 
            }
            
            if(RequestHelper.errorHandle(ex, activity)){
                
            }
        }

        @Override
        public void onRequestSuccess(Announcements announcements) {
            // Clearing before addAll keeps rows from doubling when several refreshes overlap and
            // more than one response arrives.
            likeAdapter.removeAll();
            likeAdapter.addAll(announcements);
            showProgress(false);
            
            // An empty result shows the empty-list text and any other hides it; both branches skip
            // while the view is not created.
            if(likeAdapter.getCount() == 0){
                if(emptyListTextView!= null){
                    emptyListTextView.setVisibility(View.VISIBLE); 
                }
            }else{
                if(emptyListTextView!= null){
                    emptyListTextView.setVisibility(View.GONE); 
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        contentManager.shouldStop();
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setLike(boolean like, Announcement announcement) {
        contentManager.execute(new FavouriteSetRequest(Integer.valueOf(userData.getUser().getUserId()),
                announcement.getAnnouncementKey(), like), new FavouriteAnnouncementListener(announcement));
    }

    private class FavouriteAnnouncementListener implements RequestListener<BasicMessageResponse> {
        private Announcement announcement = null;

        public FavouriteAnnouncementListener(Announcement announcement) {
            this.announcement = announcement;
        }

        @Override
        public void onRequestFailure(SpiceException ex) {
            // The local favourites are left as they were; only the rows are redrawn.
            listView.invalidateViews();
            if(RequestHelper.errorHandle(ex, activity)){
                
            }
        }

        @Override
        public void onRequestSuccess(BasicMessageResponse response) {
            // Toggles by the local state rather than by the requested flag: if isFav is true for
            // the announcement's id it is removed, otherwise added, whatever like value was sent.
            if (FavouritesController.getInstance().isFav(announcement.getAnnouncementId())) {
                FavouritesController.getInstance().removeFav(getActivity(), announcement.getAnnouncementId());
            } else {
                FavouritesController.getInstance().addFav(getActivity(), announcement);
            }
            // Redraws the rows so they reflect the updated FavouritesController state.
            listView.invalidateViews();
        }
    };
}
