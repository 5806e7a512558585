/*
 * Tests two login flows on Robolectric: the Facebook button chain (login screen, then
 * FacebookLoginActivity, then the SDK's activity, with a cancel passed back up each step) and a
 * password login that the server refuses until new terms are accepted. Activities are never
 * launched by Robolectric here; each one is built by hand from the intent taken with
 * getNextStartedActivity, and results are handed back with receiveResult, so the steps must run in
 * this order. permit102 reads or changes the user record held by the shared api object, and the
 * second test resets it before and after so its outcome does not depend on which tests ran
 * earlier.
 */
package pl.mivelio.alegratka;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Set;

import pl.mivelio.alegratka.activities.AcceptPermitsActivity;
import pl.mivelio.alegratka.activities.FacebookLoginActivity;
import pl.mivelio.alegratka.activities.LoginActivity;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.mivelio.alegratka.AccountTest.openLogin;
import static pl.mivelio.alegratka.AccountTest.submit;

public class FacebookTermsTest extends JobTest {

    /** The Facebook button starts the SDK's login; when the SDK reports a cancel the login screen says so. */
    @Test
    public void facebookButtonStartsSdkLogin() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.act_login__facebook_button).performClick();
        // Robolectric only records the started intent, so the next line builds
        // FacebookLoginActivity from it by hand.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), intent.getComponent().getClassName());
        FacebookLoginActivity facebook = Robolectric.buildActivity(FacebookLoginActivity.class, intent).setup().get();
        Intent sdk = shadowOf(facebook).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", sdk.getComponent().getClassName());

        // The cancel first reaches FacebookLoginActivity, which must finish with RESULT_CANCELED;
        // the same cancel is then given to the login screen as the result of its own intent, and
        // only that second step makes it show the failure text.
        shadowOf(facebook).receiveResult(sdk, Activity.RESULT_CANCELED, null);
        waitFor(facebook::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());
        shadowOf(login).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> shown(login).contains(app.getString(R.string.facebook_login_fail_no_reason)));
        assertFalse(LoginController.getInstance(app).isLogged());
    }

    /** Piotr's login meets new terms (BLAD_AKCEPTACJA_REGULAMINU); he accepts them on the terms screen and logs in. */
    @Test
    public void newTermsAcceptedThenLogIn() throws Exception {
        permit102(false); // piotr as seeded, whatever ran before
        try {
            LoginActivity login = openLogin();
            submit(login, "piotr@example.pl", "haslo123");
            Intent[] terms = new Intent[1];
            // The one-element array lets the lambda keep the intent it takes; the login request
            // answers on RoboSpice's threads, so the terms screen is started only after waitFor
            // has idled the main looper.
            waitFor(() -> (terms[0] = shadowOf(login).getNextStartedActivity()) != null);
            assertEquals(AcceptPermitsActivity.class.getName(), terms[0].getComponent().getClassName());
            assertFalse(LoginController.getInstance(app).isLogged());

            AcceptPermitsActivity accept = Robolectric.buildActivity(AcceptPermitsActivity.class, terms[0]).setup().get();
            ViewGroup permits = (ViewGroup) accept.findViewById(R.id.act_accept_permits__permits_container);
            // Permits arrive asynchronously, so the test waits for exactly three rows before
            // reading any checkbox.
            waitFor(() -> permits.getChildCount() == 3);
            assertTrue(shown(accept).contains("Regulamin serwisu uległ zmianie"));
            assertTrue(((CheckBox) permits.getChildAt(0)).isChecked());
            CheckBox data = (CheckBox) permits.getChildAt(1);
            assertFalse(data.isChecked());
            accept.findViewById(R.id.act_accept_permits__accept_button).performClick();
            // With the second box unchecked, accept must stop at this error on that checkbox.
            assertEquals(app.getString(R.string.act_register__msg__permit_required), data.getError().toString());

            data.setChecked(true);
            accept.findViewById(R.id.act_accept_permits__accept_button).performClick();
            // permit102(true) only reads, so this waits until the server has recorded permit 102
            // for the user.
            waitFor(() -> permit102(true));

            // The login is repeated from the same login screen; it now succeeds because the terms
            // were accepted.
            login.findViewById(R.id.act_login__login_button).performClick();
            waitFor(() -> LoginController.getInstance(app).isLogged());
            assertEquals(Integer.valueOf(3), SharedUserData.getInstance(app).getUser().getUserId());
        } finally {
            // Runs even when an assertion fails, so later tests again find the user without permit
            // 102.
            permit102(false);
        }
    }

    /** Whether piotr has accepted permit 102 on the stand-in; unless kept, it is taken back. */
    private static boolean permit102(boolean keep) {
        // Holds api's lock while the zgody set of the user is read or changed.
        synchronized (api) {
            Set<Integer> permits = api.findUser("piotr@example.pl").zgody;
            // With keep true the set is only read; with keep false 102 is removed and the result
            // is true only if it was there, e.g. false on a second call in a row.
            return keep ? permits.contains(102) : permits.remove(102);
        }
    }
}
