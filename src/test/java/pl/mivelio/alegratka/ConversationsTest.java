/*
 * Robolectric tests of conversations between an asker and an announcement owner, checked against
 * the conversation records of the inherited api object. Messages go out through the conversation
 * screen or a MessageSendRequest. chatOf then finds each one again in api.conversations() by
 * announcement id and last text. The unread counts expected on the badge and in the panel are
 * computed from those records. Helpers open the conversation screen with a subject built from an
 * announcement, open the panel from the messages badge, and wait for text while advancing the main
 * looper clock.
 */
package pl.mivelio.alegratka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import apistandin.ApiStandIn;
import pl.mivelio.alegratka.activities.ConversationActivity;
import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.data.AnnouncementForConversation;
import pl.mivelio.alegratka.model.Conversation;
import pl.mivelio.alegratka.model.User;
import pl.mivelio.alegratka.requests.MessageSendRequest;
import pl.renmenix.alegratka.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationsTest extends JobTest {

    /** Anna asks about Jan's announcement; Jan sees it unread (badge, panel), opens it, it becomes read, he answers. */
    @Test
    public void questionReachesOwnerUnreadAndHeReadsAndAnswers() throws Exception {
        ApiStandIn.Ad mower = api.findAnnouncement("Kosiarka spalinowa");
        // The nanoTime suffix makes the question unique, so chatOf finds this run's chat.
        String question = "Czy kosiarka odpala zimą? " + System.nanoTime();
        logIn("anna@example.pl");
        ConversationActivity asking = ask(mower);
        send(asking, question);
        ApiStandIn.Chat chat = chatOf(mower, question);
        // The call menu item dials the announcement's phone number, giving tel:600100200.
        shadowOf(asking).clickMenuItem(R.id.action_call);
        Intent dial = shadowOf(asking).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:600100200", dial.getDataString());

        logIn("jan@example.pl");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The badge is the messages item's action view. Its text must equal the owner's unread
        // count followed by a newline, as each shown line ends.
        final View badge = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_messages).getActionView();
        // The count is computed once, before the wait. User 1 is the account the owner uses in
        // this class, as the authorId check at the end confirms.
        final String unread = unreadFor(1) + "\n";
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownText(badge).equals(unread);
            }
        });
        ListView list = panel(main);
        // The panel row shows title, last message, asker name and the chat's unread count, one per
        // line, e.g. 1 for a new chat holding only the question.
        waitShown(list, "Kosiarka spalinowa\n" + question + "\nAnna\n" + unread(chat, 1) + "\n");

        // Clicking the chat's row starts the conversation screen. Opening it is expected to mark
        // the question read, so unread(chat, 1) falls to 0.
        shadowOf(list).performItemClick(position(list, chat));
        ConversationActivity reading = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitShown(reading.getWindow().getDecorView(), question);
        assertEquals(0, unread(chat, 1));
        String answer = "Tak, odpala bez problemu " + System.nanoTime();
        send(reading, answer);
        // The chat's last message is the answer, and its author is user 1.
        assertEquals(1, chat.messages.get(chat.messages.size() - 1).authorId);
    }

    /** A long press and confirm deletes a conversation from the panel; the API hides it for the user. */
    @Test
    public void longPressDeletesConversation() throws Exception {
        ApiStandIn.Ad cat = api.findAnnouncement("Kot brytyjski szukający domu");
        final String question = "Czy kot jest jeszcze do oddania? " + System.nanoTime();
        logIn("anna@example.pl");
        // The message is sent straight through the request, without the conversation screen.
        run(new MessageSendRequest(2, 0, cat.id_ogloszenie, question));
        ApiStandIn.Chat chat = chatOf(cat, question);

        logIn("jan@example.pl");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        final ListView list = panel(main);
        waitShown(list, question);
        // The long-click listener is called directly with the chat's row position and a null view.
        // The confirm dialog it shows is taken as the latest AlertDialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, chat), 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete, the list must be visible again without the question, and the api
        // record must list user 1 in the chat's hiddenFor set.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && !shownText(list).contains(question);
            }
        });
        assertTrue(chat.hiddenFor.contains(1));
    }

    /** A tap on the loading row under the conversations (next page on its way) opens nothing and does not crash. */
    @Test
    public void tapOnLoadingRowIsIgnored() throws Exception {
        // A freshly created user logs in and sends one message, so the panel holds a conversation
        // followed by the loading row as the adapter's last item.
        User asker = logIn(newUser());
        run(new MessageSendRequest(asker.getUserId(), 0, api.findAnnouncement("Kot brytyjski szukający domu").id_ogloszenie, "Czy kot jest zdrowy?"));
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ListView list = panel(main);
        // The loading row is built here by the adapter as a separate view from its last position.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // Runs one main-looper task every 5 ms for up to 30 seconds until the row becomes visible.
        // The assertion after the loop fails if it never does.
        for (long end = System.currentTimeMillis() + 30000; footer.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, footer.getVisibility());
        long now = SystemClock.uptimeMillis();
        // The touch lands at the row's centre: half its width across, and halfway between its top
        // and bottom.
        float x = footer.getWidth() / 2f, y = (footer.getTop() + footer.getBottom()) / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock 500 ms lets any delayed click handling run before checking that no
        // activity was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Errors: an empty and a too long message are refused with their messages, nothing is sent. */
    @Test
    public void emptyAndTooLongMessagesAreRefused() throws Exception {
        ApiStandIn.Ad laptop = api.findAnnouncement("Laptop Dell Latitude E7450");
        logIn("anna@example.pl");
        // The message count on the laptop's chats is taken before both attempts and must be
        // unchanged after them.
        int messages = messagesOn(laptop);
        ConversationActivity asking = ask(laptop);
        View window = asking.getWindow().getDecorView();
        type(asking, "");
        waitShown(window, "Wiadomość nie może być pusta");
        // A message of 1001 characters is expected to exceed the length limit.
        type(asking, StringUtils.repeat('a', 1001));
        waitShown(window, "Wiadomość jest za długa");
        assertEquals(messages, messagesOn(laptop));
    }

    /** Opens the conversation about an announcement, as its Ask button does. */
    private ConversationActivity ask(ApiStandIn.Ad ad) throws Exception {
        // The subject is filled from the announcement record's fields and passed with
        // conversationId 0. The method returns only once the title appears in the screen's
        // content.
        AnnouncementForConversation conversation = new AnnouncementForConversation();
        conversation.setAnnouncementId(ad.id_ogloszenie);
        conversation.setOwnerId(ad.id_uzytkownik);
        conversation.setTitle(ad.tytul);
        conversation.setPrice(ad.cena_sformatowana);
        conversation.setPhone(ad.telefon);
        conversation.setUsername(ad.osoba_kontaktowa);
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra("conversationId", 0).putExtra("announcementConversation", conversation)).setup().get();
        waitShown(activity.findViewById(R.id.act_conversation__content), ad.tytul);
        return activity;
    }

    /** Taps the messages badge: the conversations panel opens. */
    private static ListView panel(MainTabActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_messages).getActionView().performClick();
        // The list is looked up after the badge click that opens the panel.
        return (ListView) main.findViewById(R.id.activity_menu_messages__listview);
    }

    private static void type(ConversationActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.act_conversation__new_comment_edit_text)).setText(text);
        activity.findViewById(R.id.act_conversation__save_button).performClick();
    }

    private static void send(ConversationActivity activity, String text) throws Exception {
        type(activity, text);
        waitShown(activity.findViewById(R.id.act_conversation__listview), text);
    }

    /** Waits until the text shows under root, letting the screens' animations run. */
    private static void waitShown(final View root, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll advances the main looper by 200 ms of its clock before reading the
                // text, so posted work and animations progress between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return shownText(root).contains(text);
            }
        });
    }

    private static ApiStandIn.Chat chatOf(ApiStandIn.Ad ad, String text) {
        // Matches on the announcement id and on the text of the chat's last message. If no chat
        // matches, it throws an AssertionError carrying the text.
        for (ApiStandIn.Chat c : api.conversations()) {
            if (c.adId == ad.id_ogloszenie && c.messages.get(c.messages.size() - 1).text.equals(text)) {
                return c;
            }
        }
        throw new AssertionError(text);
    }

    private static int messagesOn(ApiStandIn.Ad ad) {
        int count = 0;
        // Sums the message counts of every chat on the announcement, whoever asked.
        for (ApiStandIn.Chat c : api.conversations()) {
            count += c.adId == ad.id_ogloszenie ? c.messages.size() : 0;
        }
        return count;
    }

    /** Messages of the chat the user has not read. */
    private static int unread(ApiStandIn.Chat chat, int user) {
        int count = 0;
        for (ApiStandIn.ChatMessage m : chat.messages) {
            // A message counts when someone else wrote it and it is not read. For user 1 as owner,
            // an unread question from the asker counts 1 and his own answer counts 0.
            count += m.authorId != user && !m.read ? 1 : 0;
        }
        return count;
    }

    private static int unreadFor(int user) {
        int count = 0;
        // Adds unread messages over chats where the user is owner or asker, skipping chats hidden
        // for that user. The badge text is compared with this total.
        for (ApiStandIn.Chat c : api.conversations()) {
            if ((c.ownerId == user || c.askerId == user) && !c.hiddenFor.contains(user)) {
                count += unread(c, user);
            }
        }
        return count;
    }

    private static int position(ListView list, ApiStandIn.Chat chat) {
        // Finds the adapter row whose Conversation id equals the chat's id. With no match, it
        // throws an AssertionError carrying that id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Conversation) list.getAdapter().getItem(i)).getConversationId() == chat.id) {
                return i;
            }
        }
        throw new AssertionError(chat.id);
    }
}
