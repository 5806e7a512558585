/*
 * Robolectric tests of app start: the onboarding Next button must start MainTabActivity, whose tab
 * titles, side category panel and first grid are then checked, and the tabs screen must register
 * itself as a location listener and drop that registration when destroyed.
 */
package pl.mivelio.alegratka;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.activities.OnboardingActivity;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends JobTest {

    /** Next on the onboarding screen opens the tabs, the categories panel (first run) and the first page. */
    @Test
    public void onboardingNextOpensTabsAndForYouPage() throws Exception {
        OnboardingActivity onboarding = Robolectric.setupActivity(OnboardingActivity.class);
        onboarding.findViewById(R.id.act_onboarding__next_button).performClick();
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());

        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
        String tabs = shownText(main.findViewById(R.id.tabLayout));
        assertTrue(tabs, tabs.contains("Ogłoszenia") && tabs.contains("Sprzedaj") && tabs.contains("Moja Alegratka"));
        assertTrue(shownText(main.findViewById(R.id.menu_left_container)).contains("Motoryzacja"));

        final View grid = main.findViewById(R.id.main_announcements__grid_view);
        // The grid fills from the api asynchronously; a price suffix in the shown text marks that
        // announcements have arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(grid).contains(" zł");
            }
        });
    }

    /** The tabs screen's location listener goes with the screen. */
    @Test
    public void closedTabsStopLocationUpdates() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // setup runs create, start and resume; the activity itself must be among the registered
        // location listeners.
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().contains(main.get()));
        // Pausing, stopping and destroying must unregister it; the shadow's list holds only
        // current listeners.
        main.pause().stop().destroy();
        assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().contains(main.get()));
    }
}
