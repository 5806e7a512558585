package pl.mivelio.alegratka;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.octo.android.robospice.GsonSpringAndroidSpiceService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import apistandin.ApiStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the API stand-in (one per JVM) and the host's part of a run (RoboSpice's service bound).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected static ApiStandIn api;

    static {
        try {
            api = ApiStandIn.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("alegratka.api", api.apiUrl());
        System.setProperty("sst.config", api.sstConfigUrl());
        System.setProperty("sst.sui", api.sstSuiUrl());
    }

    protected Application app;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // activities' resources load framework drawable classes outside Robolectric's class loader: load the spinner once here
        app.getDrawable(app.getResources().getIdentifier("progress_medium_material", "drawable", "android"));
        GsonSpringAndroidSpiceService service = Robolectric.setupService(GsonSpringAndroidSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GsonSpringAndroidSpiceService.class),
                service.onBind(new Intent(app, GsonSpringAndroidSpiceService.class)));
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
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
