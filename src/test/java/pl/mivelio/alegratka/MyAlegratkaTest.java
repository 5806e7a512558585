/*
 * Tests the "my announcements" tab of MainTabActivity against the API server: editing,
 * deactivating and deleting active announcements, sketch rows, adding points, unliking, and the
 * edit screen's service bindings. Most tests register and log in a fresh user, seed data straight
 * through the app's requests (announcement, run), then open tab 2 with SellTest's helpers and look
 * for rows by title. Titles get a System.nanoTime() suffix because the server keeps records across
 * tests and findAnnouncement looks them up by title. Assertions compare what the screens show with
 * the records that api returns from findAnnouncement and findUser.
 */
package pl.mivelio.alegratka;

import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import apistandin.ApiStandIn;
import pl.mivelio.alegratka.activities.AnnouncementEditActivity;
import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.dialogs.AddPointsFragment;
import pl.mivelio.alegratka.fragments.AlegratkaLikeFragment;
import pl.mivelio.alegratka.fragments.AlegratkaSellFragment;
import pl.mivelio.alegratka.fragments.AlegratkaWriteFragment;
import pl.mivelio.alegratka.fragments.SellFragment;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.User;
import pl.mivelio.alegratka.requests.AddPointsRequest;
import pl.mivelio.alegratka.requests.AnnouncementAddPhotoRequest;
import pl.mivelio.alegratka.requests.AnnouncementSketchSaveRequest;
import pl.mivelio.alegratka.requests.FavouriteSetRequest;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.mivelio.alegratka.SellTest.list;
import static pl.mivelio.alegratka.SellTest.mainTab;
import static pl.mivelio.alegratka.SellTest.openEditor;
import static pl.mivelio.alegratka.SellTest.row;

public class MyAlegratkaTest extends JobTest {

    /** An active announcement opened from my list loses its photo and gets a new title on the stand-in. */
    @Test
    public void editActiveAnnouncement() throws Exception {
        User user = logIn(newUser());
        String title = "Rower miejski " + System.nanoTime();
        int id = announcement(user, title, true);
        MainTabActivity main = mainTab(2);
        ListView actives = list(main, AlegratkaSellFragment.class, R.id.fragment_alegratka_sell__listview, title);
        // Opens the edit screen from the row's container, passing SellFragment.ACTIVE_SKETCH.
        AnnouncementEditActivity editor = openEditor(main, actives, title, R.id.item_fragment_alegratka_sell__container, SellFragment.ACTIVE_SKETCH);

        ViewGroup photos = (ViewGroup) SellTest.fragment(editor, SellFragment.class).getView().findViewById(R.id.fragment_sell_photo_container);
        // The first child is the only photo, since the announcement was published with one.
        photos.getChildAt(0).findViewById(R.id.fragment_sell_photo__delete_button).performClick();
        // Both conditions must hold: the photo list on the server is empty and the editor shows
        // its deleted message.
        waitFor(() -> api.findAnnouncement(title).zdjecia.isEmpty()
                && shown(editor).contains(editor.getString(R.string.fragment_sell__msg__photo_deleted)));

        String newTitle = title + " damski";
        ((TextView) editor.findViewById(R.id.fragment_sell__name_edit_text)).setText(newTitle);
        editor.findViewById(R.id.fragment_sell__save_announcement).performClick();
        waitFor(() -> shownText(actives).contains(newTitle));
        // The same id shows the save updated the existing announcement rather than creating a new
        // one.
        assertEquals(Integer.valueOf(id), api.findAnnouncement(newTitle).id_ogloszenie);
        assertEquals(ApiStandIn.ACTIVE, api.findAnnouncement(newTitle).stan);
    }

