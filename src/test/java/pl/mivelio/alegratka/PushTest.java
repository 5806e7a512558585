/*
 * Robolectric tests that follow push messages from the intent services to posted notifications,
 * and from a notification tap to the screen it opens. Push intents go through receive and handle,
 * which build the named IntentService and run its work on the test thread, so notifications and
 * api records exist as soon as those calls return. Results are read back through shadows of
 * NotificationManager, PendingIntent and the activities, or from the push devices the api object
 * recorded. Taps are simulated by reading the Intent a notification's PendingIntent holds and
 * building the target activity from it.
 */
package pl.mivelio.alegratka;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.selretro.library.views.StaggeredGridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.concurrent.Callable;

import apistandin.ApiStandIn;
import pl.mivelio.alegratka.activities.AnnouncementPromoActivity;
import pl.mivelio.alegratka.activities.ConversationActivity;
import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.data.AnnouncementForConversation;
import pl.mivelio.alegratka.data.SearchPlace;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.fragments.SearchFragment;
import pl.mivelio.alegratka.model.PushPromoAnnouncement;
import pl.mivelio.alegratka.model.PushPurchaseProposal;
import pl.mivelio.alegratka.model.PushSaleProposal;
import pl.mivelio.alegratka.model.User;
import pl.renmenix.alegratka.NotificationsManager;
import pl.renmenix.alegratka.R;
import pl.renmenix.alegratka.ServerUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends JobTest {

    /**
     * Runs before each test: zeroing the static user id makes each test start as a freshly
     * launched process would, so an id left by an earlier test's login cannot carry over.
     */
    @Before
    public void newProcess() {
        ServerUtilities.userId = 0;
    }

    /** GCM registration reaches the API with the user; unregistering sends the same user. */
    @Test
    public void gcmRegistersDeviceWithUserAndUnregistersIt() throws Exception {
        // ANDROID is the platform value the api must record for the default push path.
        registerThenUnregister("ANDROID");
    }

    /** On a Nokia X device the Nokia registrar and its service do the same, unregistering on its own flag. */
    @Test
    public void nokiaRegistersDeviceWithUserAndUnregistersIt() throws Exception {
        // ShadowBuild changes the reported manufacturer, and the added package makes the package
        // manager report the vendor push service as installed; both are set before registration so
        // that the vendor registrar is chosen.
        ShadowBuild.setManufacturer("Nokia");
        shadowOf(app.getPackageManager()).addPackage("com.nokia.pushnotifications.service");
        registerThenUnregister("NOKIA");
    }

    /**
     * Logs a user in, asks LoginController to register, and expects a started service whose intent
     * carries the token NotificationsManager stores. Handling that intent must record a device for
     * that user and platform under the token. A second intent to the same action and component,
     * carrying only the unregistered extra, must remove it. The platform argument is compared with
     * the api's record, so it decides which registrar path is checked.
     */
    private void registerThenUnregister(String platform) throws Exception {
        User anna = logIn("anna@example.pl");
        LoginController.getInstance(app).registerForPushNotifications(app);
        // getNextStartedService takes the first service started through the app context; if
        // registration started none this is null and the lines below throw.
        Intent registration = shadowOf(app).getNextStartedService();
        String token = NotificationsManager.getInstance(app).getRegistrationId();
        assertEquals(token, registration.getStringExtra("registration_id"));
        // Running the registration service is what sends the token to the api; the device lookup
        // below depends on it.
        handle(registration);
        ApiStandIn.Device device = api.pushDevices().get(token);
        assertEquals(anna.getUserId(), device.userId);
        assertEquals(platform, device.platform);

        // A fresh intent reusing only the action and component, so the service sees just the
        // unregistered extra and none of the registration extras.
        handle(new Intent(registration.getAction()).setComponent(registration.getComponent()).putExtra("unregistered", token));
        assertFalse(api.pushDevices().containsKey(token));
    }

    /** A new message push shows a notification that opens the conversation. */
    @Test
    public void newMessagePushOpensConversation() throws Exception {
        logIn("jan@example.pl");
        // The JSON keys are the server's field names; id_konwersacja 77 must become both the
        // notification id and the conversationId extra.
        receive("NEW_MESSAGE", "{\"id_konwersacja\":77,\"id_ogloszenie\":5,\"id_autor\":2,\"autor\":\"Anna\","
                + "\"tresc\":\"Czy kosiarka jest sprawna?\",\"tytul_ogloszenia\":\"Kosiarka spalinowa\",\"telefon\":\"600300400\"}");
        Notification notification = shadowOf(notifications()).getNotification(77);
        assertEquals("Anna", shadowOf(notification).getContentTitle());
        assertEquals("Czy kosiarka jest sprawna?", shadowOf(notification).getContentText());
        // getSavedIntent reads back the Intent the PendingIntent was built with, without sending
        // it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(77, open.getIntExtra("conversationId", 0));
        // The conversation travels as a Serializable extra built from the push, so title and phone
        // come from tytul_ogloszenia and telefon.
        AnnouncementForConversation conversation = (AnnouncementForConversation) open.getSerializableExtra("announcementConversation");
        assertEquals("Kosiarka spalinowa", conversation.getTitle());
        assertEquals("600300400", conversation.getPhone());
    }

    /** A sale proposal push opens the Sell tab with the proposed title and category. */
    @Test
    public void saleProposalPushOpensSellTab() throws Exception {
        // No login here: the proposal must be shown to a user who is not signed in.
        receive("AG_SALE_PROPOSAL", "{\"title\":\"Sprzedaj kosiarkę\",\"name\":\"Kosiarka elektryczna\",\"subCategoryId\":1910}");
        // Sale proposals must use notification id 1; open also asserts that the tap starts
        // MainTabActivity.
        MainTabActivity main = open(1);
        // Idling the main looper for one second runs the work posted within that time, such as the
        // tab switch and the form fill, before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Kosiarka elektryczna", ((EditText) main.findViewById(R.id.fragment_sell__name_edit_text)).getText().toString());
        // The name field takes the push's name, not its title, and the category field must show
        // the name resolved from subCategoryId.
        assertEquals("Ogród", ((EditText) main.findViewById(R.id.fragment_sell_category_edit_text)).getText().toString());
    }

    /** The proposal fills the Sell tab once; the user's own title stays when the tabs are recreated (a config change). */
    @Test
    public void saleProposalDoesNotRefillEditedForm() throws Exception {
        receive("AG_SALE_PROPOSAL", "{\"title\":\"Sprzedaj kosiarkę\",\"name\":\"Kosiarka elektryczna\",\"subCategoryId\":1910}");
        // Uses an ActivityController instead of open, to keep the controller for recreate below.
        ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class, tapped(1)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) tabs.get().findViewById(R.id.fragment_sell__name_edit_text)).setText("Kosiarka elektryczna Bosch");
        // recreate runs the destroy and create cycle with saved state, as on rotation; if the
        // proposal extra were applied again on create, it would overwrite the edited name.
        tabs.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Kosiarka elektryczna Bosch",
                ((EditText) tabs.get().findViewById(R.id.fragment_sell__name_edit_text)).getText().toString());
    }

    /** A purchase proposal push opens the tabs searching for the phrase. */
    @Test
    public void purchaseProposalPushRunsSearch() throws Exception {
        // A whole-country search place is saved first, so the search the push starts is not
        // narrowed to a city and the results checked below can appear.
        SharedUserData.getInstance(app).saveSearchPlace(new SearchPlace(SearchFragment.LOCATION_STATE_WHOLE_POLAND, null, null, 100));
        // Purchase proposals must use notification id 2.
        receive("AG_PURCHASE_PROPOSAL", "{\"title\":\"Szukasz kota?\",\"phrase\":\"kot\",\"subCategoryId\":0,\"mainCategoryId\":1800}");
        MainTabActivity main = open(2);
        final StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.main_announcements__grid_view);
        // The grid fills only after the search request returns, so the check is given to waitFor
        // instead of being made at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(grid).contains("Kot brytyjski szukający domu");
            }
        });
        // Checked after the wait: an announcement that does not match the phrase must be absent,
        // so the grid shows filtered results and not a general feed.
        assertFalse(shownText(grid).contains("Volkswagen Golf IV"));
    }

    /** A promotion push opens the promo screen with its name and buttons. */
    @Test
    public void promotionPushOpensPromo() throws Exception {
        // Promotion pushes must use notification id 3.
        receive("AG_PROMOTION_MESSAGE", "{\"title\":\"Promocja\",\"name\":\"Rower miejski\",\"content\":\"Nowy rower\","
                + "\"price\":\"999 zł\",\"mainCategoryId\":1900,\"buttonOneTitle\":\"Kup teraz\",\"buttonOneUrl\":\"https://sklep.example/rower\","
                + "\"buttonTwoTitle\":\"Więcej\",\"buttonTwoUrl\":\"https://sklep.example/wiecej\"}");
        Notification notification = shadowOf(notifications()).getNotification(3);
        assertEquals("Promocja", shadowOf(notification).getContentTitle());
        // Built directly from the saved tap intent, so the activity gets exactly the extras the
        // notification carries.
        AnnouncementPromoActivity promo = Robolectric.buildActivity(AnnouncementPromoActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        String shown = shownText(promo.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Rower miejski") && shown.contains("999 zł") && shown.contains("Kup teraz") && shown.contains("Więcej"));
        // The first promo button uses the view id named for calling; its click must start an
        // activity whose data is buttonOneUrl.
        promo.findViewById(R.id.activity_announcement_button_call).performClick();
        assertEquals("https://sklep.example/rower", shadowOf(promo).getNextStartedActivity().getDataString());
    }

    /** Each later message, proposal or promo opens its own data, not that of an earlier notification. */
    @Test
    public void laterPushesOpenTheirOwnData() throws Exception {
        // Two pushes of each kind arrive in order. Proposals and promos reuse fixed ids 1, 2 and
        // 3, so the second of each replaces the first and its tap must carry the later data.
        // Messages keep one notification per conversation, so id 77 must still open conversation
        // 77 after 78 arrives.
        logIn("jan@example.pl");
        receive("NEW_MESSAGE", "{\"id_konwersacja\":77,\"autor\":\"Anna\",\"tresc\":\"Czy kosiarka jest sprawna?\"}");
        receive("NEW_MESSAGE", "{\"id_konwersacja\":78,\"autor\":\"Piotr\",\"tresc\":\"Czy rower jest dostępny?\"}");
        receive("AG_SALE_PROPOSAL", "{\"title\":\"Sprzedaj kosiarkę\",\"name\":\"Kosiarka elektryczna\",\"subCategoryId\":1910}");
        receive("AG_SALE_PROPOSAL", "{\"title\":\"Sprzedaj rower\",\"name\":\"Rower miejski\",\"subCategoryId\":1910}");
        receive("AG_PURCHASE_PROPOSAL", "{\"title\":\"Szukasz psa?\",\"phrase\":\"pies\",\"subCategoryId\":0,\"mainCategoryId\":1800}");
        receive("AG_PURCHASE_PROPOSAL", "{\"title\":\"Szukasz kota?\",\"phrase\":\"kot\",\"subCategoryId\":0,\"mainCategoryId\":1800}");
        receive("AG_PROMOTION_MESSAGE", "{\"title\":\"Promocja\",\"name\":\"Rower miejski\"}");
        receive("AG_PROMOTION_MESSAGE", "{\"title\":\"Promocja\",\"name\":\"Hulajnoga\"}");
        assertEquals(77, tapped(77).getIntExtra("conversationId", 0));
        assertEquals("Rower miejski", ((PushSaleProposal) tapped(1).getSerializableExtra("saleProposal")).getName());
        assertEquals("kot", ((PushPurchaseProposal) tapped(2).getSerializableExtra("purchaseProposal")).getPhrase());
        assertEquals("Hulajnoga", ((PushPromoAnnouncement) tapped(3).getSerializableExtra("promoAnnouncement")).getName());
    }

    /** Delivers a push message to the GCM service, as the GCM library does. */
    private void receive(String type, String message) throws Exception {
        // The action and class name match what the GCM library delivers; handle then loads
        // GCMIntentService by that class name.
        handle(new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, "pl.renmenix.alegratka.GCMIntentService")
                .putExtra("type", type).putExtra("message", message));
    }

    /**
     * The cast is unchecked because the component is known only as a class name, while
     * buildIntentService needs an IntentService class. handleIntent calls onHandleIntent on the
     * current thread, so the service's work is done when this returns. Throws
     * ClassNotFoundException if the named class does not exist.
     */
    @SuppressWarnings("unchecked")
    private static void handle(Intent intent) throws Exception {
        Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent)
                .create().handleIntent();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The intent that tapping notification `id` starts. */
    private Intent tapped(int id) {
        // Throws NullPointerException when no notification with that id has been posted.
        return shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntent();
    }

    /** Taps notification `id`: its intent starts the tabs. */
    private MainTabActivity open(int id) {
        Intent tap = tapped(id);
        assertEquals(MainTabActivity.class.getName(), tap.getComponent().getClassName());
        return Robolectric.buildActivity(MainTabActivity.class, tap).setup().get();
    }
}
