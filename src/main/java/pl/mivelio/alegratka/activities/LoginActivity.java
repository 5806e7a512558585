/*
 * Login screen offering email and password, Facebook, registration and a password reminder. Email
 * login checks the fields and sends LoginRequest with the credentials; Facebook login runs
 * FacebookLoginActivity, loads the user's profile and sends LoginRequest with the Facebook id and
 * access token instead. On success LoginListener stores the user and session through
 * LoginController, posts LoggedInEvent and closes; on failure it branches on error codes in the
 * message, opening registration prefilled from the Facebook profile when the token is rejected.
 * The activity is on the Otto bus for its lifetime, and finish posts LoginClosedWithoutLoginEvent
 * unless a login succeeded.
 */
package pl.mivelio.alegratka.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.dialogs.RemindPasswordDialog;
import pl.mivelio.alegratka.events.AcceptedPermissions;
import pl.mivelio.alegratka.events.LoggedInEvent;
import pl.mivelio.alegratka.events.LoginClosedWithoutLoginEvent;
import pl.mivelio.alegratka.interfaces.FacebookLoginInterface;
import pl.mivelio.alegratka.model.User;
import pl.mivelio.alegratka.model.responses.UserLoginResponse;
import pl.mivelio.alegratka.requests.LoginRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.mivelio.alegratka.utils.StringHelpers;
import pl.renmenix.alegratka.R;

public class LoginActivity extends BaseFragmentActivity implements FacebookLoginInterface {

    /**
     * Request codes that tell the registration and Facebook results apart in onActivityResult.
     */
    private static final int REGISTER = 1;
    private static final int FACEBOOK_LOGIN = 2;

