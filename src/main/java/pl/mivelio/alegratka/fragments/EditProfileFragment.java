/*
 * Shows and edits the signed-in user's profile in a sliding menu panel, and offers logout and a
 * Facebook recommendation. onCreateView inflates the layout, wires every widget in setupViews,
 * then fills them from SharedUserData in displayUserData. Save stores the phone choice locally and
 * sends an EditUserRequest through the SpiceManager only when the name or email differ.
 * EditUserListener closes the menu or shows field errors. The Facebook entry starts
 * FacebookLoginActivity, and its result comes back through onActivityResult to open a feed dialog
 * or show an alert. setSlidingMenu must be called before any button that toggles the menu is
 * pressed.
 */
package pl.mivelio.alegratka.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.devspark.appmsg.AppMsg;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;

import pl.mivelio.alegratka.activities.FacebookLoginActivity;
import pl.mivelio.alegratka.activities.base.BaseFragment;
import pl.mivelio.alegratka.consts.ApplicationConst;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.data.UserPhone;
import pl.mivelio.alegratka.events.CloseDrawerEvent;
import pl.mivelio.alegratka.events.LoggedOutEvent;
import pl.mivelio.alegratka.model.responses.UserLoginResponse;
import pl.mivelio.alegratka.requests.EditUserRequest;
import pl.mivelio.alegratka.restutils.PushRestService;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.renmenix.alegratka.NotificationsManager;
import pl.renmenix.alegratka.R;

public class EditProfileFragment extends BaseFragment {

	private SlidingMenu slidingMenu = null;
	private View view = null;
	private EditText nameEditText = null;
	private EditText emailEditText = null;
	private LinearLayout facebookContainer = null;
	private Button logoutButton = null;
	private ImageButton clearButton = null;
	private Button saveButton = null;
	private SharedUserData userData = null;
	/**
	 * Started in onCreate and stopped in onDestroy, so requests may only be executed between those
	 * two calls.
	 */
	private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
	private LinearLayout contentLayout = null;
	private LinearLayout progressLayout = null;
	private EditText phoneEditText = null;
	private CheckBox phoneCheckBox = null;

