/*
 * Drives a screen for composing, saving and publishing a sale announcement. The form and the photo
 * strip are filled either from an announcement passed in the launching intent or from a fresh
 * sketch with a random id, and the buttons lead through validation into a save request. Saving
 * runs asynchronously through a RoboSpice SpiceManager. A successful save sends one upload per
 * photo not yet uploaded, counted against a pending total, and only after the last upload (or at
 * once, when there are none) is an activation request sent, and only if publishing was chosen. The
 * int state decides which buttons and menu appear and whether the activity finishes after each
 * outcome.
 */
package pl.mivelio.alegratka.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.devspark.appmsg.AppMsg;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import pl.mivelio.alegratka.activities.CategoryChooserActivity;
import pl.mivelio.alegratka.activities.DisplayImageActivity;
import pl.mivelio.alegratka.activities.FacebookLoginActivity;
import pl.mivelio.alegratka.activities.LocationChooseActivity;
import pl.mivelio.alegratka.activities.base.BaseFragment;
import pl.mivelio.alegratka.adapters.PhotoViewPagerSellAdapter;
import pl.mivelio.alegratka.adapters.SellListener;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.data.SearchPlace;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.dialogs.AddPointsFragment;
import pl.mivelio.alegratka.events.RefreshAlegratkaEvent;
import pl.mivelio.alegratka.events.SaleProposalPushEvent;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Category;
import pl.mivelio.alegratka.model.CategoryRecommended;
import pl.mivelio.alegratka.model.CategoryRecommendedList;
import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Photo;
import pl.mivelio.alegratka.model.PushSaleProposal;
import pl.mivelio.alegratka.model.Region;
import pl.mivelio.alegratka.model.responses.AnnouncementAddPhotoResponse;
import pl.mivelio.alegratka.model.responses.AnnouncementSketchResponse;
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.requests.AnnouncementActivateRequest;
import pl.mivelio.alegratka.requests.AnnouncementAddPhotoRequest;
import pl.mivelio.alegratka.requests.AnnouncementDeactivateRequest;
import pl.mivelio.alegratka.requests.AnnouncementDeletePhotoRequest;
import pl.mivelio.alegratka.requests.AnnouncementDeleteRequest;
import pl.mivelio.alegratka.requests.AnnouncementSketchSaveRequest;
import pl.mivelio.alegratka.requests.CategoryRecommendedRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.ImageFileHelper;
import pl.mivelio.alegratka.utils.ImageResizer;
import pl.mivelio.alegratka.utils.PhotoTaker;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.mivelio.alegratka.views.LinePageIndicator;
import pl.renmenix.alegratka.R;

/**
 * Implements SellListener so the photo adapter, which receives this fragment through
 * setSellListener in onCreate, can call back into deletePhoto, addPhoto and openPhoto.
 */
public class SellFragment extends BaseFragment implements SellListener{

	/**
	 * Values for the state field: a brand-new sketch, a sketch stored earlier, or an announcement
	 * that is already active. They are read in setupViews, onCreateOptionsMenu, displaySketch and
	 * in every request listener to choose visibility and the end-of-save behaviour.
	 */
	public static final int NEW_SKETCH = 0;
	public static final int SKETCH = 1;
	public static final int ACTIVE_SKETCH = 2;

	/**
	 * Both limits are 12. addphoto and removePhoto compare the adapter count with MAX_PHOTOS,
	 * while displaySketch compares it with MAX_PHOTOS_IN_ANNOUNCEMENT.
	 */
	public static final int MAX_PHOTOS = 12;
	public static final int MAX_PHOTOS_IN_ANNOUNCEMENT = 12;

	/**
	 * Analytics handles created in onCreate from tracker ids held in string resources.
	 * Sketch-save, activation and share events are sent through mGaTracker.
	 */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerGlobal;
	
	/**
	 * Defaults to a new sketch until setState changes it.
	 */
	private int state = NEW_SKETCH;
	private View view = null;
	
	private HorizontalScrollView horizontalScroll = null;
	private ViewPager viewPager = null;
	private RelativeLayout viewPagerContainer = null;
	private PhotoViewPagerSellAdapter adapter = null;
	private LinePageIndicator mIndicator = null;

	private EditText priceEditText = null;
	private EditText nameEditText = null;
	private EditText descriptionEditText = null;
	private EditText categoryEditText = null;
	private EditText placeEditText = null;

	private Button saveSketchButton = null;
	private Button sellAnnouncementButton = null;
	private Button saveAnnouncementButton = null;

	private LinearLayout contentLayout = null;
	private LinearLayout progressLayout = null;

	private LinearLayout facebookPublishContainer = null;
	private LinearLayout facebookPopupContainer = null;
	private ImageButton facebookShareButton = null;
	
	private ImageView addPhotoImageButton = null;

	private Menu menu = null;

	private Region region = null;
	private City city = null;
	private Category category = null;
	private SharedUserData userData = null;

	/**
	 * sketchAnnouncement is the working copy that saveSketch fills from the form before each
	 * request. savedAnnouncement holds the server's copy after a successful save, or the incoming
	 * announcement in the active state, and supplies the Facebook feed fields.
	 */
	private Announcement sketchAnnouncement = null;
	private Announcement savedAnnouncement = null; // Only when
													// saved/published
	
