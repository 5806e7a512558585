package pl.mivelio.alegratka;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.springframework.web.client.RestTemplate;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import apistandin.ApiStandIn;
import pl.mivelio.alegratka.controllers.FavouriteAnnouncementController;
import pl.mivelio.alegratka.controllers.FavouritesController;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.controllers.SessionController;
import pl.mivelio.alegratka.data.LocationController;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.model.User;
import pl.mivelio.alegratka.model.responses.UserLoginResponse;
import pl.mivelio.alegratka.requests.LoginRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.renmenix.alegratka.NotificationsManager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the API stand-in and the host's part of a run (RoboSpice's service bound).
 */
@RunWith(JobRunner.class)
public abstract class JobTest {

    protected static final ApiStandIn api = JobRunner.API;

    protected Application app;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // each test is a new app process: drop the app's singletons of the previous test
        for (Class<?> singleton : new Class<?>[] { SharedUserData.class, LoginController.class, SessionController.class,
                FavouritesController.class, FavouriteAnnouncementController.class, LocationController.class,
                NotificationsManager.class, BusProvider.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // ... and nineoldandroids' animation handler, bound to the first test's main looper
        Field animationHandler = ValueAnimator.class.getDeclaredField("sAnimationHandler");
        animationHandler.setAccessible(true);
        ((ThreadLocal<?>) animationHandler.get(null)).remove();
        ValueAnimator.clearAllAnimations();
        // activities' resources load framework drawable classes outside Robolectric's class loader: load the spinner once here
        app.getDrawable(app.getResources().getIdentifier("progress_medium_material", "drawable", "android"));
        // as on a device, unbinding (a SpiceManager stopping) does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        GsonSpringAndroidSpiceService service = Robolectric.setupService(GsonSpringAndroidSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GsonSpringAndroidSpiceService.class),
                service.onBind(new Intent(app, GsonSpringAndroidSpiceService.class)));
    }

    /** Logs in as the app does after its login screen: LoginRequest, then LoginController (seed users' password). */
    protected User logIn(String email) throws Exception {
        LoginRequest request = new LoginRequest(email, "haslo123", null, null);
        request.setRestTemplate(new RestTemplate());
        UserLoginResponse response = request.loadDataFromNetwork();
        LoginController.getInstance(app).login(response.getUser(), response.getSession());
        return response.getUser();
    }

    /** The texts of the visible TextViews under root, one per line. */
    protected static String shownText(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (root instanceof TextView) {
            text.append(((TextView) root).getText()).append('\n');
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                text.append(shownText(((ViewGroup) root).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Runs the main looper until the condition holds (requests run on RoboSpice's threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
