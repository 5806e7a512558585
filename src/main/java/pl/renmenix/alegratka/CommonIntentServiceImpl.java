/*
 * Turns incoming push messages into Android notifications and passes registration callbacks on to
 * the push server, and is shared by both push services, which forward their callbacks here.
 * onMessage reads the "type" and "message" extras, parses the JSON payload with Gson into the
 * model class that matches the type, and posts a notification whose tap opens the matching
 * activity with the parsed object as an extra. Registration and unregistration callbacks go to
 * ServerUtilities. pushType, fixed at construction, decides which registrar is asked whether the
 * device is still registered on the server.
 */
package pl.renmenix.alegratka;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.nokia.push.PushRegistrar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import pl.mivelio.alegratka.activities.AnnouncementPromoActivity;
import pl.mivelio.alegratka.activities.ConversationActivity;
import pl.mivelio.alegratka.activities.MainTabActivity;
import pl.mivelio.alegratka.data.AnnouncementForConversation;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.MessagesNeedRefreshEvent;
import pl.mivelio.alegratka.model.Message;
import pl.mivelio.alegratka.model.PushPromoAnnouncement;
import pl.mivelio.alegratka.model.PushPurchaseProposal;
import pl.mivelio.alegratka.model.PushSaleProposal;
import pl.mivelio.alegratka.utils.BusProvider;

public class CommonIntentServiceImpl {

    private static final String TAG = "GCMIntentService";

    /**
     * One Gson instance is reused for every payload this object parses.
     */
    private final Gson jsonParser = new Gson();

    /**
     * "nokia" selects the Nokia registrar in onUnregistered, and any other value selects GCM.
     */
    private final String pushType;

    public CommonIntentServiceImpl(String pushType) {
        this.pushType = pushType;
    }

    public void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        String messageContent = intent.getStringExtra("message");
        String messageContentType = intent.getStringExtra("type");

        Log.i(TAG, "Received message content:" + messageContent);
        Log.i(TAG, "Received message type:" + messageContentType);
        // A push with no "type" extra produces nothing, and so does an unknown type, because each
        // branch below matches one exact string.
        if (messageContentType != null) {
            // Only this branch needs a logged-in user; chat pushes that arrive while nobody is
            // signed in are dropped without a notification or bus event.
            if (messageContentType.equals("NEW_MESSAGE") && SharedUserData.getInstance(context).getUser() != null) {
                Type type = new TypeToken<Message>() {}.getType();

                // The TypeToken built above gives Gson the target class, so the JSON fields are
                // mapped onto a Message.
                final Message message = jsonParser.fromJson(messageContent, type);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(message.getAuthorContact()).setContentText(message.getContent());

                Intent resultIntent = new Intent(context, ConversationActivity.class);

                // Copies the announcement details carried in the push into the object that the
                // conversation screen gets as its "announcementConversation" extra.
                AnnouncementForConversation annConv = new AnnouncementForConversation();
                annConv.setPrice(message.getFormattedPrice());
                annConv.setTitle(message.getAnnouncementTitle());
                annConv.setConversationId(message.getConversationId());
                annConv.setThumbUrl(message.getThumbUrl());
                annConv.setAnnouncementId(message.getAnnouncementId());
                annConv.setCategoryId(message.getAnnouncementCategoryId());
                annConv.setUsername(message.getAuthorContact());
                annConv.setPhone(message.getPhone());

                resultIntent.putExtra("announcementConversation", annConv);
                resultIntent.putExtra("conversationId", message.getConversationId());

                // The conversation id is the request code, so each conversation gets its own
                // PendingIntent. For the same conversation, FLAG_UPDATE_CURRENT swaps in the
                // newest extras, and FLAG_ONE_SHOT lets it fire once.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, message.getConversationId(), resultIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                // Using the conversation id as the notification id means a second push for
                // conversation 42 replaces the first one instead of stacking.
                mNotificationManager.notify(message.getConversationId(), mBuilder.build());

                // Besides the notification, the message and a refresh event go on the event bus so
                // any subscribed screen can update immediately.
                BusProvider.getInstance().post(message);
                BusProvider.getInstance().post(new MessagesNeedRefreshEvent());
            }
            // These are separate ifs, not else-ifs, but each compares against a different exact
            // string, so at most one branch runs.
            if (messageContentType.equals("AG_SALE_PROPOSAL")) {
                Type type = new TypeToken<PushSaleProposal>() {}.getType();

                final PushSaleProposal message = jsonParser.fromJson(messageContent, type);
                // A sale proposal without a title is ignored; no other branch makes this check.
                if (message.getTitle() != null) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setAutoCancel(true)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(message.getTitle());

                    Intent resultIntent = new Intent(context, MainTabActivity.class);
                    resultIntent.putExtra("saleProposal", message);

                    // The request code and notification id are both fixed at 1, so a newer sale
                    // proposal replaces the earlier notification and its extras.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    mNotificationManager.notify(1, mBuilder.build());
                }
            }
            if (messageContentType.equals("AG_PURCHASE_PROPOSAL")) {
                Type type = new TypeToken<PushPurchaseProposal>() {}.getType();

                final PushPurchaseProposal message = jsonParser.fromJson(messageContent, type);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(message.getTitle());

                Intent resultIntent = new Intent(context, MainTabActivity.class);
                resultIntent.putExtra("purchaseProposal", message);

                // A fixed id of 2 keeps purchase proposals apart from sale proposals (1) and
                // promotions (3), and each new one replaces the last.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 2, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(2, mBuilder.build());
            }
            if (messageContentType.equals("AG_PROMOTION_MESSAGE")) {
                Type type = new TypeToken<PushPromoAnnouncement>() {}.getType();

                final PushPromoAnnouncement message = jsonParser.fromJson(messageContent, type);

                // This branch builds from the application context, not the context it was given,
                // for the builder, the intent and the PendingIntent alike.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext())
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(message.getTitle());
               
                Intent resultIntent = new Intent(context.getApplicationContext(), AnnouncementPromoActivity.class);
                resultIntent.putExtra("promoAnnouncement", message);

                PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 3,
                        resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(3, mBuilder.build());
            }
        
        }
    }

    /**
     * Errors are only logged; nothing is retried or reported.
     */
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    /**
     * The server call runs on the calling thread. Each push service marks the device registered
     * only after it returns.
     */
    public void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered");
        ServerUtilities.register(context, registrationId);
    }

    public void onUnregistered(Context context, String registrationId) {

        Log.i(TAG, "Device unregistered");
        // The server is contacted only while the registrar flag says the device is registered
        // there. The services clear that flag after this call, which is why it can still be true
        // at this point.
        if ("nokia".equals(pushType) ? PushRegistrar.isRegisteredOnServer(context) : GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            
            Log.i(TAG, "Ignoring unregister callback");
        }
    }
}
