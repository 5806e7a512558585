/*
 * Robolectric tests of the announcement screen and of the friendly time text. The first test
 * publishes a fresh announcement through the inherited helpers, logs out, finds its cell in the
 * main grid, and follows each screen it starts by popping intents from Robolectric shadows.
 * Because intents are popped in order, each check of a started activity must come right after the
 * click that starts it. The second test compares converted timestamps with the plural form chosen
 * by the last digit.
 */
package pl.mivelio.alegratka;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selretro.library.views.StaggeredGridView;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import pl.mivelio.alegratka.activities.AnnouncementActivity;
import pl.mivelio.alegratka.activities.AnnouncementHintActivity;
import pl.mivelio.alegratka.activities.ConversationActivity;
import pl.mivelio.alegratka.activities.LoginActivity;
import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.activities.ViewPagerActivity;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.data.AnnouncementForConversation;
import pl.mivelio.alegratka.data.PhotoList;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.utils.StringDateTimeToFriendlyString;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnnouncementTest extends JobTest {

    /** A cell opens the announcement page (hint once); like and ask need a user; like, call, ask and photo work. */
    @Test
    public void cellOpensAnnouncementWithLikeCallAskAndPhotos() throws Exception {
        // The nanoTime suffix makes the title unique, so the grid lookup and the conversation
        // subject check match this run's announcement and not one left by an earlier run.
        final String title = "Rower miejski " + System.nanoTime();
        final int id = publish(title);
        // Logging out after publishing makes the later heart and Ask clicks lead to the login
        // screen first.
        LoginController.getInstance(app).logout();

        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        final StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.main_announcements__grid_view);
        // The main grid loads asynchronously, so the test waits until the published title appears
        // in its text before looking for the cell.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(grid).contains(title);
            }
        });
        // Cells sit in the grid's first child. Each cell whose text contains the title is clicked,
        // and with a unique title that is one cell.
        ViewGroup cells = (ViewGroup) grid.getChildAt(0);
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (shownText(cells.getChildAt(i)).contains(title)) {
                cells.getChildAt(i).performClick();
            }
        }
        // getNextStartedActivity pops the intent the click started. The same intent is reused to
        // build the announcement screen and, further down, a second copy of it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AnnouncementActivity.class.getName(), open.getComponent().getClassName());

        AnnouncementActivity announcement = Robolectric.buildActivity(AnnouncementActivity.class, open).setup().get();
        // The first opening starts the hint screen, and tapping its container finishes it.
        Intent hint = started(announcement);
        assertEquals(AnnouncementHintActivity.class.getName(), hint.getComponent().getClassName());
        Activity hintScreen = Robolectric.buildActivity(AnnouncementHintActivity.class, hint).setup().get();
        hintScreen.findViewById(R.id.act_hint__container).performClick();
        assertTrue(hintScreen.isFinishing());
        // A second announcement screen built from the same intent starts nothing, so the hint
        // appears only on the first opening.
        assertNull(shadowOf(Robolectric.buildActivity(AnnouncementActivity.class, open).setup().get()).getNextStartedActivity());

        // The page fragment is found by the tag FragmentPagerAdapter gives it: "android:switcher:"
        // plus the pager id and the position. The position comes from the intent's
        // announcementPosition extra, or -1 if it is absent.
        View page = announcement.getSupportFragmentManager().findFragmentByTag("android:switcher:"
                + R.id.activity_announcement_container_viewpager + ":" + open.getIntExtra("announcementPosition", -1)).getView();
        String shown = shownText(page);
        // Each expected value ends in a newline so that it matches a whole shown line, e.g. "250
        // zł" for the price 250.0 set in publish. The shown text doubles as the failure message.
        assertTrue(shown, shown.contains(title + "\n") && shown.contains("250 zł\n") && shown.contains("Lublin\n")
                && shown.contains("Dwa lata, nowe opony.\n"));

        final ImageView heart = (ImageView) page.findViewById(R.id.activity_announcement_fav);
        // Without a user, the heart and Ask both start the login screen, which started() pops in
        // turn.
        heart.performClick();
        assertEquals(LoginActivity.class.getName(), started(announcement).getComponent().getClassName());
        page.findViewById(R.id.activity_announcement_button_ask).performClick();
        assertEquals(LoginActivity.class.getName(), started(announcement).getComponent().getClassName());

        logIn("anna@example.pl");
        heart.performClick();
        // The condition checks both the logged-in user's favourites in the api records and that
        // the heart is visible again, so the drawable check below runs only after the toggle has
        // finished.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return api.findUser("anna@example.pl").ulubione.contains(id) && heart.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(R.drawable.ic_heart_pink, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // A second click removes the id again, and the heart returns to the grey drawable.
        heart.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !api.findUser("anna@example.pl").ulubione.contains(id) && heart.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(R.drawable.ic_heart_grey, shadowOf(heart.getDrawable()).getCreatedFromResId());

        page.findViewById(R.id.activity_announcement_button_call).performClick();
        Intent call = started(announcement);
        // The phone number set in publish, 600700800, becomes the dial URI "tel:600700800".
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:600700800", call.getDataString());

        page.findViewById(R.id.activity_announcement_button_ask).performClick();
        Intent ask = started(announcement);
        assertEquals(ConversationActivity.class.getName(), ask.getComponent().getClassName());
        // The conversation subject travels as a serializable extra and must carry the new id,
        // owner id 1 and the title.
        AnnouncementForConversation subject = (AnnouncementForConversation) ask.getSerializableExtra("announcementConversation");
        assertEquals(Integer.valueOf(id), subject.getAnnouncementId());
        assertEquals(Integer.valueOf(1), subject.getOwnerId());
        assertEquals(title, subject.getTitle());

        ((ViewPager) page.findViewById(R.id.activity_announcement_viewpager)).getChildAt(0).performClick();
        // Clicking the first child of the photo pager starts the gallery with the single photo the
        // announcement was published with.
        Intent photos = started(announcement);
        assertEquals(ViewPagerActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(1, ((PhotoList) photos.getSerializableExtra("photos")).getPhotos().size());
        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class, photos).setup().get();
        assertTrue(shownText(gallery.findViewById(R.id.activity_view_pager_text_view)).contains(title));
    }

    /** The time shown in Polish: 22-24, 32-34, 42-44 and 52-54 minutes ago take "minuty", the others "minut". */
    @Test
    public void minutesAgoTakeThePolishPluralForm() {
        // Timestamps are printed in this pattern, counted back from the current time, and passed
        // to Convert.
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        for (int minutes : new int[] { 23, 34, 44, 54, 21, 25, 35, 45, 55 }) {
            // The form follows the last digit: 23 % 10 = 3 and 54 % 10 = 4 give minutes_4, while
            // 21 % 10 = 1 and 25 % 10 = 5 give minutes_5.
            int form = minutes % 10 >= 2 && minutes % 10 <= 4 ? R.string.string_to_datedime_friendly_string_minutes_4
                    : R.string.string_to_datedime_friendly_string_minutes_5;
            assertEquals(minutes + " " + app.getString(form),
                    StringDateTimeToFriendlyString.Convert(format.print(new DateTime().minusMinutes(minutes)), app));
        }
    }

    /**
     * Runs posted main-looper work first, so click handlers that post their startActivity have
     * run, then pops the next started intent. Robolectric returns null when nothing was started,
     * and each call consumes one intent.
     */
    private static Intent started(AnnouncementActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Jan's new active announcement in Lublin with one photo, through the app's own requests; returns its id. */
    private int publish(String title) throws Exception {
        // The user id comes from logIn, so the announcement belongs to the account just logged in.
        // The two-argument publish overload returns the id that is later checked in the favourites
        // and in the conversation subject.
        Announcement announcement = new Announcement();
        announcement.setUserId(logIn("jan@example.pl").getUserId());
        announcement.setName(title);
        announcement.setDescription("Dwa lata, nowe opony.");
        announcement.setCategoryId(1902);
        announcement.setPrice(250.0);
        announcement.setPhone("600700800");
        announcement.setCityId(9);
        return publish(announcement, true);
    }
}
