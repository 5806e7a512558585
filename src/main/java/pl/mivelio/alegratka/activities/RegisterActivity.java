/*
 * Runs the account registration form: it loads the list of consents (permits) from the server,
 * turns each into a checkbox, validates the form locally and sends a RegisterRequest through the
 * RoboSpice manager. onCreate fills fields from intent extras, including a serialized Facebook
 * user whose email field is then locked, and fires PermitsRequest. PermitsListener fills permits
 * and checkBoxArray in matching order, and attemptRegister relies on that order. RegisterListener
 * maps server error codes to messages, or on success sets the result for plain email signups and
 * finishes the activity after a delay. The SpiceManager is started in onCreate and stopped in
 * onDestroy.
 */
package pl.mivelio.alegratka.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.devspark.appmsg.AppMsg;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.AcceptedPermissions;
import pl.mivelio.alegratka.events.LoggedInEvent;
import pl.mivelio.alegratka.model.Permit;
import pl.mivelio.alegratka.model.Permits;
import pl.mivelio.alegratka.model.User;
import pl.mivelio.alegratka.model.responses.UserLoginResponse;
import pl.mivelio.alegratka.requests.PermitsRequest;
import pl.mivelio.alegratka.requests.RegisterRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.FlurryHelper;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.mivelio.alegratka.utils.StringHelpers;
import pl.renmenix.alegratka.R;

public class RegisterActivity extends BaseFragmentActivity {

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    private Tracker mGaTrackerGlobal;

    private Button registerButton = null;
    private EditText signatureEditText = null;
    private EditText emailEditText = null;
    private EditText passwordEditText = null;

