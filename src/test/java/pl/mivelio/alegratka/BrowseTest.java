/*
 * Robolectric tests of browsing on the main screen: the paged grid, the place chooser, phrase and
 * category searches with the favourite heart, and the no-connection, no-place and no-results
 * states. Results from the place chooser reach the main activity when its result intent is fed
 * back through the shadow's receiveResult. cells counts grid cells and tap clicks a view found by
 * its exact text. Every wait polls a UI condition after an asynchronous load.
 */
package pl.mivelio.alegratka;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.library.views.StaggeredGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import pl.mivelio.alegratka.activities.LocationChooseActivity;
import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.controllers.FavouriteAnnouncementController;
import pl.mivelio.alegratka.data.FavouriteSearch;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Region;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends JobTest {

    /** The "for you" page fills the grid; scrolling to its end loads the next page; no adapter clears it. */
    @Test
    public void forYouLoadsNextPageAtListEnd() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        final StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.main_announcements__grid_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The first page fills exactly 10 cells, and scrolling to the end is expected to
                // add cells beyond that.
                return cells(grid) == 10;
            }
        });
        grid.fullScroll(View.FOCUS_DOWN);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cells(grid) > 10;
            }
        });
        grid.setAdapter(null);
        assertEquals(0, cells(grid));
    }

    /** A place (region, then city) searches there; then a phrase, a category and its favourite heart. */
    @Test
    public void placePhraseAndCategorySearch() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        final StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.main_announcements__grid_view);
        main.findViewById(R.id.fragment_left_menu__place).performClick();
        // The place row starts the chooser for a result. Its intent is kept so that receiveResult
        // can match the same request later.
        Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;

        final LocationChooseActivity location = Robolectric.buildActivity(LocationChooseActivity.class, choose).setup().get();
        ListView regions = (ListView) location.findViewById(R.id.act_location_choose_regions_expandable);
        // The regions list mixes Region items with others. Only the row whose Region is named
        // małopolskie has its indicator clicked, on a view freshly built by the adapter.
        for (int i = 0; i < regions.getAdapter().getCount(); i++) {
            Object item = regions.getAdapter().getItem(i);
            if (item instanceof Region && ((Region) item).getName().equals("małopolskie")) {
                regions.getAdapter().getView(i, null, regions).findViewById(R.id.category_indicator).performClick();
            }
        }
        // Idling runs the posted work, so the region's city list starts loading before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(location.findViewById(R.id.fragment_location_results__list)).contains("Kraków\n");
            }
        });
        // tap returns what performClick returns, so the assertion also fails if the Kraków row has
        // no click listener.
        assertTrue(tap(location.findViewById(R.id.fragment_location_results__list), "Kraków"));
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        Intent result = shadowOf(location).getResultIntent();
        assertEquals("Kraków", ((City) result.getSerializableExtra("city")).getName());

        // Feeding the chooser's result back with RESULT_OK makes the main screen search in the
        // chosen city. The grid must then show both Kraków titles and not the Volkswagen one, and
        // the place row must show the city name.
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, result);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(grid).contains("Stół dębowy") && shownText(grid).contains("Mieszkanie 2-pokojowe");
            }
        });
        assertFalse(shownText(grid).contains("Volkswagen"));
        assertEquals("Kraków", ((TextView) main.findViewById(R.id.fragment_left_menu__place)).getText().toString());

        ((EditText) main.findViewById(R.id.main_announcements__search_edit_text)).setText("dębowy");
        // The phrase narrows the same place search: the table stays and the flat disappears.
        main.findViewById(R.id.main_announcements__search_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(grid).contains("Stół dębowy") && !shownText(grid).contains("Mieszkanie");
            }
        });

        // Choosing a category replaces the phrase results: the flat returns, the table goes, and
        // the title names the category in Polish quotation marks.
        assertTrue(tap(main.findViewById(R.id.fragment_left_menu__categories), "Nieruchomości"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(grid).contains("Mieszkanie 2-pokojowe") && !shownText(grid).contains("Stół");
            }
        });
        assertEquals("Ogłoszenia z kategorii „Nieruchomości”",
                ((TextView) main.findViewById(R.id.main_announcements__title)).getText().toString());

        ImageButton heart = (ImageButton) main.findViewById(R.id.main_announcements__fav_button);
        // The heart toggles the favourite: a filled drawable, controller text "8433", and a
        // FavouriteSearch with that id and a null second argument in the shared favourites. The
        // second click restores the empty drawable and removes the entry.
        heart.performClick();
        assertEquals(R.drawable.ic_heart_filled, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals("8433", FavouriteAnnouncementController.getInstance().toString());
        assertTrue(SharedUserData.getInstance(app).getFavouritesList().isFav(new FavouriteSearch(8433, null)));
        heart.performClick();
        assertEquals(R.drawable.ic_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertFalse(SharedUserData.getInstance(app).getFavouritesList().isFav(new FavouriteSearch(8433, null)));
    }

    /** Branches: a failed first page says no connection, a search without a place warns, one without results says so. */
    @Test
    public void noConnectionNoPlaceAndNoResults() throws Exception {
        // The API address is read from a system property, and the original value is put back in
        // finally even if the wait fails, so the rest of this test and later tests use the usual
        // address.
        String apiUrl = System.getProperty("alegratka.api");
        // Port 1 on the local host is expected to refuse connections, so the first page fails and
        // the no-connection text shows.
        System.setProperty("alegratka.api", "http://127.0.0.1:1/api/rest/");
        final MainTabActivity main;
        try {
            main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return main.findViewById(R.id.main_announcements__no_connection_text_view).getVisibility() == View.VISIBLE;
                }
            });
        } finally {
            System.setProperty("alegratka.api", apiUrl);
        }
        // With no place chosen, a search shows the no-location message somewhere in the window.
        main.findViewById(R.id.main_announcements__search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownText(main.getWindow().getDecorView()).contains(main.getString(R.string.activity_main_no_location)));

        main.findViewById(R.id.fragment_left_menu__place).performClick();
        Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
        LocationChooseActivity location = Robolectric.buildActivity(LocationChooseActivity.class, choose).setup().get();
        // The whole-country option closes the chooser with a result that is passed back as before.
        // With the usual address restored, cells load and the no-connection text is gone.
        location.findViewById(R.id.act_location_choose_poland).performClick();
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(location).getResultIntent());
        final StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.main_announcements__grid_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cells(grid) > 0;
            }
        });
        assertEquals(View.GONE, main.findViewById(R.id.main_announcements__no_connection_text_view).getVisibility());

        ((EditText) main.findViewById(R.id.main_announcements__search_edit_text)).setText("qqxyzzy");
        main.findViewById(R.id.main_announcements__search_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.main_announcements__none_text_view).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, cells(grid));
    }

    private static int cells(StaggeredGridView grid) {
        // The grid's first child holds the cells, so its child count is the number of cells shown.
        // The cast assumes that first child exists.
        return ((ViewGroup) grid.getChildAt(0)).getChildCount();
    }

    /** Clicks the TextView under root that shows exactly this text. */
    private static boolean tap(View root, String text) {
        // The search is depth-first: the root is checked before its children, and the first match
        // ends it. The text must be equal, not merely contained, so "Kraków" does not match a
        // longer label.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root.performClick();
        }
        // The instanceof test in the loop condition means leaf views check no children and return
        // false.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (tap(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
