/*
 * Shows one message thread about an announcement and lets the user reply to it. onCreate reads the
 * announcement and conversation id from the launching intent, builds a list with an announcement
 * header, and starts a MessagesGetRequest whose GetConversationListener fills the adapter. Replies
 * sent from the keyboard action or the send button run a MessageSendRequest; SendMessageListener
 * appends the returned message or shows an error hint. Messages pushed over the Otto bus are
 * appended when they belong to this thread. On destroy the activity posts a
 * MessagesNeedRefreshEvent, stops the spice manager and unregisters from the bus.
 */
package pl.mivelio.alegratka.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import pl.mivelio.alegratka.activities.base.BaseFragmentActivity;
import pl.mivelio.alegratka.adapters.MessagesListAdapter;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.data.AnnouncementForConversation;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.MessagesNeedRefreshEvent;
import pl.mivelio.alegratka.model.Message;
import pl.mivelio.alegratka.model.Messages;
import pl.mivelio.alegratka.model.responses.SendMessageResponse;
import pl.mivelio.alegratka.requests.MessageSendRequest;
import pl.mivelio.alegratka.requests.MessagesGetRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.FlurryHelper;
import pl.mivelio.alegratka.utils.ImageLoaderHelper;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.renmenix.alegratka.R;

public class ConversationActivity extends BaseFragmentActivity {

	/**
	 * Deserialized from the intent in onCreate; the header, the call menu item, the push filter
	 * and both requests all read from it.
	 */
	private AnnouncementForConversation announcement = null;
	private ListView listView = null;
    private MessagesListAdapter adapter = null;
    private ImageView sendMessageButton = null;
    private EditText messageEditText = null;
    /**
     * Taken from the intent with a default of 0 and also used as the notification id cancelled in
     * onResume and getMessage.
     */
    private Integer conversationId = null;
    private SharedUserData userData = null;
    private LinearLayout contentLayout = null;
    private LinearLayout progressLayout = null;
    /**
     * Started in onCreate with this activity and told to stop in onDestroy; every request in this
     * class goes through it.
     */
    private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
    /**
     * Held so the inner listener classes can hand the activity to AppMsg and RequestHelper.
     */
    private Activity activity;
    private LinearLayout listViewHeader = null; 
    private TextView priceTextView = null;
    private TextView titleTextView = null;
    private ImageView imageView = null;
    private ImageLoader mLoader;
    private NotificationManager mNotificationManager;
    /**
     * Kept from onCreateOptionsMenu so the inflated menu is available later.
     */
    private Menu menu = null;
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    private Tracker mGaTrackerGlobal;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// refresh session
		LoginController.getInstance(this).renewSession();
		
		// finish only schedules closing, so the rest of onCreate still runs; the message fetch
		// below checks the user again for that reason.
		if(SharedUserData.getInstance(this).getUser()==null){
			finish();
		}
		
		// Create the analytics trackers.
	    mGaInstance = GoogleAnalytics.getInstance(this);
	    // Two trackers get the same screen view in onStart, and only the second one also receives
	    // the send-message event.
	    mGaTracker = mGaInstance.newTracker(getString(R.string.google_analytics_second_tracker));
	    mGaTrackerGlobal = mGaInstance.newTracker(getString(R.string.google_analytics_global_tracker));
	    
		activity = this;
	    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    // Registering here lets getMessage receive pushed Message events until onDestroy
	    // unregisters.
	    BusProvider.getInstance().register(this);

	    mLoader = ImageLoaderHelper.getImageLoaderInstance(this);
		userData = SharedUserData.getInstance(this);
		contentManager.start(ConversationActivity.this);
		// The adapter must exist before setupViews, which attaches it to the list view.
		adapter = new MessagesListAdapter(this, new ArrayList<Message>());
		announcement = (AnnouncementForConversation) getIntent().getSerializableExtra("announcementConversation");
		// getIntExtra returns 0 when the extra is missing, so conversationId is never null after
		// this line.
		conversationId = getIntent().getIntExtra("conversationId", 0);
		
		// setContentView must come before setupViews because every findViewById there searches
		// this layout, and setupViews must precede displayAnnouncement, which fills the header
		// views it creates.
		setContentView(R.layout.activity_conversation);
		
