/*
 * Keeps the signed-in user and the API session in step: the user and session string are stored in
 * SharedUserData, and each change is copied into SessionController's auth code through
 * renewSession, which also runs once when the singleton is built. Logging out clears the stored
 * data, renews the now-cleared session and refreshes favourites. The other methods open the login
 * or permits screens and register push notifications.
 */
package pl.mivelio.alegratka.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import pl.mivelio.alegratka.activities.AcceptPermitsActivity;
import pl.mivelio.alegratka.activities.LoginActivity;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.model.User;
import pl.renmenix.alegratka.NotificationsManager;

/**
 * The logged-in user: kept in SharedUserData, its session in SessionController
 */
public class LoginController {

    /**
     * Created lazily on the first getInstance call; the context passed on later calls is ignored.
     */
    private static LoginController instance = null;

    private final Context context;

    /**
     * Reading the stored session at construction lets a session saved in an earlier run reach
     * SessionController without a new login.
     */
    private LoginController(Context context) {
        this.context = context;
        renewSession();
    }

    public static LoginController getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so this long-lived singleton does not hold on
            // to the caller's Activity.
            instance = new LoginController(context.getApplicationContext());
        }

        return instance;
    }

    public boolean isLogged() {
        return SharedUserData.getInstance(context).getUser() != null;
    }

    public void login(User user, String session) {
        SharedUserData userData = SharedUserData.getInstance(context);
        userData.saveUser(user);
        // Both values are saved before renewSession, because renewSession reads the session back
        // from SharedUserData.
        userData.saveSession(session);
        renewSession();
    }

    public void logout() {
        SharedUserData.getInstance(context).clearLoginData();
        // Runs after clearing, so SessionController takes whatever the cleared store now returns
        // for the session.
        renewSession();
        FavouritesController.getInstance().refresh(context);
    }

    public void renewSession() {
        SessionController.getInstance().setAuthCode(SharedUserData.getInstance(context).getSession());
    }

    public void openLogin(Context context, String reason) {
        start(context, new Intent(context, LoginActivity.class).putExtra("reason", reason));
    }

    public void openMessage(Context context, Integer userId) {
        // The Integer is stored as a Serializable extra, not unboxed, so a null userId does not
        // throw here.
        start(context, new Intent(context, AcceptPermitsActivity.class).putExtra("userId", userId));
    }

    public void registerForPushNotifications(Context context) {
        NotificationsManager.getInstance(context).register();
    }

    private void start(Context context, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
