/*
 * Robolectric tests that drive the Sell tab as a user would: typing into the form, choosing
 * category and place through activities started for result, adding photos, then saving a sketch or
 * publishing and checking what the api object recorded. Activities the app starts are taken from
 * the shadow of MainTabActivity and either built with Robolectric or answered with receiveResult,
 * so each test follows the app's request and result path. Titles end with System.nanoTime, so
 * findAnnouncement, list and row match only what this run created. The static helpers without the
 * private modifier are package-private.
 */
package pl.mivelio.alegratka;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import apistandin.ApiStandIn;
import pl.mivelio.alegratka.activities.AnnouncementEditActivity;
import pl.mivelio.alegratka.activities.CategoryChooserActivity;
import pl.mivelio.alegratka.activities.DisplayImageActivity;
import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.fragments.AlegratkaSellFragment;
import pl.mivelio.alegratka.fragments.AlegratkaWriteFragment;
import pl.mivelio.alegratka.fragments.SearchFragment;
import pl.mivelio.alegratka.fragments.SellFragment;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Category;
import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.requests.AnnouncementsSearchRequest;
import pl.mivelio.alegratka.utils.PhotoTaker;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SellTest extends JobTest {

    /** A sketch with two photos (gallery, camera) is saved, opened from my sketches and published. */
    @Test
    public void sketchWithTwoPhotosSavedThenPublished() throws Exception {
        logIn(newUser());
        MainTabActivity main = mainTab(1);
        View sell = fragment(main, SellFragment.class).getView();
        // The nanoTime suffix makes the title unique per run; the api, list and search checks all
        // match on it.
        String title = "Smartfon Nokia " + System.nanoTime();
        TextView name = type(sell, R.id.fragment_sell__name_edit_text, "Smartfon Nokia");
        // Focus moves from the name to the description after a short name is typed; that must fill
        // the category with a suggestion, which waitFor holds for.
        name.requestFocus();
        sell.findViewById(R.id.fragment_sell__description_edit_text).requestFocus();
        waitFor(() -> text(sell, R.id.fragment_sell_category_edit_text).equals("Smartfony"));
        // The unique title replaces the name only after the suggestion has filled the category, so
        // the suggestion was made from the plain name.
        name.setText(title);
        type(sell, R.id.fragment_sell__description_edit_text, "Sprawna, z ładowarką.");
        choosePlace(main);
        // One photo from each source, so the sketch must end up with two photos in the api.
        addPhoto(main, R.id.add_photo_popup__chose);
        addPhoto(main, R.id.add_photo_popup__take);
        sell.findViewById(R.id.fragment_sell__save_sketch).performClick();
        // Both must hold together: the api has the sketch with two photos, and the saved message
        // is shown; upload and message both come after the click.
        waitFor(() -> api.findAnnouncement(title) != null && api.findAnnouncement(title).zdjecia.size() == 2
                && shown(main).contains(main.getString(R.string.fragment_sell__msg__announcement_saved)));
        assertEquals(ApiStandIn.SKETCH, api.findAnnouncement(title).stan);
        // A successful save must clear the form.
        assertEquals("", name.getText().toString());

        // The sketch is reached through the sketches list of the Moja Alegratka page, which must
        // show the title first.
        ListView sketches = list(main, AlegratkaWriteFragment.class, R.id.fragment_alegratka_write__listview, title);
        // SellFragment.SKETCH is the state the editor intent must carry for a sketch.
        AnnouncementEditActivity editor = openEditor(main, sketches, title, R.id.item_fragment_alegratka_write__container, SellFragment.SKETCH);
        editor.findViewById(R.id.fragment_sell__sell_announcement).performClick();
        // Publishing is confirmed by the title appearing in the selling list; the api checks below
        // run only after that wait.
        list(main, AlegratkaSellFragment.class, R.id.fragment_alegratka_sell__listview, title);
        assertEquals(ApiStandIn.ACTIVE, api.findAnnouncement(title).stan);
        assertEquals(2, api.findAnnouncement(title).zdjecia.size());

        // Another user runs the search, so the announcement must be visible to others, not only to
        // its owner.
        logIn("anna@example.pl");
        List<String> found = new ArrayList<>();
        // Only the title is given as a phrase; the other constructor arguments stay at 0 and null.
        for (Announcement a : run(new AnnouncementsSearchRequest(1, 0, title, 0, 0, 0, 0, 0, null)).getAnnouncementsList()) {
            found.add(a.getName());
        }
        assertTrue(found.contains(title));
    }

    /** Category from the chooser (a redirected main category shows the redirect dialog); sell uploads the photo and publishes. */
    @Test
    public void sellWithChosenCategoryPublishes() throws Exception {
        logIn(newUser());
        MainTabActivity main = mainTab(1);
        View sell = fragment(main, SellFragment.class).getView();
        String title = "Stolik kawowy " + System.nanoTime();
        type(sell, R.id.fragment_sell__name_edit_text, title);
        type(sell, R.id.fragment_sell__description_edit_text, "Drewniany, 60 cm.");
        type(sell, R.id.fragment_sell__price_edit_text, "120");

        // Clicking the category field starts CategoryChooserActivity for result; the chooser is
        // built from that request, so its result can be sent back with receiveResult.
        sell.findViewById(R.id.fragment_sell_category_edit_text).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        CategoryChooserActivity chooser = Robolectric.buildActivity(CategoryChooserActivity.class, request).setup().get();
        ListView categories = (ListView) chooser.findViewById(R.id.activity_category_choose__category_expandable_list);
        clickCategory(categories, "Motoryzacja");
        // The first category opens a redirect dialog instead of finishing the chooser; idling runs
        // the fragment transaction, so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(chooser.getSupportFragmentManager().findFragmentByTag("CategoryRedirectDialog"));
        assertFalse(chooser.isFinishing());
        // Three clicks go down to a leaf category; only the leaf finishes the chooser.
        clickCategory(categories, "Dom i ogród");
        clickCategory(categories, "Meble");
        clickCategory(categories, "Stoły i krzesła");
        assertTrue(chooser.isFinishing());
        // The chooser's own result code and intent are delivered to the main activity's request,
        // as the system would do after finish.
        shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("Stoły i krzesła", text(sell, R.id.fragment_sell_category_edit_text));

        choosePlace(main);
        addPhoto(main, R.id.add_photo_popup__chose);
        ((ViewGroup) sell.findViewById(R.id.fragment_sell_photo_container)).getChildAt(0).performClick();
        DisplayImageActivity photo = Robolectric.buildActivity(DisplayImageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        photo.findViewById(R.id.activity_image_fullscreen__image).performClick();
        assertTrue(photo.isFinishing());
        sell.findViewById(R.id.fragment_sell__sell_announcement).performClick();
        waitFor(() -> api.findAnnouncement(title) != null && api.findAnnouncement(title).stan == ApiStandIn.ACTIVE);
        ApiStandIn.Ad ad = api.findAnnouncement(title);
        assertEquals(1, ad.zdjecia.size());
        // The stored category id must be the one the chosen leaf maps to, the city name is the one
        // choosePlace returned, and a price of 120 must be stored formatted as 120 zł.
        assertEquals(Integer.valueOf(1902), ad.id_kategoria);
        assertEquals("Warszawa", ad.miejscowosc);
        assertEquals("120 zł", ad.cena_sformatowana);
    }

    /** Errors: publishing an incomplete form is refused by the app's own checks; nothing reaches the stand-in. */
    @Test
    public void publishIncompleteFormIsRefused() throws Exception {
        logIn(newUser());
        View sell = fragment(mainTab(1), SellFragment.class).getView();
        String title = "Rower górski " + System.nanoTime();
        // A four-letter name is too short and no description was typed, so the first click must
        // report both errors at once.
        TextView name = type(sell, R.id.fragment_sell__name_edit_text, "Rowe");
        sell.findViewById(R.id.fragment_sell__sell_announcement).performClick();
        assertEquals(app.getString(R.string.fragment_sell__msg__title_too_short), error(sell, R.id.fragment_sell__name_edit_text));
        assertEquals(app.getString(R.string.fragment_sell__msg__description_too_short),
                error(sell, R.id.fragment_sell__description_edit_text));

        // With a valid title and description the name error clears, and the checks go on to
        // category and place, both still empty.
        name.setText(title);
        type(sell, R.id.fragment_sell__description_edit_text, "Koła 26 cali.");
        sell.findViewById(R.id.fragment_sell__sell_announcement).performClick();
        assertNull(name.getError());
        assertEquals(app.getString(R.string.fragment_sell__msg__no_category), error(sell, R.id.fragment_sell_category_edit_text));
        assertEquals(app.getString(R.string.fragment_sell__msg__no_place), error(sell, R.id.fragment_sell_place_edit_text));
        // Queued work runs before the api check, so any request the click posted would reach the
        // api first.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(api.findAnnouncement(title));
    }

    /** Offline: without network the sketch is kept locally, listed in my sketches and deleted there locally. */
    @Test
    public void offlineSketchKeptLocally() throws Exception {
        logIn(newUser());
        MainTabActivity main = mainTab(1);
        View sell = fragment(main, SellFragment.class).getView();
        String title = "Gitara klasyczna " + System.nanoTime();
        // No active network makes the app see itself offline; the save must then fall back to
        // local storage and show the matching message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(sell, R.id.fragment_sell__name_edit_text, title);
        sell.findViewById(R.id.fragment_sell__save_sketch).performClick();
        waitFor(() -> shown(main).contains(main.getString(R.string.fragment_sell__msg__cant_save_saved_in_sketches)));
        ListView sketches = list(main, AlegratkaWriteFragment.class, R.id.fragment_alegratka_write__listview, title);
        // Nothing reached the api, so the listed sketch comes from local storage.
        assertNull(api.findAnnouncement(title));

        // The clear button deletes the local sketch; the wait holds until its text is gone from
        // the list.
        row(sketches, title).findViewById(R.id.item_fragment_alegratka_write__clear_imagebutton).performClick();
        waitFor(() -> !shownText(sketches).contains(title));
    }

    /**
     * Answers the place picker without running it: the click on the place field starts an activity
     * for result, and the test returns RESULT_OK with a city code and a City parsed from JSON. The
     * JSON uses the server's field names, and its city name is what a published announcement must
     * report as miejscowosc.
     */
    private void choosePlace(MainTabActivity main) {
        fragment(main, SellFragment.class).getView().findViewById(R.id.fragment_sell_place_edit_text).performClick();
        Intent place = shadowOf(main).getNextStartedActivityForResult().intent;
        City city = new Gson().fromJson("{\"id\":25,\"nazwa\":\"Warszawa\",\"id_region\":7}", City.class);
        shadowOf(main).receiveResult(place, Activity.RESULT_OK, new Intent().putExtra("code", SearchFragment.LOCATION_STATE_CITY).putExtra("city", city));
    }

    /** Adds a photo as the gallery (a JPEG file Uri) or the camera (a JPEG written to the path it was given) would. */
    private void addPhoto(MainTabActivity main, int source) throws Exception {
        // Registers MediaScanner under the MediaStore authority, so calls to that authority made
        // while the photo is handled reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        SellFragment sell = fragment(main, SellFragment.class);
        sell.getView().findViewById(R.id.fragment_sell_add_photo_image_button).performClick();
        // The menu item is chosen by calling onContextItemSelected with its id directly; no
        // context menu is opened.
        sell.onContextItemSelected(new RoboMenuItem(source));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        Intent data = null;
        // For the camera the JPEG is written to the path PhotoTaker reports and data stays null;
        // for the gallery the result carries a file Uri to a temporary JPEG.
        if (source == R.id.add_photo_popup__take) {
            jpeg(new File(PhotoTaker.getTakenPhotoPath()));
        } else {
            data = new Intent().setData(Uri.fromFile(jpeg(File.createTempFile("gallery", ".jpg"))));
        }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, data);
    }

    /** The device's media scanner as far as a camera intent with a file output needs it (target SDK 23). */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any method name the same way: a bundle whose EXTRA_STREAM is a file Uri for the
         * path given as arg.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true reports the provider as loaded.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations return null or 0 and store nothing.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Clicks the first adapter row whose Category name matches exactly, passing no row view and
     * using the position as id. Throws an AssertionError naming the category when no row matches.
     */
    private static void clickCategory(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Category) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    private static TextView type(View root, int id, String text) {
        TextView view = (TextView) root.findViewById(id);
        view.setText(text);
        return view;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns a missing error into the text null, so a comparison with an expected
     * message fails with a message instead of throwing.
     */
    private static String error(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getError());
    }

    /** MainTabActivity with the tab selected as the user does. */
    static MainTabActivity mainTab(int tab) {
        // Built with no intent; after the tab is selected, idling lets the switch and its fragment
        // settle before the activity is returned.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Returns the first fragment of the type among the activity's fragments or their children, or
     * null if there is none.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        // getFragments may return null, which is treated as an empty list.
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            // A matching fragment is returned; a null entry is skipped; any other fragment is
            // searched through its child fragment manager, depth first.
            T found = type.isInstance(f) ? type.cast(f) : f == null ? null : find(f.getChildFragmentManager().getFragments(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list of the "Moja Alegratka" page once it shows the text. */
    static ListView list(MainTabActivity main, Class<? extends Fragment> page, int listId, String text) throws Exception {
        // Throws NullPointerException if the page fragment is not found.
        ListView list = (ListView) fragment(main, page).getView().findViewById(listId);
        waitFor(() -> shownText(list).contains(text));
        return list;
    }

    /** The shown row of the list that holds the text. */
    static View row(ListView list, String text) {
        // Only child views currently laid out are checked, so a row outside the shown part of the
        // list is not found and an AssertionError with the text is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    /** Taps the row's container and opens the AnnouncementEditActivity it starts (in the state expected). */
    static AnnouncementEditActivity openEditor(MainTabActivity main, ListView list, String title, int container, int state) {
        // Earlier started activities are dropped first, so the intent read after the click is the
        // one this click started.
        shadowOf(main).clearNextStartedActivities();
        row(list, title).findViewById(container).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AnnouncementEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(state, edit.getIntExtra("state", 0));
        return Robolectric.buildActivity(AnnouncementEditActivity.class, edit).setup().get();
    }

}
