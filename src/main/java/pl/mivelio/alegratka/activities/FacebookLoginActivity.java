/*
 * Opens the Facebook active session with the email and user_birthday permissions, letting the SDK
 * show its login flow. The SDK's activity result is passed through onActivityResult, and the
 * session reports its state to call. The result is preset to cancelled, so any exit before an
 * opened state is seen returns cancelled.
 */
package pl.mivelio.alegratka.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

/**
 * Opens the active Facebook session; RESULT_OK once it is open, RESULT_CANCELED otherwise.
 */
public class FacebookLoginActivity extends Activity implements Session.StatusCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_CANCELED);
        Session.openActiveSession(this, true, Arrays.asList("email", "user_birthday"), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session needs this result to finish opening and then report its new state to call.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            setResult(RESULT_OK);
            finish();
        } else if (state.isClosed()) {
            finish();
        }
    }
}