		setupViews();
    	setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Konwersacja");
		getSupportActionBar().setIcon(R.drawable.ic_appbar_message);
		displayAnnouncement();
        if(userData.getUser()!=null){
            // The progress layout stays visible until GetConversationListener hides it on success
            // or failure.
            showProgress(true);
        	contentManager.execute(new MessagesGetRequest(Integer.valueOf(userData.getUser().getUserId()),
        			conversationId, announcement.getAnnouncementId()), new GetConversationListener());
        }
    }
	
	@Subscribe
	public void getMessage(Message message){
		mNotificationManager.cancel(conversationId);
		// A message is appended when it is from the announcement owner about this announcement, or
		// when it carries this conversation's id; for example, author 7 and announcement 12 match
		// an owner 7 and announcement 12, and conversation id 5 matches a stored conversation id
		// 5.
		if((message.getAuthorId().equals(announcement.getOwnerId())&&message.getAnnouncementId().equals(announcement.getAnnouncementId()))||
				(announcement.getConversationId()!=null&&message.getConversationId()==announcement.getConversationId().intValue())){
			if(adapter!=null){
				Log.d("", "push message: "+message.getAuthorContact()+", "+message.getContent());
				adapter.addItem(message);
			}
		}
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		    getMenuInflater().inflate(R.menu.conversation, menu);
	        this.menu = menu;
	        
	      //hide call button if there is no phone number
	        if(announcement!=null)
	        	if(announcement.getPhone() == null || announcement.getPhone().equals("")){
	        		menu.findItem(R.id.action_call).setVisible(false);
	        	}
	        return true;
	    }
	    
    	@Override
	    public void onStart() {
	        super.onStart();
	        FlurryHelper.start(this);
	        
	     // Set screen name.
		      mGaTracker.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_ConversationActivity));
		      // Send a screen view.
		      mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());
		      
		      // Set screen name.
		      mGaTrackerGlobal.setScreenName(getString(R.string.pl_mivelio_alegratka_activities_ConversationActivity));
		      // Send a screen view.
		      mGaTrackerGlobal.send(new HitBuilders.ScreenViewBuilder().build());
	    }
	 
	 	@Override
	    public void onStop() {
	        super.onStop();
	        FlurryHelper.stop(this);
	    }
	    
	    @Override
	    protected void onResume(){
	    	super.onResume();
	    	// Returning to the screen clears any pending notification for this conversation.
	    	mNotificationManager.cancel(conversationId);
	    }
		
	protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }
    
    /**
     * Logs the call to Flurry with the conversation screen as source, then opens the dialer with
     * the number filled in, without placing the call.
     */
    public void dial(String phoneNumber){
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put(getResources().getString(R.string.analytics_call_param_source), 
    			getResources().getString(R.string.analytics_call_param_source_conversation));
		FlurryAgent.logEvent(getResources().getString(R.string.analytics_call_label),params);
    	
        Intent dial = new Intent();
        dial.setAction(Intent.ACTION_DIAL);
        dial.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(dial);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and call are marked handled; any other item defers to the superclass result.
		boolean handled = true;
    	switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            break;
	        case R.id.action_call:
        		dial(announcement.getPhone());
        		break;
	        default:
	        	handled = super.onOptionsItemSelected(item); 
	    }
    	return handled;
	}

	private void displayAnnouncement(){
		titleTextView.setText(announcement.getTitle());
		priceTextView.setText(announcement.getPrice());
		if(announcement.getUsername()!=null){
			// The username, when present, replaces the fixed toolbar title set in onCreate.
			getSupportActionBar().setTitle(announcement.getUsername());
		}
        mLoader.displayImage(announcement.getThumbUrl(), imageView);
	}
	
    private void setupViews(){
    	contentLayout = (LinearLayout) findViewById(R.id.act_conversation__content);
		// Content starts hidden and progress shown, so the screen shows only the spinner until the
		// first fetch ends.
		contentLayout.setVisibility(View.GONE);
		progressLayout = (LinearLayout) findViewById(R.id.act_conversation__progress);
		progressLayout.setVisibility(View.VISIBLE);
                
        // The header is inflated without a parent and added to the list, so it scrolls with the
        // messages.
        listViewHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_conversation_header, null);
        priceTextView = (TextView) listViewHeader.findViewById(R.id.act_conversation_announcement_price);
        titleTextView = (TextView) listViewHeader.findViewById(R.id.act_conversation_announcement_title);
        imageView = (ImageView) listViewHeader.findViewById(R.id.act_conversation_image);
        
        listView = (ListView) findViewById(R.id.act_conversation__listview);
        // The header is added before setAdapter, the order older ListView versions require for
        // header views.
        listView.addHeaderView(listViewHeader);
        listView.setAdapter(adapter);
        
        messageEditText = (EditText) findViewById(R.id.act_conversation__new_comment_edit_text);
        messageEditText.setOnEditorActionListener(
        		new TextView.OnEditorActionListener() {
        			
        		    @Override
        		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		        // Any editor action sends the text, whatever the actionId, and returning
        		        // true consumes it.
        		        hideKeyboard();
        		        showProgress(true);
                        // Built the same way as the send-button request below; the current text is
                        // sent and the server's reply, not the local text, is what gets shown.
                        contentManager.execute(new MessageSendRequest(Integer.valueOf(userData.getUser().getUserId()),
                        		conversationId, announcement.getAnnouncementId(), 
                        		messageEditText.getText().toString()), new SendMessageListener());
        		        return true;
        		    }
        });
        
        sendMessageButton = (ImageView) findViewById(R.id.act_conversation__save_button);
        sendMessageButton.setOnClickListener(
        		new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard();
        		        showProgress(true);
                        contentManager.execute(new MessageSendRequest(Integer.valueOf(userData.getUser().getUserId()),
                        		conversationId, announcement.getAnnouncementId(), 
                        		messageEditText.getText().toString()), new SendMessageListener());
                    }
        });

    }

	@Override
    public void onDestroy() {
    	// odświeżenie listy konwersacji
    	BusProvider.getInstance().post(new MessagesNeedRefreshEvent());
        // Posting the refresh event first lets other screens update their conversation lists
        // before this activity lets go of the bus.
        contentManager.shouldStop();
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }
    
    private class GetConversationListener implements RequestListener<Messages>{
        @Override
        public void onRequestSuccess(final Messages result) {
            showProgress(false);
            // Loaded messages are added to the adapter without clearing it first.
            adapter.addAll(result.getMessages());
            // A successful load posts a refresh event so conversation lists elsewhere pick up the
            // now-read thread.
            BusProvider.getInstance().post(new MessagesNeedRefreshEvent());
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        	Log.d("", "error message: "+RequestHelper.getMessage(spiceException));
            showProgress(false);
            // The result of errorHandle is not used here.
            if(!RequestHelper.errorHandle(spiceException, activity)){
            }
        }
    }
    
    private class SendMessageListener implements RequestListener<SendMessageResponse>{
        @Override
        public void onRequestSuccess(final SendMessageResponse result) {
        	FlurryAgent.logEvent(getResources().getString(R.string.analytics_conversation_send_message_label));
        	mGaTracker.send(new HitBuilders.EventBuilder(
    	      getString(R.string.analytics_send_message_category),
    	      getString(R.string.analytics_send_message_action))
    	      .setLabel(getString(R.string.analytics_send_message_label))
    	      .setValue(0L)
    	      .build());
            showProgress(false);
        	// The message echoed back by the server is appended, then the input is cleared and
        	// refocused for the next reply.
        	adapter.addItem(result.getMessage());
        	messageEditText.setText(null);
        	messageEditText.requestFocus();
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
			// Server error codes are matched as substrings of the error text in this order: empty
			// content, content too long, internal error, otherwise a generic failure; the first
			// two use the info style and the others the alert style.
			if(RequestHelper.getMessage(spiceException).contains("BRAK_TRESC")){
				AppMsg.makeText(activity, getResources().getString(R.string.act_conversation__message_send_failed_empty), AppMsg.STYLE_INFO).show();
        	}else if(RequestHelper.getMessage(spiceException).contains("TRESC_ZA_DLUGA")){
        		AppMsg.makeText(activity, getResources().getString(R.string.act_conversation__message_send_failed_too_long), AppMsg.STYLE_INFO).show();
        	}else if(RequestHelper.getMessage(spiceException).contains("BLAD_WEWNETRZNY")){
        		AppMsg.makeText(activity, getResources().getString(R.string.act_conversation__message_send_failed_server_error), AppMsg.STYLE_ALERT).show();
        	}else{
        		AppMsg.makeText(activity, getResources().getString(R.string.act_conversation__message_send_failed), AppMsg.STYLE_ALERT).show();
        	}
            showProgress(false);
            if(!RequestHelper.errorHandle(spiceException, activity)){
            }
        }
    }

	@Override
	protected void setupActivityDisplayOptions() {}

	@Override
	protected View getContentView() {
		// Both views are the layouts found in setupViews and are null until it runs.
		return contentLayout;
	}

	@Override
	protected View getProgressView() {
		return progressLayout;
	}

}
