/*
 * Shows one announcement taken from the "announcement" fragment argument: text fields, a photo
 * pager, a category colour and icon, and the call, ask and favourite buttons. onCreate reads the
 * argument and starts the SpiceManager, onCreateView inflates and calls setupViews, onResume
 * refreshes the favourite and ask buttons, and onDestroy stops the manager. Tapping the heart
 * sends a FavouriteSetRequest with the opposite of the current favourite state; FavouriteListener
 * then flips FavouritesController's local state, redraws the buttons and posts
 * RefreshAlegratkaEvent.
 */
package pl.mivelio.alegratka.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import pl.mivelio.alegratka.activities.ConversationActivity;
import pl.mivelio.alegratka.activities.ViewPagerActivity;
import pl.mivelio.alegratka.adapters.PhotoActionListener;
import pl.mivelio.alegratka.adapters.PhotoViewPagerAdapter;
import pl.mivelio.alegratka.controllers.FavouritesController;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.data.AnnouncementForConversation;
import pl.mivelio.alegratka.data.PhotoList;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.RefreshAlegratkaEvent;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.User;
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.requests.FavouriteSetRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.mivelio.alegratka.utils.StringDateTimeToFriendlyString;
import pl.mivelio.alegratka.views.LinePageIndicator;
import pl.renmenix.alegratka.R;

/**
 * One announcement page of AnnouncementActivity, laid out as AnnouncementPromoActivity
 */