	private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);

	/**
	 * Counts finished photo uploads, whether they succeeded or failed. When it equals
	 * pendingAddPhotoRequests, the listener handling that callback decides whether to activate or
	 * report the result.
	 */
	private int completedAddPhotoRequestsCount = 0;

	/**
	 * validateForActiveAnnouncement makes saveSketch demand a title, a description, a category and
	 * a place. activateNeeded makes the save chain end in an activation request. uploadError is
	 * set by any failed upload and blocks that activation.
	 */
	private boolean validateForActiveAnnouncement = false;
	private boolean activateNeeded = false;
	private boolean uploadError = false;

	/**
	 * Set from the adapter's not-uploaded count just before the uploads are sent, so that it is in
	 * place before any upload listener compares against it.
	 */
	private Integer pendingAddPhotoRequests = 0;

	/**
	 * Mirrors the last showProgress call. onCreateView reapplies it when the retained fragment
	 * rebuilds its view, and addPhoto refuses to open the photo menu while it is true.
	 */
	private boolean showProgress = false;

	private LinearLayout addPhotoContainer = null;
	private LinearLayout photoContainer = null;
	/**
	 * Set when the popup share button is tapped and reset by saveSketch. While it is true, the
	 * delayed finish scheduled by showFacebookShare in the SKETCH state leaves the activity open.
	 */
	private boolean facebookPublishInProgress = false;
	private Handler handler = new Handler();
	/**
	 * Stored by setDataFromPush and consumed once by fillViewFromPush.
	 */
	private PushSaleProposal saleProposal = null;
	
	@Override
	public void showProgress(boolean show) {
		// Stored so the state can be restored after the view is recreated, and so addPhoto and
		// clearIfNotInProgress can check whether a request is running.
		this.showProgress  = show;
		
		if(this.menu != null){
			// The manage menu item exists only in the ACTIVE_SKETCH state and is hidden while a
			// request is in progress, so the user cannot deactivate or delete the announcement in
			// the middle of a save.
			MenuItem actionManageItem = this.menu.findItem(R.id.action_manage);
			if(actionManageItem != null){
				actionManageItem.setVisible(!show);
			}
		}
		
		super.showProgress(show);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The order matters here. setupViews must bind every field before displaySketch and
		// fillViewFromPush write into them, and the adapter it attaches was already created in
		// onCreate.
		userData = SharedUserData.getInstance(getActivity());
		view = inflater.inflate(R.layout.fragment_sell, container, false);

		setupViews();
		
		// A retained fragment keeps showProgress across recreation, so a request that is still
		// running shows its progress view again on the new layout.
		if(showProgress){
			showProgress(showProgress);
		}
		displaySketch();
		fillViewFromPush(null);
		// Registering the root view is what lets addPhoto's showContextMenu open the add-photo
		// menu built in onCreateContextMenu.
		registerForContextMenu(view);
		
		return view;
	}

	@Subscribe
	public void fillViewFromPush(SaleProposalPushEvent e){
		// Called directly from onCreateView with a null event and also by the Otto bus. It acts
		// only when setDataFromPush stored a proposal, and it clears the proposal afterwards so it
		// is applied only once. clearData resets the form first, and an unknown subcategory id
		// leaves the category null and its field empty.
		if(saleProposal != null){
			clearData();
			nameEditText.setText(saleProposal.getName());
			category = userData.getCategoriesList(getActivity()).getCategory(saleProposal.getSubCategoryId());
			if(category != null){
				categoryEditText.setText(category.getName());
			}
			saleProposal = null;
		}
	}
	@Override
	protected View getContentView() {
		return contentLayout;
	}

	@Override
	protected View getProgressView() {
		return progressLayout;
	}

	@Override
	public void onDestroy() {
		// Undoes the two registrations made in onCreate: stops the spice manager and leaves the
		// event bus.
		contentManager.shouldStop();
        BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	public void setState(int state) {
		// Button visibility is decided once in setupViews, so the state must be set before
		// onCreateView for the buttons to match it. The menu and the listeners read the field each
		// time they run.
		this.state = state;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGaInstance = GoogleAnalytics.getInstance(getActivity().getBaseContext());
		mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
		mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));
				  
        // Registered here and unregistered in onDestroy, so push events reach fillViewFromPush for
        // the whole life of the fragment.
        BusProvider.getInstance().register(this);
		FlurryAgent.logEvent(getResources().getString(
				R.string.analytics_sell_label));
		FlurryAgent.onPageView();
		
		setHasOptionsMenu(true);

		// An announcement passed under the "announcement" extra is edited in place. Without one, a
		// fresh sketch is started so that sketchAnnouncement is never null for the code below.
		sketchAnnouncement = (Announcement) getActivity().getIntent()
				.getSerializableExtra("announcement");

		if (sketchAnnouncement == null) {
			startFreshSketch();
		}

		contentManager.start(getActivity());
		// The adapter is built here rather than in onCreateView, so it survives with the retained
		// instance and already holds the announcement's photos when setupViews attaches it to the
		// pager.
		adapter = new PhotoViewPagerSellAdapter(getActivity());
		adapter.setSellListener(this);
		adapter.addPhotos(sketchAnnouncement.getPhotos());
		this.setRetainInstance(true);
	}

	private void startFreshSketch(){
		// nextInt(Integer.MAX_VALUE) returns 0 to MAX_VALUE-1, so the id ranges from -1 to
		// MAX_VALUE-2; a draw of 0 gives -1. The clear-id flag set here becomes false once the
		// server returns a real id, and the save-failure listener reads it. The empty photo list
		// keeps getPhotos non-null for the adapter.
		Random r = new Random();
		sketchAnnouncement = new Announcement();
		sketchAnnouncement.setAnnouncementId(r.nextInt(Integer.MAX_VALUE) - 1);
		sketchAnnouncement.setClearId(true);
		sketchAnnouncement.setPhotos(new ArrayList<Photo>());
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only an active announcement gets the options menu with add points, deactivate and
		// delete. The menu is kept in any state so that showProgress can toggle its manage item.
		if (state == ACTIVE_SKETCH) {
			inflater.inflate(R.menu.menu_sell, menu);
		}
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_addpoints:
			showAddPointsFragment(sketchAnnouncement);
			break;
		case R.id.action_deactivate:
			// Deactivate and delete both hide the keyboard and show progress before sending the
			// request. Their listeners report the result and finish the activity after a delay
			// when it succeeds.
			hideKeyboard();
			showProgress(true);
			contentManager.execute(
					new AnnouncementDeactivateRequest(Integer.valueOf(userData
							.getUser().getUserId()), sketchAnnouncement
							.getAnnouncementId()),
					new DeactivateAnnouncementListener());
			break;
		case R.id.action_delete:
			hideKeyboard();
			showProgress(true);
			contentManager.execute(
					new AnnouncementDeleteRequest(Integer.valueOf(userData
							.getUser().getUserId()), sketchAnnouncement
							.getAnnouncementId()),
					new DeleteAnnouncementListener());
			break;
		case R.id.action_add_photo:
			addPhoto();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void checkForFarm(){
		// If category animal, and no farm set, show Enter Farm dialog.
		if (category != null) {
			sketchAnnouncement.setCategoryId(category.getId());

		}
		// Skips the dialog and saves at once when the farm already has at least 3 characters, the
		// category is not an animal one, or the price is "0" or empty. Example: an animal category
		// with price "50" and no farm opens the farm dialog.
		if (!(sketchAnnouncement.getFarm() == null || sketchAnnouncement
				.getFarm().length() < 3)
				|| !userData.getCategoriesList(getActivity()).isAnimalCategory(
						sketchAnnouncement.getCategoryId())
				|| priceEditText.getText().toString().equals("0")
				|| priceEditText.getText().toString().equals("")) {
			saveSketch();
		} else {
			View customView = View.inflate(getActivity(),
					R.layout.dialog_farm, null);
			final EditText farmEditText = (EditText) customView
					.findViewById(R.id.dialog_farm__name_edittext);
			// Pre-filled with the farm name the user confirmed last time, which the positive
			// button stores back into userData.
			farmEditText.setText(userData.getFarmName());

			final AlertDialog d = new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCustomTitle(null)
					.setView(customView)
					.setPositiveButton("Sprzedaj",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setNegativeButton("Anuluj",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											farmEditText.getWindowToken(), 0);

								}
							}).create();

			d.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {

					Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// The farm name must be 3 to 150 characters long. For example, "Ab" (2
							// characters) shows the too-short error and leaves the dialog open. A
							// valid name is stored on the sketch and as the user default before
							// saving.
							if (farmEditText.length() < 3) {
								farmEditText
										.setError(getActivity()
												.getString(
														R.string.fragment_sell__msg_farm_name_too_short));
							} else if (farmEditText.length() > 150) {
								farmEditText
										.setError(
												getActivity()
														.getString(
																R.string.fragment_sell__msg_farm_name_too_long));
							} else {
								final InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										farmEditText.getWindowToken(), 0);
								sketchAnnouncement
										.setFarm(farmEditText
												.getText()
												.toString());
								userData.setFarmName(farmEditText.getText()
										.toString());
								saveSketch(); // and save announcement
								d.dismiss();
							}
						}
					});
				}
			});

			d.show();
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Every view registered for a context menu gets the same add-photo menu, and in this
		// fragment only the root view is registered.
		getActivity().getMenuInflater().inflate(R.menu.add_photo_popup, menu);
		
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both items hand off to PhotoTaker. onActivityResult handles the take and choose results
		// under codes 101 and 102.
		switch (item.getItemId()) {//Add photo
			case R.id.add_photo_popup__take: {
				PhotoTaker.startTakePhotoActivity(this);
				break;
			}
			case R.id.add_photo_popup__chose: {
				PhotoTaker.startChoosePicutreActivity(this);
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes: 0 comes from the place field, 1 from the category field, 3 from
		// postAnnouncementOnFacebook's login, and 101 and 102 from photo taking and choosing.
		switch (requestCode) {
			
			case 0: { //Choose location
				if (resultCode == Activity.RESULT_OK) {
					// The "code" extra picks between city and region. Choosing one clears the
					// other, so saveSketch never sees both, and any other code leaves the place
					// unchanged.
					switch (data.getExtras().getInt("code")) {
						case SearchFragment.LOCATION_STATE_CITY: {
							city = (City) data.getExtras().getSerializable("city");
							region = null;
							placeEditText.setText(city.getName());
							break;
						}
						case SearchFragment.LOCATION_STATE_REGION: {
							region = (Region) data.getExtras().getSerializable("region");
							city = null;
							placeEditText.setText(region.getName());
							break;
						}
					}
				}
				break;
			}
			
			case 1: { //Choose category
				if (resultCode == Activity.RESULT_OK) {
					// Only the in-memory category and its label change here; saveSketch copies the
					// category onto the announcement later.
					category = (Category) data.getExtras().getSerializable("category");
					categoryEditText.setText(category.getName());
				}
				break;
			}
			case 3: {// Login
				// Result of the Facebook login started by postAnnouncementOnFacebook. Success goes
				// straight on to the feed dialog.
				if (resultCode == Activity.RESULT_OK) {
					loginSuccess();
				} else {
					loginFail();
				}
				break;
			}
			case 101: { //Add photo - take
				if(resultCode == Activity.RESULT_OK){
					handleTakePhotoResult(data);
				}
				break;
			}
			case 102: { //Add photo  - choose
				if(resultCode == Activity.RESULT_OK){
					handleSelectPhotoResult(data);
				}
				break;
			}
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void handleTakePhotoResult(Intent intent){
		String selectedImagePath = ImageResizer.resizeFormPath(PhotoTaker.getTakenPhotoPath(), getActivity());
		addphoto("file://" + selectedImagePath);
	}

	public void handleSelectPhotoResult(Intent data){
		if(data != null){
			Uri selectedImageUri = data.getData();
			if(selectedImageUri != null){
				// The URI is turned into a file path before resizing. When resizing returns null,
				// the raw URI path is used instead. A null intent or null URI adds nothing.
				String selectedImagePath = ImageFileHelper.getPath(selectedImageUri, getActivity());
				selectedImagePath = ImageResizer.resizeFormPath(selectedImagePath, getActivity());
				if(selectedImagePath != null){
					addphoto("file://" + selectedImagePath);	
				}else {
					addphoto("file://" + selectedImageUri.getPath());
				}
			}
		}
	}
	private void displaySketch() {

		// An active announcement counts as already saved, so the Facebook share can use it without
		// a new save.
		if (state == ACTIVE_SKETCH) {
			savedAnnouncement = sketchAnnouncement;
		}

		if (sketchAnnouncement.getPhotos() != null) {
			// A sketch that already holds the maximum number of photos hides the add button right
			// away.
			if (adapter.getCount() >= MAX_PHOTOS_IN_ANNOUNCEMENT) {
				addPhotoImageButton.setVisibility(View.GONE);
			}
			
			getPhotoContainerViews();
			// The scroll is delayed by 60 ms so the newly added photo views are laid out before
			// the strip scrolls to its right end.
			handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          horizontalScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
        }
      }, 60);
      

		}
		
		if(sketchAnnouncement.getPrice() != null){
			// Shown with a decimal comma, for example 12.5 becomes "12,5". saveSketch turns the
			// comma back into a dot before parsing.
			priceEditText.setText(String.valueOf(sketchAnnouncement.getPrice()).replace(".", ","));
		}
		
		placeEditText.setText(sketchAnnouncement.getCityName());
		categoryEditText.setText(sketchAnnouncement.getCategoryName());
		descriptionEditText.setText(sketchAnnouncement.getDescription());
		nameEditText.setText(sketchAnnouncement.getName());

		// A new sketch defaults its place to the city of the user's saved search place, if it has
		// one. Only city is set, so region stays null.
		if (state == NEW_SKETCH) {
			SearchPlace searchPlace = userData.getSearchPlace();
			if (searchPlace != null) {
				if (searchPlace.getCity() != null) {
					city = searchPlace.getCity();
					placeEditText.setText(city.getName());
				}
			}
		}
		
		// With no photos, the pager area is hidden. addphoto makes it visible again.
		if(adapter.getCount() ==0){
			
			viewPagerContainer.setVisibility(View.GONE);
		}
	}
	
	private void getPhotoContainerViews(){
		// Appends one strip view per adapter item. removePhoto empties the container first, so the
		// same photo is never added twice.
		for(int i=0 ; i < adapter.getCount(); i++){
			photoContainer.addView(adapter.getView(getActivity(), i));
		}
	}
	private void setupViews() {
		viewPagerContainer = (RelativeLayout) view
				.findViewById(R.id.fragment_sell_viewpager_container);
		photoContainer = (LinearLayout) view.findViewById(R.id.fragment_sell_photo_container);
		horizontalScroll = (HorizontalScrollView) view.findViewById(R.id.fragment_sell_horizontal_scroll);
		viewPager = (ViewPager) view.findViewById(R.id.fragment_sell_viewpager);
		// The adapter from onCreate must already exist at this point. addphoto and clearFields set
		// it on the pager again so the pager rebuilds its pages.
		viewPager.setAdapter(adapter);
		addPhotoContainer = (LinearLayout) view
				.findViewById(R.id.fragment_sell_add_photo_container);
		addPhotoImageButton = (ImageView) view
				.findViewById(R.id.fragment_sell_add_photo_image_button);
		addPhotoImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				addPhoto();				
			}});
		facebookPublishContainer = (LinearLayout) view
				.findViewById(R.id.fragment_sell__facebook_recommend);
		// The recommend row and the popup share button both start the Facebook login. Only the
		// popup button also marks a share as in progress, which stops the SKETCH-state delayed
		// finish in showFacebookShare.
		facebookPublishContainer
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						postAnnouncementOnFacebook();
					}
				});
		
		facebookPopupContainer = (LinearLayout) view.findViewById(R.id.facebook_popup_container);
    facebookPopupContainer.setVisibility(View.GONE);
    
    facebookShareButton = (ImageButton) view.findViewById(R.id.facebook_popup_button);
    facebookShareButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        facebookPublishInProgress = true;
        postAnnouncementOnFacebook();
      }
    });
    
		contentLayout = (LinearLayout) view
				.findViewById(R.id.fragment_sell_container);
		progressLayout = (LinearLayout) view
				.findViewById(R.id.fragment_sell__progress);

		mIndicator = (LinePageIndicator) view.findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);

		priceEditText = (EditText) view
				.findViewById(R.id.fragment_sell__price_edit_text);
		// A numeric keyboard that allows a decimal separator. saveSketch accepts either a comma or
		// a dot.
		priceEditText.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		placeEditText = (EditText) view
				.findViewById(R.id.fragment_sell_place_edit_text);
		// Place and category are chosen in separate activities, and their results come back under
		// codes 0 and 1.
		placeEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),
						LocationChooseActivity.class);
				intent.putExtra("showDistance", false);
				intent.putExtra("openRegionOnClick", true);
				startActivityForResult(intent, 0);
			}
		});

		categoryEditText = (EditText) view
				.findViewById(R.id.fragment_sell_category_edit_text);
		categoryEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),
						CategoryChooserActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		descriptionEditText = (EditText) view
				.findViewById(R.id.fragment_sell__description_edit_text);


		nameEditText = (EditText) view
				.findViewById(R.id.fragment_sell__name_edit_text);
		nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When a non-empty title loses focus, a category suggestion is requested.
				// CategoryRecommendedListener then replaces the current category with the first
				// suggestion.
				if (!hasFocus
						&& nameEditText.getText().toString().length() > 0) {
					contentManager.execute(
							new CategoryRecommendedRequest(nameEditText
									.getText().toString()),
							new CategoryRecommendedListener());
				}

			}
		});

		saveSketchButton = (Button) view
				.findViewById(R.id.fragment_sell__save_sketch);
		saveSketchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving as a sketch turns off both activation and strict validation, so a partly
				// filled form can be stored. Users who are not logged in are sent to login
				// instead.
				if (LoginController.getInstance(getActivity()).isLogged()) {
					hideKeyboard();
					activateNeeded = false;
					validateForActiveAnnouncement = false;
					saveSketch();
				} else {

					LoginController
							.getInstance(getActivity())
							.openLogin(
									getActivity(),
									getString(R.string.login_reason_announcement_save));

				}
			}
		});

		sellAnnouncementButton = (Button) view
				.findViewById(R.id.fragment_sell__sell_announcement);
		sellAnnouncementButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Publishing turns on both flags and goes through the farm check, which leads into
				// saveSketch.
				if (LoginController.getInstance(getActivity()).isLogged()) {
					hideKeyboard();
					activateNeeded = true;
					validateForActiveAnnouncement = true;
					checkForFarm();
				} else {
					LoginController
							.getInstance(getActivity())
							.openLogin(
									getActivity(),
									getString(R.string.login_reason_announcement_publish));
				}
			}
		});

		saveAnnouncementButton = (Button) view
				.findViewById(R.id.fragment_sell__save_announcement);
		saveAnnouncementButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shown only for an active announcement. It asks for strict validation but leaves
				// activateNeeded as it is.
				hideKeyboard();
				validateForActiveAnnouncement = true;
				checkForFarm();
			}
		});

		// State is read only here, so the buttons match the state set before the view was built:
		// an active announcement gets save and share, any other state gets save-sketch and sell.
		if (state == ACTIVE_SKETCH) {
			sellAnnouncementButton.setVisibility(View.GONE);
			saveSketchButton.setVisibility(View.GONE);
			saveAnnouncementButton.setVisibility(View.VISIBLE);
			facebookPublishContainer.setVisibility(View.VISIBLE);
		} else {
			sellAnnouncementButton.setVisibility(View.VISIBLE);
			saveSketchButton.setVisibility(View.VISIBLE);
			saveAnnouncementButton.setVisibility(View.GONE);
			facebookPublishContainer.setVisibility(View.GONE);
		}
	}
	
	protected void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Each field is asked separately, since the keyboard may belong to any of them.
		imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(priceEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(
				descriptionEditText.getWindowToken(), 0);

	}