    private static final int FACEBOOK_LOGIN_ACTIVITY = 0;

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    private Tracker mGaTrackerGlobal;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 3 is the request code passed to startActivityForResult in postOnFacebook; other
        // codes are ignored.
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    loginSuccess();
                } else {
                    loginFail();
                }
                break;
        }    
    }
    
	/**
	 * Both layouts are looked up in setupViews, so these return null until onCreateView has run.
	 */
	@Override
	protected View getContentView() {
		return contentLayout;
	}

	@Override
	protected View getProgressView() {
		return progressLayout;
	}	
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// One GoogleAnalytics instance yields two trackers; only mGaTracker is used below, by
		// publishFeedDialog.
		mGaInstance = GoogleAnalytics.getInstance(getActivity().getBaseContext());
        mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
        mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));
        contentManager.start(getActivity());
	}
	
	@Override
	public void onDestroy() {
		contentManager.shouldStop();
		super.onDestroy();
	}
	
	public void setSlidingMenu(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FlurryAgent.logEvent(getActivity().getResources().getString(R.string.analytics_my_profile_gallery_label));
		view = inflater.inflate(R.layout.menu_edit_profile, container, false);
		userData = SharedUserData.getInstance(getActivity());
		setupViews();
		displayUserData();
		return view;
	}
	
	/**
	 * Skips everything when there is no user or the views are not built yet, e.g. if called before
	 * onCreateView.
	 */
	public void displayUserData() {
		if (userData.getUser() != null && nameEditText != null && emailEditText != null) {
			nameEditText.setText(userData.getUser().getContact());
			// The email is shown only as a hint, so the field's text starts empty and a new
			// address must be typed in full.
			emailEditText.setHint(userData.getUser().getEmail());
			// The phone and the permission to call are kept locally per user id, not in the user
			// object.
			UserPhone userPhone = userData.getUserPhone(userData.getUser().getUserId());
			phoneCheckBox.setChecked(userPhone.isAttach());
			phoneEditText.setText(userPhone.getPhone());
			// Must come last: setText fires the text watchers and setChecked may fire the checkbox
			// listener, which all enable Save, so disabling here leaves a freshly loaded form
			// unsaved.
			saveButton.setEnabled(false);
		}
	}
	
	private void postOnFacebook() {
		Intent intent = new Intent(getActivity().getBaseContext(), FacebookLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result comes back to onActivityResult under request code 3.
        startActivityForResult(intent, 3);
	}
	/**
	 * Listeners here refer to saveButton, which is assigned at the end of this method; this holds
	 * because they only fire later, when displayUserData or the user changes a field.
	 */
	private void setupViews() {
		facebookContainer = (LinearLayout) view.findViewById(R.id.menu_profile__facebook_recommend);
		facebookContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postOnFacebook();
			}
		});
		
		progressLayout = (LinearLayout) view.findViewById(R.id.menu_profile__progress);
		contentLayout = (LinearLayout) view.findViewById(R.id.menu_profile__content);
		
		phoneCheckBox = (CheckBox) view.findViewById(R.id.menu_profile__phone_checkbox);
		phoneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Logs whether calls are allowed, then marks the form as changed, even when the
				// change came from displayUserData.
				HashMap<String, String> params = new HashMap<>();
				if (isChecked) {
					params.put(getResources().getString(R.string.analytics_call_permission_param_allowed), getResources().getString(R.string.analytics_param_yes));
				}
				else {
					params.put(getResources().getString(R.string.analytics_call_permission_param_allowed), getResources().getString(R.string.analytics_param_no));
				}
				FlurryAgent.logEvent(getResources().getString(R.string.analytics_call_permission_label), params);
				saveButton.setEnabled(true);
			}
		});
		
		phoneEditText = (EditText) view.findViewById(R.id.menu_profile__phone_edit_text);
		// setRawInputType changes only the keyboard shown and does not filter what can be typed.
		phoneEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
		nameEditText = (EditText) view.findViewById(R.id.menu_profile__name_edit_text);
		emailEditText = (EditText) view.findViewById(R.id.menu_profile__email_edit_text);
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				saveButton.setEnabled(true);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		phoneEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				saveButton.setEnabled(true);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		clearButton = (ImageButton) view.findViewById(R.id.menu_profile__clear_button);
		// Restores the stored values, dropping unsaved edits, and asks subscribers on the bus to
		// close the drawer.
		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				displayUserData();
				BusProvider.getInstance().post(new CloseDrawerEvent());
			}
			
		});
		logoutButton = (Button) view.findViewById(R.id.menu_profile__logout_button);
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With no signed-in user the button does nothing.
				if (userData.getUser() == null) {
					return;
				}else{
					hideKeyboard();					
					FlurryAgent.logEvent(getActivity().getResources().getString(R.string.analytics_logout_label));
					NotificationsManager nm = NotificationsManager.getInstance(getActivity());
					// Both values are read into finals before logout so the background thread uses
					// them as they were at this point.
					final String regId = nm.getRegistrationId();
					final int userId = userData.getUser().getUserId();
					Thread thread = new Thread()
					{
					    @Override
					    public void run() {
							// The unregister call runs off the UI thread, and any failure is
							// swallowed, so logout goes ahead whatever the server answers.
							try {
								PushRestService.getInstance().pushUnregister(userId, regId, null, ApplicationConst.getPlatformName(getActivity()));
							} catch (Exception e) {
							}
					    }
					};
					thread.start();
					// Logout proceeds right after the thread starts, without waiting for the
					// unregister call to finish.
					LoginController.getInstance(getActivity()).logout();
					BusProvider.getInstance().post(new LoggedOutEvent());
					slidingMenu.toggle();
				}
			}
		});
		saveButton = (Button) view.findViewById(R.id.menu_profile__save_button);
		saveButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();

				boolean changed = false;
				String email = null;
				String name = null;
				
				// Only differing fields are sent; the other stays null. For example, with contact
				// "Ann" unchanged and a new email typed, the request carries email only.
				if( !nameEditText.getText().toString().equals(userData.getUser().getContact()) ) {
					name = nameEditText.getText().toString();
					changed = true;
				}
				if( !emailEditText.getText().toString().equals(userData.getUser().getEmail()) ) {
					email = emailEditText.getText().toString();
					changed = true;
				}
				// The phone settings are saved locally on every Save, even when nothing is sent to
				// the server.
				UserPhone userPhone = new UserPhone(phoneEditText.getText().toString(), 
						phoneCheckBox.isChecked() );
				userData.saveUserPhone(userPhone, userData.getUser().getUserId());
				
				// With nothing to send, the menu just closes; otherwise the progress view stays up
				// until EditUserListener hides it.
				if( changed ) {
					FlurryAgent.logEvent(getActivity().getResources().getString(R.string.analytics_edit_profile_label));
					showProgress(true);
					contentManager.execute(new EditUserRequest(userData.getUser().getUserId(), email, name), new EditUserListener());
				}else{
					slidingMenu.toggle();
				}
			}
		});		
	}
	
	
	/**
	 * Logs a share event with value 0, then opens a Facebook feed dialog with name, caption, link
	 * and picture from string resources, using the session that is active at that moment.
	 */
	private void publishFeedDialog() {
		
		mGaTracker.send(new HitBuilders.EventBuilder(
					getActivity().getString(R.string.analytics_fb_share_app_category), 
					getActivity().getString(R.string.analytics_fb_share_app_action))
					.setLabel(getActivity().getString(R.string.analytics_fb_share_app_label))
					.setValue(0)
					.build());
        Bundle params = new Bundle();
        params.putString("name", getString(R.string.facebook_app_recommend_name));
        params.putString("caption", getString(R.string.facebook_app_recommend_caption));
        params.putString("link", getString(R.string.facebook_app_recommend_link));
        params.putString("picture", getString(R.string.facebook_app_recommend_picture));

        WebDialog feedDialog = new WebDialog.FeedDialogBuilder(getActivity(),	Session.getActiveSession(), params).build();
        feedDialog.show();
	}
	
    /**
     * Called after FacebookLoginActivity returns RESULT_OK, so the feed dialog can rely on an
     * active session.
     */
    public void loginSuccess() {
        publishFeedDialog();
    }


	/**
	 * Hides the soft keyboard for the windows of both the name and phone fields, in case either
	 * holds focus.
	 */
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
	}
	
    /**
     * Also hides the progress view, since a failed login leaves nothing else to wait for.
     */
    public void loginFail() {
        AppMsg.makeText(getActivity(), getResources().getString(R.string.facebook_login_fail), AppMsg.STYLE_ALERT).show();
        showProgress(false);
    }
    
    public void loginFailForNoReason() {
        AppMsg.makeText(getActivity(), getResources().getString(R.string.facebook_login_fail_no_reason), AppMsg.STYLE_ALERT).show();
        showProgress(false);
    }	
	
	/**
	 * Handles the profile update result on the SpiceManager callback; both branches clear the
	 * progress view.
	 */
	private class EditUserListener implements RequestListener<UserLoginResponse> {

		@Override
		public void onRequestFailure(SpiceException ex) {
			// The two checks are independent substring tests on the server message; when both
			// match, the second error message replaces the first on the email field.
			String error = RequestHelper.getMessage(ex);
			if( error.contains("NOWY_EMAIL_ISTNIEJE") ) {
				emailEditText.setError(getString(R.string.menu_profile__msg__email_exists));
			}
			if( error.contains("BLAD_NOWY_EMAIL") ) {
				emailEditText.setError(getString(R.string.menu_profile__msg__email_incorrect));
			}
			showProgress(false);
			// The return value of errorHandle is not used; the call is kept for its own handling
			// of the failure.
			if (RequestHelper.errorHandle(ex, getActivity())){
				
			}
		}

		@Override
		public void onRequestSuccess(UserLoginResponse response) {
			showProgress(false);
			slidingMenu.toggle();
			// Storing the returned user makes later comparisons in the Save handler and
			// displayUserData use the updated name and email.
			userData.saveUser(response.getUser());
			
			AppMsg.makeText(getActivity(), getString(R.string.menu_profile__msg__changes_saved), AppMsg.STYLE_INFO).show();
		}
		
	}
}
