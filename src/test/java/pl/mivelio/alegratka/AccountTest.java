/*
 * Robolectric tests that drive the account screens end to end: login and logout from the main
 * tabs, failed login, registration with permits, password reminders and profile edits. Each test
 * builds real activities, fills their views and clicks, then waits on the outcome with waitFor
 * before checking the stored session and user and the records the API reports through api.
 * App-wide singletons such as the bus, SharedUserData, SessionController, LoginController and
 * NotificationsManager carry state across steps, so the tests read them after each action instead
 * of asking the activities. New accounts use an address made unique with System.nanoTime, so
 * reruns against the same API never collide.
 */
package pl.mivelio.alegratka;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.mivelio.alegratka.activities.LoginActivity;
import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.activities.RegisterActivity;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.controllers.SessionController;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.LoggedInEvent;
import pl.mivelio.alegratka.events.LoggedOutEvent;
import pl.mivelio.alegratka.events.LoginClosedWithoutLoginEvent;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.renmenix.alegratka.GCMIntentService;
import pl.renmenix.alegratka.NotificationsManager;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * app, api, waitFor, shown, newUser and logIn are inherited from JobTest, as this class declares
 * none of them.
 */
public class AccountTest extends JobTest {

    /** Records the login events posted on the bus. */
    public static class Events {
        /**
         * Arrival order matters: the assertions index into it, with the first event at 0.
         */
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void on(LoggedInEvent event) {
            got.add(event);
        }

        @Subscribe
        public void on(LoggedOutEvent event) {
            got.add(event);
        }

        @Subscribe
        public void on(LoginClosedWithoutLoginEvent event) {
            got.add(event);
        }
    }

    /** Tab "Moja Alegratka" opens the login screen; jan logs in, then logs out in the profile panel. */
    @Test
    public void logInFromTabThenLogOutInProfile() throws Exception {
        Events events = new Events();
        // Registered before any activity starts, so the first posted event cannot be missed.
        BusProvider.getInstance().register(events);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // Built from the intent the tab selection started, so its extras, including the reason
        // asserted next, reach the login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main, LoginActivity.class)).setup().get();
        assertTrue(shown(login).contains(app.getString(R.string.login_reason_alegratka_access)));

        submit(login, "jan@example.pl", "haslo123");
        // Login runs asynchronously; the first bus event marks its end.
        waitFor(() -> !events.got.isEmpty());
        assertTrue(events.got.get(0) instanceof LoggedInEvent);
        // A successful login closes the login screen.
        assertTrue(login.isFinishing());
        SharedUserData data = SharedUserData.getInstance(app);
        assertEquals(Integer.valueOf(1), data.getUser().getUserId());
        assertNotNull(data.getSession());
        // Both copies of the session must hold the same value after login.
        assertEquals(data.getSession(), SessionController.getInstance().getAuthCode());

        // the push registration the login asked for, as the GCM service runs it
        Intent push = null;
        // Drains every started service and keeps the last one aimed at GCMIntentService; each
        // intent must name a component, or getComponent gives null here.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            push = GCMIntentService.class.getName().equals(next.getComponent().getClassName()) ? next : push;
        }
        // Robolectric does not run started services by itself, so the registration intent is
        // handled here by hand.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        String token = NotificationsManager.getInstance(app).getRegistrationId();
        // The token the registrar now holds is bound on the API to user 1, the account that just
        // logged in.
        assertEquals(Integer.valueOf(1), api.pushDevices().get(token).userId);

