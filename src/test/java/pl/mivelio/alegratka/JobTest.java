package pl.mivelio.alegratka;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import apistandin.ApiStandIn;
import pl.mivelio.alegratka.controllers.FavouriteAnnouncementController;
import pl.mivelio.alegratka.controllers.FavouritesController;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.controllers.SessionController;
import pl.mivelio.alegratka.data.LocationController;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Permit;
import pl.mivelio.alegratka.model.Permits;
import pl.mivelio.alegratka.model.User;
import pl.mivelio.alegratka.model.responses.UserLoginResponse;
import pl.mivelio.alegratka.requests.AnnouncementActivateRequest;
import pl.mivelio.alegratka.requests.AnnouncementAddPhotoRequest;
import pl.mivelio.alegratka.requests.AnnouncementSketchSaveRequest;
import pl.mivelio.alegratka.requests.LoginRequest;
import pl.mivelio.alegratka.requests.PermitsRequest;
import pl.mivelio.alegratka.requests.RegisterRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.renmenix.alegratka.NotificationsManager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the API stand-in and the host's part of a run (RoboSpice's service bound).
 */
@RunWith(JobRunner.class)
public abstract class JobTest {

    /**
     * The same instance in every test, since JobRunner is loaded outside the sandbox.
     */
    protected static final ApiStandIn api = JobRunner.API;

    protected Application app;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // each test is a new app process: drop the app's singletons of the previous test
        for (Class<?> singleton : new Class<?>[] { SharedUserData.class, LoginController.class, SessionController.class,
                FavouritesController.class, FavouriteAnnouncementController.class, LocationController.class,
                NotificationsManager.class, BusProvider.class }) {
            // Each listed class must keep a static field named "instance"; renaming one makes
            // every test fail with NoSuchFieldException.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // Static field, so the target is null; the next getInstance builds a fresh object for
            // this test's app.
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
        // setupService runs the service's onCreate, so onBind can return a working binder.
        GsonSpringAndroidSpiceService service = Robolectric.setupService(GsonSpringAndroidSpiceService.class);
        // Robolectric hands this binder to every bindService for the service, so SpiceManagers
        // talk to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GsonSpringAndroidSpiceService.class),
                service.onBind(new Intent(app, GsonSpringAndroidSpiceService.class)));
    }

    /** Runs one of the app's requests on this thread, as RoboSpice's service would. */
    protected static <T> T run(SpringAndroidSpiceRequest<T> request) throws Exception {
        // A fresh template per call, with Gson appended so JSON bodies map to the request's result
        // type.
        RestTemplate template = new RestTemplate();
        template.getMessageConverters().add(new GsonHttpMessageConverter());
        request.setRestTemplate(template);
        // Blocks on the calling thread; network and server errors propagate to the test.
        return request.loadDataFromNetwork();
    }

    /** Logs in as the app does after its login screen: LoginRequest, then LoginController (seed users' password). */
    protected User logIn(String email) throws Exception {
        UserLoginResponse response = run(new LoginRequest(email, "haslo123", null, null));
        // Stores the user and session exactly as the login screen would, so screens opened
        // afterwards see a logged-in user.
        LoginController.getInstance(app).login(response.getUser(), response.getSession());
        return response.getUser();
    }

    /** Registers a new user "Ola" with every permit and the seed users' password, as RegisterActivity does; returns the e-mail. */
    protected static String newUser() throws Exception {
        Permits permits = run(new PermitsRequest());
        for (Permit permit : permits.permits) {
            // Every permit is accepted, so no required one can make the registration fail.
            permit.permit = true;
        }
        // nanoTime keeps e-mails unique, since the server keeps users for the whole JVM.
        String email = "ola" + System.nanoTime() + "@example.pl";
        run(new RegisterRequest(permits, email, "haslo123", null, "Ola", null, null, null));
        return email;
    }

    /** Publishes the user's draft through the app's own requests (sketch, a photo if asked, activation); returns its id. */
    protected static int publish(Announcement draft, boolean photo) throws Exception {
        // The sketch save assigns the id; the photo upload and activation both need it.
        int id = run(new AnnouncementSketchSaveRequest(draft)).getAnnouncement().getAnnouncementId();
        if (photo) {
            run(new AnnouncementAddPhotoRequest(draft.getUserId(), id, jpeg(File.createTempFile("photo", ".jpg")).getPath()));
        }
        run(new AnnouncementActivateRequest(draft.getUserId(), id));
        return id;
    }

    /** Writes a small real JPEG into the file. */
    protected static File jpeg(File file) throws IOException {
        // A 40x30 black RGB image with no alpha channel, so ImageIO's JPEG writer accepts it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Everything the activity's window shows, AppMsg messages included. */
    protected static String shown(Activity activity) {
        return shownText(activity.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews under root, one per line. */
    protected static String shownText(View root) {
        // A hidden view hides its whole subtree, so none of its texts count.
        if (root.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (root instanceof TextView) {
            // Buttons and edit texts are TextViews too; the newline keeps neighbouring texts from
            // joining into false matches.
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
        // A 30 s deadline; a condition already true on the first call returns without idling the
        // looper.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which also ends the loop.
                fail("timed out");
            }
            // Sleeping gives RoboSpice's threads time to run; idle then runs the main-thread work
            // they posted, such as listeners.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