public class AnnouncementFragment extends Fragment implements PhotoActionListener {
	/**
	 * Set in onCreate and read by every view method after it, which all assume it is non-null.
	 */
	private Announcement announcement = null;
	private SharedUserData userData = null;
	/**
	 * Each fragment has its own manager, started in onCreate and stopped in onDestroy, so
	 * favourite requests run only while the fragment exists.
	 */
	private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
	private View view = null;
	private PhotoViewPagerAdapter photoAdapter = null;
	private ViewPager viewPager = null;
	private ImageView favImageButton = null;
	private ProgressBar favProgress = null;
	/**
	 * The three button views are set in setupViews and read by updateButtons; onResume comes after
	 * onCreateView, so they are set before first use.
	 */
	private Button askButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must hold a Serializable Announcement under "announcement"; without
		// arguments getArguments() returns null and this line throws.
		announcement = (Announcement) getArguments().getSerializable("announcement");
		userData = SharedUserData.getInstance(getActivity());
		// Must start before the favourite click calls execute on it.
		contentManager.start(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_promo_announcement, container, false);
		setupViews();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume so changes to favourites or to the login made while the fragment
		// was paused show up.
		updateButtons();
	}

	@Override
	public void onDestroy() {
		// Pairs with the start in onCreate.
		contentManager.shouldStop();
		super.onDestroy();
	}

	@Override
	public void onPhotoClick() {
		Intent intent = new Intent(getActivity(), ViewPagerActivity.class);
		PhotoList photoList = new PhotoList();
		// Passes every photo and the pager index so the viewer opens on the same photo; for
		// example, the third photo on screen sends position 2.
		photoList.setPhotos(photoAdapter.getAll());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("photos", photoList);
		intent.putExtra("position", viewPager.getCurrentItem());
		intent.putExtra("title", announcement.getName());
		startActivity(intent);
	}

	private void setupViews() {
		// This page uses only the primary call and ask buttons, so the layout's recommend button
		// and second button set are hidden.
		view.findViewById(R.id.activity_announcement_facebook_recommend).setVisibility(View.GONE);
		view.findViewById(R.id.activity_announcement_second_call_container).setVisibility(View.GONE);
		view.findViewById(R.id.activity_announcement_button_call_second).setVisibility(View.GONE);
		view.findViewById(R.id.activity_announcement_button_ask_second).setVisibility(View.GONE);

		((TextView) view.findViewById(R.id.activity_announcement_title)).setText(announcement.getName());
		((TextView) view.findViewById(R.id.activity_announcement_price)).setText(announcement.getFormattedPrice());
		((TextView) view.findViewById(R.id.activity_announcement_description)).setText(announcement.getDescription());
		((TextView) view.findViewById(R.id.activity_announcement_place)).setText(announcement.getCityName());
		((TextView) view.findViewById(R.id.activity_announcement_time))
				.setText(StringDateTimeToFriendlyString.Convert(announcement.getDateAdded(), getActivity()));
		((TextView) view.findViewById(R.id.activity_announcement_name)).setText(announcement.getContact());

		// zdjęcia
		photoAdapter = new PhotoViewPagerAdapter(getActivity());
		photoAdapter.setPhotoActionListener(this);
		// The no-photo placeholder shows only when the adapter ends up with zero photos.
		photoAdapter.addPhotos(announcement.getPhotos());
		view.findViewById(R.id.activity_announcement_no_photo)
				.setVisibility(photoAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		viewPager = (ViewPager) view.findViewById(R.id.activity_announcement_viewpager);
		// Keeps one photo on each side of the current one loaded.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(photoAdapter);
		((LinePageIndicator) view.findViewById(R.id.indicator)).setViewPager(viewPager);

		// wygląd w zależności od kategorii ogłoszenia
		int mainCategoryId = userData.getCategoriesList(getActivity()).getMainCategoryId(announcement.getCategoryId());
		// The colour resource is looked up by name from the main category id, e.g. main category 7
		// gives "category_7"; getIdentifier returns 0 when there is no such resource, and the
		// default background stays.
		int resId = getResources().getIdentifier("category_" + mainCategoryId, "color", getActivity().getPackageName());
		if (resId != 0) {
			view.findViewById(R.id.activity_announcement_container).setBackgroundColor(getResources().getColor(resId));
		}
		ImageView categoryIcon = (ImageView) view.findViewById(R.id.activity_announcement_category_icon);
		// The same lookup for the drawable "category_white_<id>"; when it is missing the icon is
		// hidden instead of showing an empty image.
		resId = getResources().getIdentifier("category_white_" + mainCategoryId, "drawable", getActivity().getPackageName());
		if (resId != 0) {
			categoryIcon.setImageResource(resId);
		} else {
			categoryIcon.setVisibility(View.GONE);
		}

		Button callButton = (Button) view.findViewById(R.id.activity_announcement_button_call);
		callButton.setText(R.string.action_call);
		// A null or empty phone hides the button, so its listener can never fire without a number.
		if (announcement.getPhone() == null || announcement.getPhone().isEmpty()) {
			callButton.setVisibility(View.GONE);
		}
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; it places no call,
				// so no call permission is needed.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + announcement.getPhone())));
			}
		});

		askButton = (Button) view.findViewById(R.id.activity_announcement_button_ask);
		askButton.setText(R.string.fragment_announcement__ask);
		askButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A signed-out user is sent to the login screen with a reason and the click is
				// dropped; they must tap again after signing in.
				if (loginNeeded(R.string.login_reason_announcement_ask)) {
					return;
				}
				// Copies only the fields the conversation screen needs, so the whole announcement
				// is not passed along.
				AnnouncementForConversation annConv = new AnnouncementForConversation();
				annConv.setAnnouncementId(announcement.getAnnouncementId());
				annConv.setOwnerId(announcement.getUserId());
				annConv.setTitle(announcement.getName());
				annConv.setPrice(announcement.getFormattedPrice());
				annConv.setThumbUrl(announcement.getThumbUrl());
				annConv.setPhone(announcement.getPhone());
				annConv.setUsername(announcement.getContact());
				annConv.setCategoryId(announcement.getCategoryId());

				Intent intent = new Intent(getActivity(), ConversationActivity.class);
				// Sends conversation id 0 together with the announcement snapshot rather than the
				// id of an existing conversation.
				intent.putExtra("conversationId", 0);
				intent.putExtra("announcementConversation", annConv);
				startActivity(intent);
			}
		});

		favProgress = (ProgressBar) view.findViewById(R.id.activity_announcement_fav_progress);
		favImageButton = (ImageView) view.findViewById(R.id.activity_announcement_fav);
		favImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loginNeeded(R.string.login_reason_announcement_like)) {
					return;
				}
				// Hiding the heart while the spinner runs stops repeated taps until a listener
				// callback calls updateButtons.
				favImageButton.setVisibility(View.GONE);
				favProgress.setVisibility(View.VISIBLE);
				// The third argument is the wanted new state: the negation of the current one, so
				// a current favourite sends false. getUser() is non-null here because loginNeeded
				// has just passed.
				contentManager.execute(new FavouriteSetRequest(userData.getUser().getUserId(), announcement.getAnnouncementKey(),
						!FavouritesController.getInstance().isFav(announcement.getAnnouncementId())), new FavouriteListener());
			}
		});
	}

	/**
	 * Returns true when it has opened the login screen, and callers then return without acting.
	 */
	private boolean loginNeeded(int reasonId) {
		if (LoginController.getInstance(getActivity()).isLogged()) {
			return false;
		}
		LoginController.getInstance(getActivity()).openLogin(getActivity(), getString(reasonId));
		return true;
	}

	private void updateButtons() {
		// Pink heart for a favourite, grey otherwise; this also restores the heart after a request
		// hid it.
		favImageButton.setImageResource(FavouritesController.getInstance().isFav(announcement.getAnnouncementId())
				? R.drawable.ic_heart_pink : R.drawable.ic_heart_grey);
		favImageButton.setVisibility(View.VISIBLE);
		favProgress.setVisibility(View.GONE);

		User user = userData.getUser();
		// Hides the ask button on the user's own announcement; equals compares the Integer values,
		// where == could fail for ids outside the small cached range.
		askButton.setVisibility(user != null && user.getUserId().equals(announcement.getUserId()) ? View.GONE : View.VISIBLE);
	}

	private class FavouriteListener implements RequestListener<BasicMessageResponse> {

		@Override
		public void onRequestFailure(SpiceException ex) {
			// On failure local favourite state is unchanged, so this just brings back the heart as
			// it was.
			updateButtons();
			RequestHelper.errorHandle(ex, getActivity());
		}

		@Override
		public void onRequestSuccess(BasicMessageResponse response) {
			// Flips the local state the same way the request did; the response body is not
			// checked.
			if (FavouritesController.getInstance().isFav(announcement.getAnnouncementId())) {
				FavouritesController.getInstance().removeFav(getActivity(), announcement.getAnnouncementId());
			} else {
				FavouritesController.getInstance().addFav(getActivity(), announcement);
			}
			updateButtons();
			// Posts the event so other screens listening on the bus can refresh their lists.
			BusProvider.getInstance().post(new RefreshAlegratkaEvent());
		}
	}
}