    private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);

    private EditText emailEditText = null;
    private EditText passwordEditText = null;
    private View contentLayout = null;
    private View progressLayout = null;

    /**
     * Kept after a Facebook login so openFacebookRegister and a retry after AcceptedPermissions
     * can reuse the profile and token.
     */
    private GraphUser facebookUser = null;
    private String facebookToken = null;
    /**
     * Set only when a login request succeeds; finish reads it to decide whether to post the
     * closed-without-login event.
     */
    private boolean logged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        displayHomeAsUp(true);
        setTitle(getString(R.string.act_login__title));

        contentManager.start(this);
        // Needed for registeredWithFacebook to receive events; onDestroy unregisters.
        BusProvider.getInstance().register(this);

        contentLayout = findViewById(R.id.act_login__content);
        progressLayout = findViewById(R.id.act_login__progress);
        emailEditText = (EditText) findViewById(R.id.act_login__email_edit_text);
        passwordEditText = (EditText) findViewById(R.id.act_login__password_edit_text);

        TextView reasonTextView = (TextView) findViewById(R.id.act_login__reason);
        String reason = getIntent().getStringExtra("reason");
        reasonTextView.setText(reason);
        // The reason extra is optional; without it the label is hidden.
        reasonTextView.setVisibility(reason == null ? View.GONE : View.VISIBLE);

        findViewById(R.id.act_login__login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.act_login__facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, FacebookLoginActivity.class), FACEBOOK_LOGIN);
            }
        });
        findViewById(R.id.act_login__register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the typed credentials to registration, which returns them on success for
                // an automatic login.
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class)
                        .putExtra("login", emailEditText.getText().toString())
                        .putExtra("password", passwordEditText.getText().toString()), REGISTER);
            }
        });
        findViewById(R.id.act_login__remind_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RemindPasswordDialog().show(getSupportFragmentManager(), "remind_password");
            }
        });
    }

    @Override
    protected void setupActivityDisplayOptions() {
    }

    @Override
    public void onDestroy() {
        contentManager.shouldStop();
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Callers waiting on the bus learn that the screen closed without a login; a successful login
     * sets logged first, so no event is posted then.
     */
    @Override
    public void finish() {
        if (!logged) {
            BusProvider.getInstance().post(new LoginClosedWithoutLoginEvent());
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful registration returns login and password extras; they fill the fields and
        // the login runs at once.
        if (requestCode == REGISTER && resultCode == Activity.RESULT_OK) {
            emailEditText.setText(data.getStringExtra("login"));
            passwordEditText.setText(data.getStringExtra("password"));
            attemptLogin();
        } else if (requestCode == FACEBOOK_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                showProgress(true);
                // Loads the profile of the now open session asynchronously; a null user means the
                // profile could not be loaded.
                Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            loginSuccess(user);
                        } else {
                            loginFail();
                        }
                    }
                }).executeAsync();
            } else {
                // Any non-OK result from FacebookLoginActivity lands here; no progress view was
                // shown, so none is hidden.
                loginFailForNoReason();
            }
        }
    }

    @Override
    public void loginSuccess(GraphUser user) {
        facebookUser = user;
        // The token is read from the active session at this moment and kept for later retries.
        facebookToken = Session.getActiveSession().getAccessToken();
        // Null email and password with the Facebook id and token make this a Facebook login
        // request.
        login(new LoginRequest(null, null, user.getId(), facebookToken));
    }

    @Override
    public void loginFail() {
        showProgress(false);
        AppMsg.makeText(this, R.string.facebook_login_fail, AppMsg.STYLE_ALERT).show();
    }

    @Override
    public void loginFailForNoReason() {
        AppMsg.makeText(this, R.string.facebook_login_fail_no_reason, AppMsg.STYLE_INFO).show();
    }

    /**
     * Retries the Facebook login with the stored id and token once permits were accepted; ignored
     * when no Facebook login happened.
     */
    @Subscribe
    public void registeredWithFacebook(AcceptedPermissions event) {
        if (facebookUser != null) {
            login(new LoginRequest(null, null, facebookUser.getId(), facebookToken));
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

    private void attemptLogin() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        emailEditText.setError(null);
        passwordEditText.setError(null);

        // Email is checked first, so only one field shows an error at a time.
        if (!StringHelpers.isValidEmail(email)) {
            emailEditText.setError(getString(R.string.act_register__msg__email_error));
        } else if (password.length() == 0) {
            passwordEditText.setError(getString(R.string.act_login__msg__password_empty));
        } else {
            login(new LoginRequest(email, password, null, null));
        }
    }

    /**
     * Both login paths end here: the progress view is shown and the result goes to a new
     * LoginListener.
     */
    private void login(LoginRequest request) {
        showProgress(true);
        contentManager.execute(request, new LoginListener());
    }

    /**
     * Builds a JSON object from the Facebook profile and converts it to User with Gson, so the
     * keys must match the field names User is read with.
     */
    private void openFacebookRegister() {
        JsonObject json = new JsonObject();
        json.addProperty("facebook_id", facebookUser.getId());
        json.addProperty("email", (String) facebookUser.getProperty("email"));
        json.addProperty("imie_nazwisko", facebookUser.getName());
        json.addProperty("data_urodzenia", facebookUser.getBirthday());
        Object gender = facebookUser.getProperty("gender");
        // Maps "female" to "K" and "male" to "M"; any other value, including a missing one, stores
        // a JSON null.
        json.addProperty("plec", "female".equals(gender) ? "K" : "male".equals(gender) ? "M" : null);

        startActivityForResult(new Intent(this, RegisterActivity.class)
                .putExtra("facebookUser", new Gson().fromJson(json, User.class))
                .putExtra("token", facebookToken), REGISTER);
    }

    private class LoginListener implements RequestListener<UserLoginResponse> {

        @Override
        public void onRequestFailure(SpiceException ex) {
            showProgress(false);

            // Error codes are matched as substrings in this order, so a message containing more
            // than one code takes the first matching branch.
            String message = RequestHelper.getMessage(ex);

            if (message.contains("BLAD_AKCEPTACJA_REGULAMINU")) {
                RequestHelper.errorHandle(ex, LoginActivity.this);
            } else if (message.contains("BLAD_OAUTH_ACCESS_TOKEN") && facebookUser != null) {
                openFacebookRegister();
            } else if (message.contains("BLAD_LOGOWANIE")) {
                AppMsg.makeText(LoginActivity.this, R.string.act_login__msg__wrong_login, AppMsg.STYLE_ALERT).show();
            } else {
                AppMsg.makeText(LoginActivity.this, R.string.act_login__msg__login_failed, AppMsg.STYLE_ALERT).show();
            }
        }

        @Override
        public void onRequestSuccess(UserLoginResponse response) {
            LoginController loginController = LoginController.getInstance(LoginActivity.this);
            loginController.login(response.getUser(), response.getSession());
            // Set before finish so finish does not post the closed-without-login event.
            logged = true;
            BusProvider.getInstance().post(new LoggedInEvent());
            loginController.registerForPushNotifications(LoginActivity.this);
            finish();
        }
    }
}