    /**
     * Started in onCreate before either request is executed and stopped in onDestroy; both the
     * permits and the register requests go through it.
     */
    private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);

    /**
     * Holds one checkbox per permit, in the same order as permits.permits, so attemptRegister can
     * pair them by index.
     */
    private ArrayList<CheckBox> checkBoxArray = new ArrayList<CheckBox>();

    private LinearLayout permitParent = null;

    /**
     * Stays null until PermitsListener succeeds; while it is null or its list is empty,
     * attemptRegister refuses to submit.
     */
    private Permits permits = null;

    private SharedUserData userData = null;

    private Activity activity = null;

    private User user = null;
    /**
     * Non-null only when a Facebook user arrived in the extras; it decides whether the success
     * path returns login data or posts AcceptedPermissions.
     */
    private String facebookId = null;

    private RelativeLayout contentLayout = null;
    private LinearLayout progressLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
        mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));
        FlurryAgent.onPageView();
        FlurryAgent.logEvent(getResources().getString(R.string.analytics_register_try_label));

        // Set up front so that leaving by Back or the Up button reports RESULT_CANCELED; only a
        // successful non-Facebook registration replaces it.
        setResult(Activity.RESULT_CANCELED);

        // Kept so the inner listener classes can hand a context to AppMsg and to each new
        // CheckBox.
        activity = this;

        contentManager.start(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Rejestracja");
        getSupportActionBar().setIcon(R.drawable.ic_action_registration);

        userData = SharedUserData.getInstance(this);

        setupViews();

        BusProvider.getInstance().register(this);

        if (getIntent().getExtras() != null) {

            String login = this.getIntent().getExtras().getString("login");
            String password = this.getIntent().getExtras().getString("password");

            emailEditText.setText(login);
            passwordEditText.setText(password);


            // A Facebook user takes priority over the login extra: its email overwrites the field
            // below, and the field is disabled so it cannot be edited.
            User userFacebook = (User) this.getIntent().getExtras().getSerializable("facebookUser");

            if (userFacebook != null) {

                user = userFacebook;

                facebookId = user.getFacebookId();

                emailEditText.setFocusable(false);
                emailEditText.setFocusableInTouchMode(false);
                emailEditText.setEnabled(false);
            }
        }

        if (user != null) {

            emailEditText.setText(user.getEmail());
            signatureEditText.setText(user.getFullName());

        }

        // Guarantees user is non-null, because attemptRegister reads its birth date and gender
        // even for a plain email signup, where both come from a freshly constructed User.
        if (user == null) {
            user = new User();
        }

        // The permit checkboxes appear only once this request succeeds; until then the form cannot
        // be submitted.
        contentManager.execute(new PermitsRequest(), new PermitsListener());
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryHelper.start(this);

        mGaTracker.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_RegisterActivity));
        mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mGaTrackerGlobal.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_RegisterActivity));
        mGaTrackerGlobal.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onStop() {
        super.onStop();
        FlurryHelper.stop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Stops the SpiceManager started in onCreate; the bus registration from onCreate is undone
        // just after.
        contentManager.shouldStop();

        BusProvider.getInstance().unregister(this);

        super.onDestroy();
    }

    private void setupViews() {

        contentLayout = (RelativeLayout) findViewById(R.id.act_register__content);
        progressLayout = (LinearLayout) findViewById(R.id.act_register__progress);

        emailEditText = (EditText) findViewById(R.id.act_register__email_edit_text);
        passwordEditText = (EditText) findViewById(R.id.act_register__password_edit_text);
        signatureEditText = (EditText) findViewById(R.id.act_register__signature_edit_text);
        registerButton = (Button) findViewById(R.id.act_register__register_button);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();

            }
        });

        permitParent = (LinearLayout) findViewById(R.id.act_register__permits_container);

    }

    @Override
    protected void setupActivityDisplayOptions() {
    }


    /**
     * Clears earlier errors, then runs every check without stopping at the first failure, so all
     * invalid fields are marked at once. Only when cancel stays false is the progress view shown
     * and the request sent.
     */
    private void attemptRegister() {

        passwordEditText.setError(null);
        emailEditText.setError(null);
        signatureEditText.setError(null);

        boolean cancel = false;

        // If the permit list has not loaded or is empty, submission is blocked without any field
        // error or message.
        if (permits != null && permits.permits != null && permits.permits.size() > 0) {

            int i = 0;
            for (Permit p : permits.permits) {

                // Index i pairs each permit with the checkbox created for it in PermitsListener,
                // which added them in the same iteration order.
                CheckBox c = checkBoxArray.get(i);

                if (p.getRequired() && !c.isChecked()) {
                    AppMsg.makeText(RegisterActivity.this, this.getResources().getString(R.string.act_register__msg__permit_first_required), AppMsg.STYLE_INFO).show();
                    c.setError(this.getResources().getString(R.string.act_register__msg__permit_required));
                    c.setMovementMethod(LinkMovementMethod.getInstance());
                    cancel = true;
                } else {
                    c.setError(null);
                }

                i++;
            }
        } else {
            cancel = true;
        }

        // Example: a signature of "Al" has length 2 and fails; "Ala" passes.
        if (signatureEditText.getText().toString().length() < 3) {
            signatureEditText.setError(getString(R.string.act_register__msg__signature_too_short));
            cancel = true;
        }

        // Passwords must have 6 to 20 characters inclusive: "12345" fails here, and a 21-character
        // password fails the next check.
        if (passwordEditText.getText().toString().length() < 6) {
            passwordEditText.setError(getString(R.string.act_register__msg__password_too_short));
            cancel = true;
        }

        if (passwordEditText.getText().toString().length() > 20) {
            passwordEditText.setError(getString(R.string.act_register__msg__password_too_long));
            cancel = true;
        }

        if (!StringHelpers.isValidEmail(emailEditText.getText().toString())) {
            emailEditText.setError(getString(R.string.act_register__msg__email_error));
            cancel = true;
        }

        // The token extra is read from the launching intent and is null when the caller did not
        // supply it. The permits object carries the user's choices, which each checkbox listener
        // updates.
        if (!cancel) {
            showProgress(true);

            contentManager
                    .execute(
                            new RegisterRequest(permits, emailEditText.getText().toString(),
                                    passwordEditText.getText().toString(),
                                    facebookId, signatureEditText.getText().toString(),
                                    user.getBirthDate(), user.getGender(), (String) this.getIntent().getSerializableExtra("token")),
                            new RegisterListener());
        }

    }

    /**
     * Returns a fresh LoggedInEvent on every call.
     */
    public LoggedInEvent produceUserLoggedIn() {
        return new LoggedInEvent();
    }

    @Override
    protected View getContentView() {
        return contentLayout;
    }

    @Override
    protected View getProgressView() {
        return progressLayout;
    }

    /**
     * Hides the progress view on failure and shows a message chosen from the server's error text.
     */
    private class RegisterListener implements RequestListener<UserLoginResponse> {

        @Override
        public void onRequestFailure(SpiceException ex) {

            showProgress(false);

            // Matching is by substring, in this order, so the first code found wins; any other
            // message falls back to a generic alert.
            String message = RequestHelper.getMessage(ex);

            if (message.contains("BLAD_EMAIL")) {
                AppMsg.makeText(activity, getResources().getString(R.string.act_register__msg__email_error), AppMsg.STYLE_INFO).show();
                emailEditText.setError(getString(R.string.act_register__msg__email_error));
            } else if (message.contains("EMAIL_ISTNIEJE")) {
                AppMsg.makeText(activity, getResources().getString(R.string.act_register__msg__email_exists), AppMsg.STYLE_INFO).show();
                emailEditText.setError(getString(R.string.act_register__msg__email_exists));
            } else if (message.contains("BRAK_ZGODA")) {
                AppMsg.makeText(activity, getResources().getString(R.string.act_register__msg__permit_first_required), AppMsg.STYLE_INFO).show();
            } else if (message.contains("BLAD_OAUTH_ACCESS_TOKEN")) {
                AppMsg.makeText(activity, R.string.act_register__msg__facebook_error, AppMsg.STYLE_INFO).show();
            } else {
                AppMsg.makeText(activity, R.string.act_register__msg__register_failed, AppMsg.STYLE_ALERT).show();
            }

        }

        @Override
        public void onRequestSuccess(UserLoginResponse u) {

            // For an email signup the entered login and password are put back into this activity's
            // intent and returned with RESULT_OK, so the caller can use them. Facebook signups
            // leave the result as RESULT_CANCELED.
            if (facebookId == null) {

                Bundle b = new Bundle();
                b.putString("login", emailEditText.getText().toString());
                b.putString("password", passwordEditText.getText().toString());
                RegisterActivity.this.getIntent().putExtras(b);

                setResult(Activity.RESULT_OK, RegisterActivity.this.getIntent());
            }

            // Finishing is delayed by 5000 ms so the confirmation message below stays visible; the
            // progress view is not hidden on this path.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();

                }
            }, 5000);

            if (facebookId == null) {
                AppMsg.makeText(activity, getResources().getString(R.string.act_register__msg__account_registred_please_activate), AppMsg.STYLE_INFO).show();
            } else {
                AppMsg.makeText(activity, R.string.act_register__msg__account_registred_thank_you,
                        AppMsg.STYLE_INFO).show();

                // Only the Facebook path posts AcceptedPermissions to the bus.
                BusProvider.getInstance().post(new AcceptedPermissions());
            }

        }

    }

    /**
     * Builds one checkbox per permit when the consent list arrives; on failure only an alert is
     * shown and the form stays unsubmittable.
     */
    private class PermitsListener implements RequestListener<Permits> {

        @Override
        public void onRequestFailure(SpiceException arg0) {
            AppMsg.makeText(activity, R.string.act_accept_permits__msg__failed, AppMsg.STYLE_ALERT).show();
        }

        @Override
        public void onRequestSuccess(Permits result) {

            FlurryAgent.logEvent(RegisterActivity.this.getResources().getString(R.string.analytics_register_label));

            if (result != null) {
                permits = result;

                if (result.permits != null) {
                    for (final Permit p : result.permits) {
                        // Each checkbox shows the permit's HTML content with clickable links and
                        // writes its state back to p.permit, so the Permits object sent with
                        // RegisterRequest reflects the user's choices.
                        CheckBox c = new CheckBox(activity);
                        c.setText(Html.fromHtml(p.content));
                        c.setButtonDrawable(R.drawable.btn_check_holo_light);
                        c.setTextColor(Color.BLACK);
                        c.setGravity(Gravity.TOP);
                        c.setMovementMethod(LinkMovementMethod.getInstance());
                        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                p.permit = isChecked;

                            }
                        });
                        // Set after the listener is attached, so a permit with checked true also
                        // gets permit set to true; a false value causes no state change and leaves
                        // p.permit as it was.
                        c.setChecked(p.checked);
                        checkBoxArray.add(c);
                        permitParent.addView(c);
                    }
                }
            }

        }

    }

}