//Save sketch 	
	private void saveSketch() {

		// Runs every check before deciding, so each failing field shows its own error, and then
		// copies the form onto sketchAnnouncement. The request is sent only when no check failed.
		// Clearing the Facebook flag here lets the delayed finishes close the activity after this
		// save.
		facebookPublishInProgress = false;
		uploadError = false;
		boolean cancel = false;
		nameEditText.setError(null);
		descriptionEditText.setError(null);
		priceEditText.setError(null);

		// Resets the right-side icons of the place and category fields, which setError(null) above
		// does not touch for those fields.
		placeEditText.setCompoundDrawables(null, null, getResources()
				.getDrawable(R.drawable.fragment_sell_gps), null);
		categoryEditText.setCompoundDrawables(null, null, getResources()
				.getDrawable(R.drawable.fragment_sell_category), null);

		placeEditText.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.fragment_sell_gps), null);
		categoryEditText.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.fragment_sell_category),
				null);

		String replacedPrice;

		// The title may be empty only when validation is not strict. A title of 1 to 4 characters
		// is always rejected. Example: "Bike" (4) fails in both modes, while "" fails only when
		// validateForActiveAnnouncement is true.
		if (((nameEditText.getText().toString().length() < 5) && nameEditText
				.getText().toString().length() > 0)
				|| (validateForActiveAnnouncement && (nameEditText.getText()
						.toString().length() < 5))) {
			nameEditText.setError(getString(R.string.fragment_sell__msg__title_too_short));
			cancel = true;
		}

		if (validateForActiveAnnouncement
				&& descriptionEditText.getText().toString().length() <= 1) {
			descriptionEditText
					.setError(getString(R.string.fragment_sell__msg__description_too_short));
			cancel = true;
		}

		// The 5000-character description limit applies in every mode, not only in strict
		// validation.
		if (descriptionEditText.getText().toString().length() > 5000) {
			descriptionEditText
					.setError(getString(R.string.fragment_sell__msg__description_too_long));
			cancel = true;
		}

		sketchAnnouncement.setName(nameEditText.getText().toString());

		// Convert , to .
		if (priceEditText.getText().toString().equals("0")
				|| priceEditText.getText().toString().equals("")) {
			sketchAnnouncement.setPrice(0.00);
		} else {
			try {
				replacedPrice = priceEditText.getText().toString()
						.replace(",", ".");
				sketchAnnouncement.setPrice(Double.valueOf(replacedPrice));
			} catch (java.lang.NumberFormatException n) {
				priceEditText.setError(getString(R.string.fragment_sell__msg__wrong_price));
				cancel = true;
			}
		}

		// A newly chosen category takes priority. Without one, strict mode accepts the category id
		// already on an edited announcement, and rejects an id that is null or 0.
		if (category != null) {
			sketchAnnouncement.setCategoryId(category.getId());
			sketchAnnouncement.setCategoryName(category.getName());
		} else if ((validateForActiveAnnouncement && sketchAnnouncement
				.getCategoryId() == null)
				|| (validateForActiveAnnouncement && sketchAnnouncement
						.getCategoryId() == 0)) {
			categoryEditText.setError(getString(R.string.fragment_sell__msg__no_category));
			cancel = true;
		}

		// A chosen region sets the region id. A chosen city then overwrites it with the city's own
		// region and also sets the city id and name, and strict mode needs a stored non-zero city
		// id when none was chosen.
		if (region != null) {
			sketchAnnouncement.setRegionId(region.getId());
		}

		if (city != null) {
			sketchAnnouncement.setRegionId(city.getIdRegion());
			sketchAnnouncement.setCityId(city.getId());
			sketchAnnouncement.setCityName(city.getName());
		} else if ((validateForActiveAnnouncement && sketchAnnouncement
				.getCityId() == null)
				|| (validateForActiveAnnouncement && sketchAnnouncement
						.getCityId() == 0)) {
			placeEditText.setError(getString(R.string.fragment_sell__msg__no_place));
			cancel = true;
		}

		sketchAnnouncement.setDescription(descriptionEditText.getText()
				.toString());
		sketchAnnouncement.setUserId(userData.getUser().getUserId());

		// The user's phone is copied onto the announcement only when its attach flag is set.
		if(userData.getUserPhone(userData.getUser().getUserId()).isAttach()){
			sketchAnnouncement.setPhone(userData.getUserPhone(userData.getUser().getUserId()).getPhone());
		}
		
		if (cancel == false) {
			// Progress stays visible until a listener in the save chain hides it or the activity
			// finishes.
			showProgress(true);
			contentManager.execute(
					new AnnouncementSketchSaveRequest(sketchAnnouncement),
					new saveAnnouncementSketch());
		}

	}

	public void addphoto(String takenPhotoPath) {

		// When the strip is full, a message reports the limit, for example "... 12 ..." built from
		// two string resources, and nothing is added.
		if (adapter.getCount() >= MAX_PHOTOS) {

			AppMsg.makeText(
					getActivity(),
					getActivity().getString(
							R.string.fragment_sell__msg_cant_add_more_then)
							+ MAX_PHOTOS
							+ getActivity().getString(
									R.string.fragment_sell__msg_photos_to_announcement),
					AppMsg.STYLE_INFO).show();

		} else {

			int currentPos = viewPager.getCurrentItem();
			// New photos are marked as not uploaded, so the upload loop after a successful sketch
			// save sends them.
			Photo photo = new Photo();
			photo.setBigPhoto(takenPhotoPath);
			photo.setUploaded(false);
			adapter.addPhoto(photo);
			photoContainer.addView(adapter.getView(getActivity(), adapter.getCount() -1));
			// Setting the adapter again makes the pager rebuild its pages. It then moves one page
			// past the page that was showing.
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(currentPos + 1);
			mIndicator.notifyDataSetChanged();

			// Adding the 12th photo hides the add button, and removePhoto shows it again.
			if (adapter.getCount() >= MAX_PHOTOS) {
				addPhotoImageButton.setVisibility(View.GONE);
			}
			viewPagerContainer.setVisibility(View.VISIBLE);
			
			handler.postDelayed(new Runnable() {
        
        @Override
        public void run() {
          horizontalScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
        }
      }, 60);
		}

	}

	// Save announcement to sketches
	private void saveAnnouncementToSketches(Announcement ann) {
		// Stores the announcement in the user's local sketch list and resets the working sketch
		// and form. Every state except NEW_SKETCH finishes the activity after 3 s; the null check
		// covers a fragment already detached by then.
		userData.saveAnnouncementToSketches(ann,
				userData.getUser().getUserId());
		startFreshSketch();
		clearFields();

		BusProvider.getInstance().post(new RefreshAlegratkaEvent());
		if (state != NEW_SKETCH) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(SellFragment.this.getActivity() != null)
						SellFragment.this.getActivity().finish();
				}
			}, 3000);
		} else {
			showProgress(false);
		}
	}

	// Analytics sketch saved
	private void analyticsSketchSaved() {
		// Builds a "+"-joined list of the filled fields from resource labels. For example, title
		// and photos give "title+photos" when those are the label values.
		String addedFields = "";
		if (nameEditText.getText().toString().length() > 0) {
			addedFields = concatField(addedFields, getActivity().getString(
					R.string.analytics_announcement_title));
		}

		if (priceEditText.getText().toString().length() > 0) {
			addedFields = concatField(addedFields, getActivity().getString(
					R.string.analytics_announcement_price));
		}

		if (descriptionEditText.getText().toString().length() > 0) {
			addedFields = concatField(addedFields, getActivity().getString(
					R.string.analytics_announcement_description));
		}

		if (adapter.getCount() > 0) {
			addedFields = concatField(
					addedFields,
					getActivity().getString(
							R.string.analytics_announcement_photos));
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(getResources().getString(
				R.string.analytics_add_sketch_fields_param), addedFields);
		FlurryAgent.logEvent(getResources().getString(
				R.string.analytics_add_sketch_label), params);
		
		mGaTracker.send(new HitBuilders.EventBuilder(
				getActivity().getString(R.string.analytics_add_sketch_category),
				getActivity().getString(R.string.analytics_add_sketch_action))
		.setLabel(getActivity().getString(R.string.analytics_add_sketch_label))
		.setValue(0)
		.build());

	}

	private String concatField(String addedFields, String toConcat) {

		// Adds a "+" separator only after the first entry: ("", "a") gives "a", and ("a", "b")
		// gives "a+b".
		if (!addedFields.equals("")) {
			addedFields = addedFields + "+" + toConcat;
		} else {
			addedFields = toConcat;
		}
		return addedFields;
	}

	// Facebook
	private void publishFeedDialog() {
		// The share event is logged even when there is no saved announcement and so no dialog
		// opens.
		mGaTracker.send(new HitBuilders.EventBuilder(
				getActivity().getString(R.string.analytics_fb_share_own_announcement_category),
				getActivity().getString(R.string.analytics_fb_share_own_announcement_action))
		.setLabel(getActivity().getString(
				R.string.analytics_fb_share_own_announcement_label))
		.setValue(0)
		.build());
		
		if (savedAnnouncement != null) {

			SharedUserData.getInstance(getActivity());
			Bundle params = new Bundle();
			// Feed fields come from savedAnnouncement: name, description, page URL and thumbnail.
			params.putString("name", savedAnnouncement.getName());
			params.putString("caption", savedAnnouncement.getDescription());
			params.putString("link", savedAnnouncement.getUrl());
			params.putString("picture", savedAnnouncement.getThumbUrl());

			// Invoke the dialog
			WebDialog.OnCompleteListener faceListener = new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					
					// Runs after the dialog closes, whether the post succeeded, failed or was
					// cancelled. A stored sketch finishes the activity after 2.5 s, and other
					// states only hide progress.
					if (state == SKETCH) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if(SellFragment.this.getActivity() != null)
									SellFragment.this.getActivity().finish();
							}
						}, 2500);
					} else {
						showProgress(false);
					}

					if (error == null) {
						values.getString("post_id");
					} else if (error instanceof FacebookOperationCanceledException) {
						
					}
				}
			};
			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
					getActivity(), Session.getActiveSession(), params))
					.setOnCompleteListener(faceListener).build();
			feedDialog.show();
		}
	}

	// Analytics announcement activated
	public void analyticsActivateAnnouncement() {
		mGaTracker.send(new HitBuilders.EventBuilder(
				getActivity().getString(R.string.analytics_add_announcement_category),
				getActivity().getString(R.string.analytics_add_announcement_action))
		.setLabel(getActivity().getString(R.string.analytics_add_announcement_label))
		.setValue(0)
		.build());
				
		HashMap<String, String> params = new HashMap<String, String>();
		Category petAnalyticsCategory;

		// The category is looked up again in the full category list by id. This category is set
		// only when the user picked one or a suggestion arrived.
		if (category != null) {
			petAnalyticsCategory = userData
					.getCategoriesList(getActivity())
					.getCategory(category.getId());
			params.put(
					getActivity().getResources().getString(
							R.string.analytics_announcement_sell_param_category),
					petAnalyticsCategory.getName());
		}

		// An empty price or "0" is reported as free, and anything else as not free.
		if (priceEditText.getText().toString().length() > 0
				&& !priceEditText.getText().toString().equals("0")) {
			params.put(
					getActivity().getResources().getString(
							R.string.analytics_announcement_sell_param_free),
					getActivity().getResources().getString(
							R.string.analytics_param_no));
		} else {
			params.put(
					getActivity().getResources().getString(
							R.string.analytics_announcement_sell_param_free),
					getActivity().getResources().getString(
							R.string.analytics_param_yes));
		}

		params.put(
				getActivity().getResources().getString(
						R.string.analytics_announcement_sell_param_photos),
				String.valueOf(adapter.getCount()));

		params.put(
				getActivity()
						.getResources()
						.getString(
								R.string.analytics_announcement_sell_param_city),
				placeEditText.getText().toString());

		FlurryAgent
				.logEvent(
						getActivity()
								.getResources()
								.getString(
										R.string.analytics_announcement_sell_label),
						params);
	}

	// Popup1 (Enable Facebook share) handle
	private void postAnnouncementOnFacebook() {
		// Login uses request code 3. onActivityResult then calls loginSuccess, which opens the
		// feed dialog, or loginFail.
		Intent intent = new Intent(getActivity().getBaseContext(),
				FacebookLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 3);
	}

	// Delete photo
	@Override
	public void deletePhoto(int position, boolean isSaved) {
		// A photo already saved on the server is deleted there first, and DeletePhotoListener
		// removes it locally only after the server confirms. Unsaved photos are removed at once.
		if (isSaved) {
			showProgress(true);
			contentManager.execute(
					new AnnouncementDeletePhotoRequest(Integer
							.valueOf(userData.getUser().getUserId()),
							sketchAnnouncement.getAnnouncementId(), Integer
									.valueOf(adapter.getServerId(position))),
					new DeletePhotoListener(position));

		} else {
			removePhoto(position);
		}
	}

	public synchronized void removePhoto(int position){
		// The whole strip is rebuilt after a removal because positions shift. Example: removing
		// item 1 of 3 turns the old item 2 into item 1.
		if(adapter.getCount() > 0){
			FlurryAgent.logEvent(getActivity().getResources().getString(
					R.string.analytics_delete_photo_label));
			adapter.remove(position);
			adapter.notifyDataSetChanged();
			photoContainer.removeAllViews();
			getPhotoContainerViews();
		}
		if(adapter.getCount() == 0){
			viewPagerContainer.setVisibility(View.GONE);
		}
		
		
		// Dropping below the limit shows the add button again.
		if(adapter.getCount() < MAX_PHOTOS){
			addPhotoImageButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void addPhoto() {
		// Ignored while progress is shown, so no photo can be added in the middle of a save or
		// delete.
		if(!showProgress){
			view.showContextMenu();
		}
	}

	@Override
	public void openPhoto(String imageAddress){
		Intent intent = new Intent(getActivity(), DisplayImageActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtra("imageAddress", imageAddress);
	    startActivity(intent);
	}
	public void loginSuccess() {
		publishFeedDialog();
	}

	public void loginFail() {
		AppMsg.makeText(getActivity(),
				getResources()
						.getString(R.string.facebook_login_fail),
				AppMsg.STYLE_ALERT).show();
		// Hides the progress indicator after a failed Facebook login.
		showProgress(false);
	}

	// Listeners
	private class DeactivateAnnouncementListener implements
			RequestListener<BasicMessageResponse> {

		@Override
		public void onRequestFailure(SpiceException arg0) {
			// On failure, progress is hidden so the user can try again. On success, progress is
			// left on and the activity finishes after 8 s, the same time the success message is
			// shown.
			showProgress(false);
			AppMsg.makeText(getActivity(),
					R.string.fragment_sell__msg__cant_deactivate,
					AppMsg.STYLE_INFO).show();
		}

		@Override
		public void onRequestSuccess(BasicMessageResponse c) {
			FlurryAgent.logEvent(getActivity().getResources().getString(
					R.string.analytics_deactivate_announcement_label));

			AppMsg txt = AppMsg.makeText(getActivity(),
					R.string.fragment_sell__msg__announcement_deactivated,
					AppMsg.STYLE_INFO);
			txt.setDuration(8000);
			txt.show();

			BusProvider.getInstance().post(new RefreshAlegratkaEvent());

			new Handler().postDelayed(new Runnable() {
				public void run() {
          if(SellFragment.this.getActivity() != null)
            SellFragment.this.getActivity().finish();
				}
			}, 8000);

		}
	}

	private class DeleteAnnouncementListener implements
			RequestListener<BasicMessageResponse> {

		@Override
		public void onRequestFailure(SpiceException arg0) {
			// The announcement stays open on failure. On success the activity finishes after 3 s.
			showProgress(false);
			AppMsg.makeText(getActivity(),
					R.string.fragment_sell__msg__announcement_delete_failed,
					AppMsg.STYLE_INFO).show();

		}

		@Override
		public void onRequestSuccess(BasicMessageResponse c) {

			FlurryAgent.logEvent(getActivity().getResources().getString(
					R.string.analytics_delete_announcement_label));

			AppMsg.makeText(getActivity(),
					R.string.fragment_sell__msg__announcement_deleted,
					AppMsg.STYLE_INFO).show();
			
			BusProvider.getInstance().post(new RefreshAlegratkaEvent());

			new Handler().postDelayed(new Runnable() {
				public void run() {
          if(SellFragment.this.getActivity() != null)
            SellFragment.this.getActivity().finish();
				}
			}, 3000);

		}
	}

	private class DeletePhotoListener implements
			RequestListener<BasicMessageResponse> {

		/**
		 * Keeps the strip position passed at request time, which removePhoto uses once the server
		 * confirms.
		 */
		int position = 0;

		public DeletePhotoListener(int position) {
			this.position = position;
		}

		@Override
		public void onRequestFailure(SpiceException arg0) {
			showProgress(false);
			AppMsg txt = AppMsg.makeText(getActivity(),
					R.string.fragment_sell__msg__cant_delete_photo,
					AppMsg.STYLE_INFO);
			txt.setDuration(6000);
			txt.show();
		}

		@Override
		public void onRequestSuccess(BasicMessageResponse c) {
			showProgress(false);
			AppMsg.makeText(getActivity(),
					R.string.fragment_sell__msg__photo_deleted,
					AppMsg.STYLE_INFO).show();
			
			BusProvider.getInstance().post(new RefreshAlegratkaEvent());
			removePhoto(position);
		}
	}

	// Save Sketch
	private class saveAnnouncementSketch implements
			RequestListener<AnnouncementSketchResponse> {

		@Override
		public void onRequestFailure(SpiceException ex) {

			// A sketch the server already knows (clear id false) or an active announcement only
			// reports the connection error. Any other sketch is stored locally with the adapter's
			// current photos, unless RequestHelper.errorHandle reports that it handled the error.
			if ((sketchAnnouncement.shouldClearId() == false)
					&& (state == SKETCH)) {
				showProgress(false);
				AppMsg.makeText(
						getActivity(),
						R.string.fragment_sell__msg__cant_save_no_connection,
						AppMsg.STYLE_INFO).show();

			} else if (state == ACTIVE_SKETCH) {
				showProgress(false);
				AppMsg.makeText(
						getActivity(),
						R.string.fragment_sell__msg__cant_save_no_connection,
						AppMsg.STYLE_INFO).show();
			} else {
				// Show info that cant sent
				AppMsg.makeText(getActivity(),
						R.string.fragment_sell__msg__cant_save_saved_in_sketches,
						AppMsg.STYLE_INFO).show();
				if (!RequestHelper.errorHandle(ex, getActivity())) {
					// set if not set and save
					sketchAnnouncement.setPhotos(new ArrayList<Photo>());
					sketchAnnouncement.getPhotos().addAll(adapter.getAll());
					saveAnnouncementToSketches(sketchAnnouncement);
				}
			}
		}

		@Override
		public void onRequestSuccess(AnnouncementSketchResponse a) {

			// A response without an announcement only hides progress.
			if (a.getAnnouncement() != null) {
				analyticsSketchSaved();
				savedAnnouncement = a.getAnnouncement();

				// This must run before the id is replaced, because deleteAnnouncement removes the
				// local copy by the sketch's current id.
				deleteAnnouncement(); // delete sketch or edited announcement -
										// it should be replaced by the new one

				// Set newly obtained id
				sketchAnnouncement.setAnnouncementId(a.getAnnouncement()
						.getAnnouncementId());
				// Set clear id to false
				sketchAnnouncement.setClearId(false);

				// Fixed before any upload starts. For example, with 3 unsent photos the pending
				// total is 3, and whichever callback brings the completed count to 3 decides the
				// outcome.
				pendingAddPhotoRequests = adapter.getNotUploadedCount();
				completedAddPhotoRequestsCount = 0;

				if (pendingAddPhotoRequests > 0) { // Sketch has photos
													// not uploaded yet.
					for (Photo photo : adapter.getAll()) {
						if (!photo.isSaved()) {
							contentManager
									.execute(
											new AnnouncementAddPhotoRequest(
													Integer.valueOf(userData
															.getUser()
															.getUserId()), a
															.getAnnouncement()
															.getAnnouncementId(),
													photo.getBigPhotoForSending()),
											new AddPhotoListener(photo));
						}
					}

				} else if (activateNeeded) {
					// With nothing to upload, a publish goes straight to activation.
					contentManager.execute(
							new AnnouncementActivateRequest(Integer
									.valueOf(userData.getUser().getUserId()),
									sketchAnnouncement.getAnnouncementId()),
							new ActivateListener());
				} else {
					AppMsg.makeText(getActivity(),
							R.string.fragment_sell__msg__announcement_saved,
							AppMsg.STYLE_INFO).show();

					// Plain saves store the result in local sketches for new and stored sketches.
					// An active announcement refreshes and finishes the activity after 3 s.
					if (state == NEW_SKETCH) {
						saveAnnouncementToSketches(savedAnnouncement);
					}

					if (state == SKETCH) {
						saveAnnouncementToSketches(savedAnnouncement);
					}

					if (state == ACTIVE_SKETCH) {

						BusProvider.getInstance().post(new RefreshAlegratkaEvent());
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if(SellFragment.this.getActivity() != null)
									SellFragment.this.getActivity().finish();
							}
						}, 3000);
					}
				}
			} else {
				showProgress(false);
			}
		}
	}

	// Category recommendation suggestion
	private class CategoryRecommendedListener implements
			RequestListener<CategoryRecommendedList> {

		@Override
		public void onRequestFailure(SpiceException arg0) {

		}

		@Override
		public void onRequestSuccess(CategoryRecommendedList c) {

			// Only the first suggestion is used, and it replaces any category already chosen. An
			// empty list changes nothing.
			if (c.getRecommended().size() > 0) {
				CategoryRecommended cr = c.getRecommended().get(0);
				if (cr != null) {
					category = new Category();
					category.setId(cr.getId());
					category.setName(cr.getName());
					categoryEditText.setText(cr.getName());
				}
			}
		}
	}

	// Add photo
	private class AddPhotoListener implements
			RequestListener<AnnouncementAddPhotoResponse> {

		private Photo photo;

		private AddPhotoListener(Photo photo) {
			this.photo = photo;
		}

		@Override
		public void onRequestFailure(SpiceException arg0) {

			// A single failed upload sets uploadError, which stops activation for the rest of this
			// save. The failed photo is marked not uploaded so a later save sends it again.
			uploadError = true;
			completedAddPhotoRequestsCount++;

			AppMsg.makeText(
					getActivity(),
					getActivity().getString(
							R.string.fragment_sell__msg_photo_send_error),
					AppMsg.STYLE_ALERT).show();
			photo.setUploaded(false);

			// Do not activate even if needed
			if (completedAddPhotoRequestsCount == pendingAddPhotoRequests) {

				showProgress(false);

				AppMsg.makeText(
						getActivity(),
						R.string.fragment_sell__msg__save_failed_photo_not_saved_try_again,
						AppMsg.STYLE_ALERT).show();
			}
		}

		@Override
		public void onRequestSuccess(AnnouncementAddPhotoResponse a) {

			photo.setUploaded(true);
			completedAddPhotoRequestsCount++;

			// Only the callback that completes the last upload acts. Example: with 3 uploads where
			// one failed and a success arrives last, uploadError is already set, so no activation
			// is sent and the save-failed message is shown.
			if (completedAddPhotoRequestsCount == pendingAddPhotoRequests) {
				// if last request and activate needed
				if (activateNeeded == true && uploadError == false) {
					contentManager
							.execute(
									new AnnouncementActivateRequest(
											sketchAnnouncement.getUserId(),
											sketchAnnouncement
													.getAnnouncementId()),
									new ActivateListener());
				} else {

					BusProvider.getInstance().post(new RefreshAlegratkaEvent());

					if (uploadError == false) {
						AppMsg.makeText(
								getActivity(),
								R.string.fragment_sell__msg__announcement_saved,
								AppMsg.STYLE_INFO).show();

						// When all uploads succeed without activation, a new sketch clears the
						// form, a stored sketch is saved locally and closed, and an active
						// announcement finishes after 3 s.
						if (state == NEW_SKETCH) {
							showProgress(false);
							clearData();
						}

						if (state == SKETCH) {
							saveAnnouncementToSketches(savedAnnouncement);
						}

						if (state == ACTIVE_SKETCH) {
							BusProvider.getInstance().post( new RefreshAlegratkaEvent());
							new Handler().postDelayed(new Runnable() {
								public void run() {
                  if(SellFragment.this.getActivity() != null)
                    SellFragment.this.getActivity().finish();
								}
							}, 3000);
						}
					} else {
						showProgress(false);
						AppMsg.makeText(
								getActivity(),
								R.string.fragment_sell__msg__save_failed_photo_not_saved_try_again,
								AppMsg.STYLE_ALERT).show();
					}
				}
			}
		}
	}

	private class ActivateListener implements
			RequestListener<BasicMessageResponse> {

		@Override
		public void onRequestFailure(SpiceException arg0) {

			// When activation fails, new and stored sketches are still kept locally, since the
			// announcement was saved but not published.
			AppMsg.makeText(getActivity(),
					R.string.fragment_sell__msg__activation_failed,
					AppMsg.STYLE_INFO).show();

			if (state == NEW_SKETCH) {
				saveAnnouncementToSketches(sketchAnnouncement);
				clearData();
			}
			if (state == SKETCH) {
				saveAnnouncementToSketches(sketchAnnouncement);
			}
		}

		@Override
		public void onRequestSuccess(BasicMessageResponse c) {
			// A successful activation logs analytics, refreshes listeners and offers the Facebook
			// popup, which also resets or closes the screen.
			analyticsActivateAnnouncement();
			BusProvider.getInstance().post(new RefreshAlegratkaEvent());
			showFacebookShare();
		}

	}

	protected void showFacebookShare() {

		int shortAnimTime = getResources().getInteger(
				android.R.integer.config_mediumAnimTime);

		// Show enable facebook popup for sharing

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			facebookPopupContainer.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					facebookPopupContainer.setVisibility(View.GONE);
				}
			}, 8000);
		} else {

			final ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(
					facebookPopupContainer, "alpha", 1f, 0f);
			hideAnimator.setDuration(shortAnimTime);
			hideAnimator.setInterpolator(new AccelerateInterpolator());
			hideAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					facebookPopupContainer.setVisibility(View.GONE);
				}
			});

			final ObjectAnimator showAnimator = ObjectAnimator.ofFloat(
					facebookPopupContainer, "alpha", 0f, 1f);
			showAnimator.setDuration(shortAnimTime);
			showAnimator.setInterpolator(new DecelerateInterpolator());
			showAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					facebookPopupContainer.setVisibility(View.VISIBLE);
				}
			});

			new Handler().postDelayed(new Runnable() {
				public void run() {
					hideAnimator.start();
				}
			}, 8000);

			showAnimator.start();

		}

		// A new sketch resets the form for the next announcement. A stored sketch closes after 8 s
		// unless a share was started from the popup.
		if (state == NEW_SKETCH) {
			clearData();
			showProgress(false);
		}

		if (state == SKETCH) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!facebookPublishInProgress && SellFragment.this.getActivity() != null) {
						SellFragment.this.getActivity().finish();
					}
				}
			}, 8000);

		}
	}

	//Clear if not in progress, from main activity.
	public void clearIfNotInProgress(){
		// Clears only when no request is running, so a save that is still in progress keeps its
		// data.
		if(!showProgress ){
			FlurryAgent.logEvent(getActivity().getResources().getString(
					R.string.analytics_sell_clear_label));
			clearData();
		}
	}
	
	
	private void clearData() {
    // Resets the working sketch and flags. An active announcement keeps strict validation, a
    // stored sketch finishes after 3 s, and other states hide progress.
    BusProvider.getInstance().post(new RefreshAlegratkaEvent());
		
		activateNeeded = false;

		if (state == ACTIVE_SKETCH) {
			validateForActiveAnnouncement = true;
		} else {
			validateForActiveAnnouncement = false;
		}

		startFreshSketch();
		clearFields();

		if (state == SKETCH) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
          if(SellFragment.this.getActivity() != null)
            SellFragment.this.getActivity().finish();
				}
			}, 3000);
		} else {
			showProgress(false);
		}
	}

	private void clearFields(){
		// Resets the upload state, the photos and the text fields. The place text, city and region
		// are kept.
		uploadError = false;
		addPhotoImageButton.setVisibility(View.VISIBLE);
		completedAddPhotoRequestsCount = 0;
		
		photoContainer.removeAllViews();
		adapter.clear();
		adapter.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();
		// Setting the adapter again makes the pager drop its old pages after the clear.
		viewPager.setAdapter(adapter);

		nameEditText.setText(null);
		descriptionEditText.setText(null);
		categoryEditText.setText(null);
		priceEditText.setText(null);
		category = null;
	}
	
	private void deleteAnnouncement() {

		// Removes the local sketch stored under the current announcement id for this user.
		userData.deleteAnnouncementFromSketches(
				sketchAnnouncement.getAnnouncementId(), userData.getUser()
						.getUserId(), false);

	}

	public void showAddPointsFragment(Announcement a) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(
				getActivity()
						.getResources()
						.getString(
								R.string.analytics_feature_param_source),
				getActivity()
						.getResources()
						.getString(
								R.string.analytics_feature_param_source_edit_announcement));
		FlurryAgent.logEvent(getActivity().getResources().getString(
				R.string.analytics_feature_label), params);

		// Looks up the points dialog by its "addpoints" tag first, so repeated taps do not add a
		// second copy.
		FragmentManager fragmentManager = getChildFragmentManager();
		AddPointsFragment ft = (AddPointsFragment) fragmentManager
				.findFragmentByTag("addpoints"); // show fragment to choose
													// number of points to add
		if (ft == null) {
			AddPointsFragment ft1 = new AddPointsFragment();
			fragmentManager.beginTransaction().add(ft1, "addpoints").commit();
			ft1.setAnnouncement(a);
		}
	}

  public void setDataFromPush(PushSaleProposal saleProposal) {
    // Stored for the next fillViewFromPush, which runs either from onCreateView or when a
    // SaleProposalPushEvent arrives on the bus.
    this.saleProposal = saleProposal;
    
  }
}