    /** Turning the device while editing keeps the announcement's one photo once (the kept form does not add it again). */
    @Test
    public void rotatedEditorKeepsPhotoOnce() throws Exception {
        User user = logIn(newUser());
        String title = "Krzesło biurowe " + System.nanoTime();
        announcement(user, title, true);
        MainTabActivity main = mainTab(2);
        ListView actives = list(main, AlegratkaSellFragment.class, R.id.fragment_alegratka_sell__listview, title);
        row(actives, title).findViewById(R.id.item_fragment_alegratka_sell__container).performClick();
        ActivityController<AnnouncementEditActivity> editor = Robolectric.buildActivity(AnnouncementEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        RuntimeEnvironment.setQualifiers("+land");
        // With the landscape qualifier set, configurationChange rebuilds the activity unless it
        // handles the change itself, and editor.get() then returns the rebuilt screen.
        editor.configurationChange(new Configuration(app.getResources().getConfiguration()));
        // A form restored after the rotation that added the photo again would give 2 here.
        assertEquals(1, ((ViewGroup) editor.get().findViewById(R.id.fragment_sell_photo_container)).getChildCount());
    }

    /** Deactivating moves an announcement to my sketches and deleting it there removes it; delete from the editor too. */
    @Test
    public void deactivateThenDeleteFromSketches() throws Exception {
        User user = logIn(newUser());
        String first = "Lampa biurkowa " + System.nanoTime(), second = "Lampa stojąca " + System.nanoTime();
        announcement(user, first, false);
        // A second active announcement keeps the actives list non-empty, so the check further down
        // can see first leave while second stays.
        announcement(user, second, false);
        MainTabActivity main = mainTab(2);
        ListView actives = list(main, AlegratkaSellFragment.class, R.id.fragment_alegratka_sell__listview, first);

        AnnouncementEditActivity editor = openEditor(main, actives, first, R.id.item_fragment_alegratka_sell__container, SellFragment.ACTIVE_SKETCH);
        shadowOf(editor).clickMenuItem(R.id.action_deactivate);
        ListView sketches = list(main, AlegratkaWriteFragment.class, R.id.fragment_alegratka_write__listview, first);
        // Checked right after the sketches list is found, so the server must already hold the
        // SKETCH state.
        assertEquals(ApiStandIn.SKETCH, api.findAnnouncement(first).stan);
        assertTrue(shown(editor).contains(editor.getString(R.string.fragment_sell__msg__announcement_deactivated)));
        waitFor(() -> shownText(actives).contains(second) && !shownText(actives).contains(first));

        row(sketches, first).findViewById(R.id.item_fragment_alegratka_write__clear_imagebutton).performClick();
        // findAnnouncement returns null once the server has deleted the record.
        waitFor(() -> api.findAnnouncement(first) == null && !shownText(sketches).contains(first));

        AnnouncementEditActivity other = openEditor(main, actives, second, R.id.item_fragment_alegratka_sell__container, SellFragment.ACTIVE_SKETCH);
        shadowOf(other).clickMenuItem(R.id.action_delete);
        waitFor(() -> api.findAnnouncement(second) == null
                && shown(other).contains(other.getString(R.string.fragment_sell__msg__announcement_deleted)));
    }

    /** Leaving the edit screen releases its service binding, as its sell form does. */
    @Test
    public void closedEditorReleasesService() throws Exception {
        // Baseline count, since connections from host() or earlier tests may still be bound.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        ActivityController<AnnouncementEditActivity> editor = Robolectric.buildActivity(AnnouncementEditActivity.class).setup();
        // Two new connections are expected, one for the screen and one for its sell form.
        waitFor(() -> shadowOf(app).getBoundServiceConnections().size() == bound + 2);
        editor.pause().stop().destroy();
        // Back at the baseline only if teardown released both connections.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    /** A sketch row reused for a sketch without photos drops the photo it showed. */
    @Test
    public void sketchWithoutPhotoInReusedRow() throws Exception {
        User user = logIn(newUser());
        String withPhoto = "Krzesło " + System.nanoTime(), plain = "Taboret " + System.nanoTime();
        Announcement draft = new Announcement();
        draft.setUserId(user.getUserId());
        draft.setName(withPhoto);
        int id = run(new AnnouncementSketchSaveRequest(draft)).getAnnouncement().getAnnouncementId();
        run(new AnnouncementAddPhotoRequest(user.getUserId(), id, jpeg(File.createTempFile("photo", ".jpg")).getPath()));
        draft.setName(plain);
        // The same draft is saved again under plain and is expected to give a second sketch, with
        // no photo.
        run(new AnnouncementSketchSaveRequest(draft));
        MainTabActivity main = mainTab(2);
        ListView sketches = list(main, AlegratkaWriteFragment.class, R.id.fragment_alegratka_write__listview, plain);
        View row = row(sketches, withPhoto);
        ImageView image = (ImageView) row.findViewById(R.id.item_fragment_alegratka_write__image);
        // The test waits until the photo has replaced the placeholder, so the reuse below has a
        // photo to drop.
        waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_empty_photo_big);

        // List order is not fixed: if item 0 is plain, position 0 is used, otherwise 1.
        int position = ((Announcement) sketches.getItemAtPosition(0)).getName().equals(plain) ? 0 : 1;
        // Passing the photo row as convertView makes the adapter reuse it for the photo-less
        // sketch.
        sketches.getAdapter().getView(position, row, sketches);
        assertEquals(R.drawable.ic_empty_photo_big, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Points added from my list move from the user to the announcement. */
    @Test
    public void addPointsToAnnouncement() throws Exception {
        User user = logIn(newUser());
        String title = "Namiot turystyczny " + System.nanoTime();
        announcement(user, title, false);
        MainTabActivity main = mainTab(2);
        ListView actives = list(main, AlegratkaSellFragment.class, R.id.fragment_alegratka_sell__listview, title);
        // Half of the user's points, rounded: 5 points give Math.round(2.5f) = 3, 10 give 5; the
        // seek bar is later set to 50.
        int points = api.findUser(user.getEmail()).ilosc_kodow, added = Math.round(points / 2f);

        View dialog = openAddPoints(main, actives, title, points);
        ((SeekBar) dialog.findViewById(R.id.dialog_addpoints__points_seek_bar)).setProgress(50);
        dialog.findViewById(R.id.dialog_addpoints__confirm_button).performClick();
        waitFor(() -> shownText(row(actives, title)).contains(added + " pkt"));
        assertEquals(added, api.findAnnouncement(title).wyroznienie);
        // The points are moved, so the user's count drops by exactly what the announcement gained.
        assertEquals(points - added, (int) api.findUser(user.getEmail()).ilosc_kodow);
    }

    /** Errors: points spent meanwhile → BRAK_ILOSC_KODOW message; with no points left none can be chosen. */
    @Test
    public void addPointsWithoutEnoughPoints() throws Exception {
        User user = logIn(newUser());
        String title = "Kajak dwuosobowy " + System.nanoTime();
        int id = announcement(user, title, false);
        MainTabActivity main = mainTab(2);
        ListView actives = list(main, AlegratkaSellFragment.class, R.id.fragment_alegratka_sell__listview, title);
        int points = api.findUser(user.getEmail()).ilosc_kodow;

        View dialog = openAddPoints(main, actives, title, points);
        // Spends all points directly while the dialog is open, so the count it shows is out of
        // date.
        run(new AddPointsRequest(user.getUserId(), id, points));
        ((SeekBar) dialog.findViewById(R.id.dialog_addpoints__points_seek_bar)).setProgress(50);
        dialog.findViewById(R.id.dialog_addpoints__confirm_button).performClick();
        waitFor(() -> shown(main).contains(main.getString(R.string.dialog_addpoints__feature_failed_no_points)));
        // Only the direct request's points are on the announcement; the dialog's attempt added
        // none.
        assertEquals(points, api.findAnnouncement(title).wyroznienie);
        // Runs main-looper tasks posted with up to 200 ms delay before the dialog is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // The user now has no points, so the dialog is expected to show "0 pkt".
        dialog = openAddPoints(main, actives, title, 0);
        assertFalse(dialog.findViewById(R.id.dialog_addpoints__points_seek_bar).isEnabled());
        assertFalse(dialog.findViewById(R.id.dialog_addpoints__confirm_button).isEnabled());
    }

    /** A liked announcement is listed; unliking reaches the stand-in and the list no longer holds it next time. */
    @Test
    public void unlikeLikedAnnouncement() throws Exception {
        User user = logIn(newUser());
        ApiStandIn.Ad ad = api.findAnnouncement("Kosiarka spalinowa");
        // The like is set straight through the request, not from the screen.
        run(new FavouriteSetRequest(user.getUserId(), ad.klucz, true));
        MainTabActivity main = mainTab(2);
        ((ViewPager) main.findViewById(R.id.fragment_alegratka__viewpager)).setCurrentItem(2);
        ListView liked = list(main, AlegratkaLikeFragment.class, R.id.fragment_alegratka_like__listview, ad.tytul);
        waitFor(() -> heart(liked, ad.tytul) == R.drawable.ic_heart_pink);
        row(liked, ad.tytul).findViewById(R.id.item_fragment_alegratka_like__clear_favbutton).performClick();
        // The row stays in this list with a grey heart; only a newly loaded list leaves it out.
        waitFor(() -> heart(liked, ad.tytul) == R.drawable.ic_heart_grey);
        assertFalse(api.findUser(user.getEmail()).ulubione.contains(ad.id_ogloszenie));

        // A new main tab loads the liked list afresh from the server.
        View likes = SellTest.fragment(mainTab(2), AlegratkaLikeFragment.class).getView();
        waitFor(() -> shownText(likes).contains(main.getString(R.string.fragment_alegratka_like__empty_text)));
        assertFalse(shownText(likes).contains(ad.tytul));
    }

    /** The shown heart of the row (0 while hidden). */
    private static int heart(ListView list, String title) {
        ImageView heart = (ImageView) row(list, title).findViewById(R.id.item_fragment_alegratka_like__clear_favbutton);
        // Android resource ids are never 0, so a hidden heart matches neither heart drawable.
        return heart.getVisibility() == View.VISIBLE ? shadowOf(heart.getDrawable()).getCreatedFromResId() : 0;
    }

    /** A new active announcement of the user on the stand-in, with one photo if asked; returns its id. */
    private static int announcement(User user, String title, boolean photo) throws Exception {
        Announcement draft = new Announcement();
        draft.setUserId(user.getUserId());
        draft.setName(title);
        draft.setDescription("Stan bardzo dobry.");
        draft.setCategoryId(1902);
        draft.setCityId(25);
        draft.setPrice(100.0);
        // publish saves the sketch, adds the photo if asked, then activates it.
        return publish(draft, photo);
    }

    /** Opens the add points dialog of the row and waits until it shows the user's points. */
    private static View openAddPoints(MainTabActivity main, ListView list, String title, int points) throws Exception {
        row(list, title).findViewById(R.id.item_fragment_alegratka_add_points).performClick();
        // Lets the dialog fragment be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = SellTest.fragment(main, AddPointsFragment.class).getView();
        // Waiting on this text also confirms the dialog has loaded the user's current points.
        waitFor(() -> ((TextView) dialog.findViewById(R.id.dialog_addpoints__points_remaining_text_view)).getText().toString()
                .equals(points + " pkt"));
        return dialog;
    }
}