        View profile = openProfile(main);
        profile.findViewById(R.id.menu_profile__logout_button).performClick();
        assertFalse(LoginController.getInstance(app).isLogged());
        assertNull(data.getSession());
        assertNull(SessionController.getInstance().getAuthCode());
        // Index 1, as the login event sits at index 0.
        assertTrue(events.got.get(1) instanceof LoggedOutEvent);
        // Logging out returns the pager to the first tab.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        // Removing the device from the API completes later, hence the wait.
        waitFor(() -> !api.pushDevices().containsKey(token));
    }

    /** Errors: a wrong password shows BLAD_LOGOWANIE's message and stores nothing; closing posts LoginClosedWithoutLoginEvent. */
    @Test
    public void wrongPasswordThenClose() throws Exception {
        Events events = new Events();
        BusProvider.getInstance().register(events);
        LoginActivity login = openLogin();
        submit(login, "jan@example.pl", "zlehaslo");
        // The wrong-password message marks the end of the failed attempt.
        waitFor(() -> shown(login).contains(app.getString(R.string.act_login__msg__wrong_login)));
        assertFalse(LoginController.getInstance(app).isLogged());
        assertNull(SharedUserData.getInstance(app).getSession());

        login.onBackPressed();
        // Exactly one event proves that the failed login posted nothing and only closing did.
        assertEquals(1, events.got.size());
        assertTrue(events.got.get(0) instanceof LoginClosedWithoutLoginEvent);
    }

    /** Register from the login screen (permits from the API); back on the login screen the new account logs in. */
    @Test
    public void registerFromLoginScreenThenLogIn() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.act_login__register).performClick();
        // Kept so the register screen's result can later be routed back as the answer to this same
        // intent.
        Intent intent = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ViewGroup permits = permits(register);
        // The nanoTime suffix keeps the address new on every run, avoiding the taken-address error
        // tested further down.
        String email = "ewa" + System.nanoTime() + "@example.pl";
        // The contact name has Polish diacritics, so the equality check on the API's record also
        // covers their round trip.
        fill(register, email, "Łucja Żółtowska");
        ((CheckBox) permits.getChildAt(0)).setChecked(true);
        ((CheckBox) permits.getChildAt(1)).setChecked(true);
        // Only the first two of the three permits are ticked; the count check below shows that
        // only ticked ones are sent.
        register.findViewById(R.id.act_register__register_button).performClick();

        waitFor(() -> shadowOf(register).getResultCode() == Activity.RESULT_OK);
        assertEquals("Łucja Żółtowska", api.findUser(email).osoba_kontaktowa);
        assertEquals(2, api.findUser(email).zgody.size());
        // Robolectric does not deliver activity results on its own; this hands the register
        // screen's result to the login screen, which then logs the new account in.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        waitFor(() -> LoginController.getInstance(app).isLogged());
        assertEquals(email, SharedUserData.getInstance(app).getUser().getEmail());
    }

    /** Errors: an unticked required permit stops registration at its checkbox; a taken e-mail (EMAIL_ISTNIEJE) shows on the field. */
    @Test
    public void registerErrors() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ViewGroup permits = permits(register);
        String email = "ewa" + System.nanoTime() + "@example.pl";
        fill(register, email, "Ewa");
        ((CheckBox) permits.getChildAt(0)).setChecked(true);
        View button = register.findViewById(R.id.act_register__register_button);
        button.performClick();
        // With the second permit unticked the click stops on the device: that checkbox gets the
        // error, the ticked first one none, and no account reaches the API.
        assertEquals(app.getString(R.string.act_register__msg__permit_required), ((CheckBox) permits.getChildAt(1)).getError().toString());
        assertNull(((CheckBox) permits.getChildAt(0)).getError());
        assertNull(api.findUser(email));

        ((CheckBox) permits.getChildAt(1)).setChecked(true);
        EditText emailText = (EditText) register.findViewById(R.id.act_register__email_edit_text);
        // An address the API already holds, to provoke the taken-address reply.
        emailText.setText("jan@example.pl");
        button.performClick();
        waitFor(() -> app.getString(R.string.act_register__msg__email_exists).equals(String.valueOf(emailText.getError())));
        // No result was set, so the result code is still the default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
    }

    /** Errors: permits that cannot be fetched are reported. */
    @Test
    public void permitsFailureIsReported() throws Exception {
        // Saved for the restore below, which requires the property to be set already, because
        // System.setProperty throws on a null value.
        String apiUrl = System.getProperty("alegratka.api");
        try {
            // An unreachable loopback address, set before the activity is built so its permit
            // request fails.
            System.setProperty("alegratka.api", "http://127.0.0.1:1/api/rest/");
            RegisterActivity offline = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            waitFor(() -> shown(offline).contains(app.getString(R.string.act_accept_permits__msg__failed)));
        } finally {
            System.setProperty("alegratka.api", apiUrl);
        }
    }

    /** Remind password from the login screen; an unknown address is refused on the field, a known one reaches the API. */
    @Test
    public void remindPassword() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.act_login__remind_password).performClick();
        // The dialog is a fragment added under this tag, and appears only after the click is
        // processed.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("remind_password") != null);
        View dialog = login.getSupportFragmentManager().findFragmentByTag("remind_password").getView();
        EditText email = (EditText) dialog.findViewById(R.id.dialog_remind_password__email_edit_text);
        email.setText("nikt@example.pl");
        dialog.findViewById(R.id.confirm).performClick();
        // An address with no account is refused on the field itself.
        waitFor(() -> email.getError() != null);
        assertEquals(app.getString(R.string.dialog_remind_password__invalid_email), email.getError().toString());

        // Counted beforehand rather than assumed zero, since earlier runs may already have
        // recorded reminders for this address.
        int before = Collections.frequency(api.passwordReminders(), "anna@example.pl");
        email.setText("anna@example.pl");
        dialog.findViewById(R.id.confirm).performClick();
        waitFor(() -> shown(login).contains(app.getString(R.string.dialog_remind_password__email_sent)));
        assertEquals(before + 1, Collections.frequency(api.passwordReminders(), "anna@example.pl"));
        // A successful reminder dismisses the dialog.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("remind_password"));
    }

    /** The profile panel saves a new contact name on the API and in the stored user; the phone stays on the device. */
    @Test
    public void editProfileSavesName() throws Exception {
        // A fresh account, whose contact name the first assertion expects in the name field.
        String email = newUser();
        int id = logIn(email).getUserId();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        View profile = openProfile(main);
        EditText name = (EditText) profile.findViewById(R.id.menu_profile__name_edit_text);
        assertEquals("Ola", name.getText().toString());
        name.setText("Ola Nowak");
        ((EditText) profile.findViewById(R.id.menu_profile__phone_edit_text)).setText("500600700");
        profile.findViewById(R.id.menu_profile__save_button).performClick();

        waitFor(() -> shown(main).contains(app.getString(R.string.menu_profile__msg__changes_saved)));
        SharedUserData data = SharedUserData.getInstance(app);
        assertEquals("Ola Nowak", api.findUser(email).osoba_kontaktowa);
        assertEquals("Ola Nowak", data.getUser().getContact());
        // The phone is stored on the device per user id, while the API's phone stays empty.
        assertEquals("500600700", data.getUserPhone(id).getPhone());
        assertEquals("", api.findUser(email).telefon);
    }

    /** Errors: invalid (BLAD_NOWY_EMAIL) and taken (NOWY_EMAIL_ISTNIEJE) new e-mails; a stale session (BLAD_AUTORYZACJA) opens the login screen. */
    @Test
    public void editProfileErrors() throws Exception {
        logIn("jan@example.pl");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        View profile = openProfile(main);
        EditText email = (EditText) profile.findViewById(R.id.menu_profile__email_edit_text);
        View save = profile.findViewById(R.id.menu_profile__save_button);
        email.setText("zly-adres");
        save.performClick();
        waitFor(() -> app.getString(R.string.menu_profile__msg__email_incorrect).equals(String.valueOf(email.getError())));
        email.setText("anna@example.pl");
        save.performClick();
        waitFor(() -> app.getString(R.string.menu_profile__msg__email_exists).equals(String.valueOf(email.getError())));
        // After both refusals the stored user keeps its original address.
        assertEquals("jan@example.pl", SharedUserData.getInstance(app).getUser().getEmail());

        // An invalid stored session, followed by renewSession, sets up the authorization failure
        // that the save below must hit.
        SharedUserData.getInstance(app).saveSession("bad");
        LoginController.getInstance(app).renewSession();
        email.setText("");
        ((EditText) profile.findViewById(R.id.menu_profile__name_edit_text)).setText("Jan Inny");
        save.performClick();
        // A one-element array, so the lambda can assign the found intent.
        Intent[] login = new Intent[1];
        waitFor(() -> (login[0] = started(main, LoginActivity.class)) != null);
        // The authorization error opens the login screen with its reason in the reason extra,
        // while the name on the API stays unchanged.
        assertEquals(app.getString(R.string.login_reason_authorization_error), login[0].getStringExtra("reason"));
        assertEquals("Jan", api.findUser("jan@example.pl").osoba_kontaktowa);
    }

    /** The login screen as LoginController.openLogin starts it, without a reason. */
    static LoginActivity openLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // The login is started from the application, so its intent is read from the application's
        // shadow, not an activity's.
        LoginController.getInstance(app).openLogin(app, null);
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.act_login__email_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.act_login__password_edit_text)).setText(password);
        login.findViewById(R.id.act_login__login_button).performClick();
    }

    /** The next activity of this class the activity started, or null. */
    private static Intent started(Activity activity, Class<?> type) {
        // Consumes the started-activity queue: intents of other classes before the match are
        // discarded, so a second call sees only later starts.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Tab "Moja Alegratka", then its home button: the profile panel. */
    private static View openProfile(FragmentActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // The home menu item opens the profile panel; idling the main looper runs its pending
        // fragment transaction before the lookup by tag.
        shadowOf(main).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("editProfileFragment").getView();
    }

    private static ViewGroup permits(RegisterActivity register) throws Exception {
        ViewGroup permits = (ViewGroup) register.findViewById(R.id.act_register__permits_container);
        // Waits for three permit checkboxes, the number the register tests index into.
        waitFor(() -> permits.getChildCount() == 3);
        return permits;
    }

    /**
     * The password is fixed; only the address and the contact name vary.
     */
    private static void fill(RegisterActivity register, String email, String name) {
        ((TextView) register.findViewById(R.id.act_register__email_edit_text)).setText(email);
        ((TextView) register.findViewById(R.id.act_register__password_edit_text)).setText("tajne123");
        ((TextView) register.findViewById(R.id.act_register__signature_edit_text)).setText(name);
    }
}
