/*
 * Robolectric tests of page impression posting and of the about screen. The first test waits until
 * the SUI data fetched at start is stored in SharedPreferences, then starts MainTabActivity and
 * looks for the impression the api received whose content is built from a saved category name. The
 * second opens AboutActivity through the menu and checks the version text and the intent each tap
 * starts, read back from the shadow activity.
 */
package pl.mivelio.alegratka;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.Callable;

import pl.mivelio.alegratka.activities.AboutActivity;
import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackingAboutTest extends JobTest {

    /** The application's tracker fetches SUI and config; an activity's start posts its page impression. */
    @Test
    public void activityStartPostsPageImpression() throws Exception {
        // A unique category name keeps this impression apart from those posted by other tests.
        final String category = "tracking" + System.nanoTime();
        SharedUserData.getInstance(app).saveCategoty1Name(category);
        // The activity starts only after suiJson is stored, so the impression is posted with that
        // data in place.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !app.getSharedPreferences("SUI.prefs", 0).getString("suiJson", "").isEmpty();
            }
        });
        Robolectric.buildActivity(MainTabActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The content field c must be alegratka_ followed by the saved category name.
                return impression("alegratka_" + category) != null;
            }
        });
        Map<String, String> posted = impression("alegratka_" + category);
        assertEquals("YOUR_GFK_MEDIA_ID", posted.get("m"));
        assertEquals("pl1", posted.get("p"));
        // cu must hold JSON with an id key; the value is the failure message.
        assertTrue(posted.get("cu"), posted.get("cu").contains("\"id\""));
    }

    /** Menu → about: version; mail, market and link taps through the ButterKnife injector's pinned ids. */
    @Test
    public void aboutShowsVersionAndOpensMailMarketAndLinks() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // clickMenuItem sends the item to the activity's options handling without opening a menu.
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), open.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();
        assertEquals("Wersja 1.2.8", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());

        about.findViewById(R.id.about_mail_write_layout).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("app@classifieds.example", mail.getData().getSchemeSpecificPart());

        // Idling between taps lets queued work from the previous click finish before the next one.
        shadowOf(Looper.getMainLooper()).idle();
        about.findViewById(R.id.about_google_play_rate_layout).performClick();
        Intent market = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=pl.renmenix.alegratka", market.getDataString());

        shadowOf(Looper.getMainLooper()).idle();
        about.findViewById(R.id.about_regulation_text_link).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://about.classifieds.example/", link.getDataString());
    }

    /**
     * Returns the first posted map whose c equals content, or null; it serves as the wait
     * condition and as the source of the values read after it.
     */
    private static Map<String, String> impression(String content) {
        for (Map<String, String> posted : api.impressions()) {
            if (content.equals(posted.get("c"))) {
                return posted;
            }
        }
        return null;
    }
}
