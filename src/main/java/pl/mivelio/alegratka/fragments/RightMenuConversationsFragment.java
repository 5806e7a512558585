/*
 * Shows the logged-in user's conversations in a menu list, loading them from the server page by
 * page and letting a long press delete one. refreshData resets the paging state and calls
 * getConversations, which sends a ConversationsGetRequest through the SpiceManager.
 * ConversationListener then appends the returned rows, advances the page and clears inProgress.
 * The scroll listener asks for the next page once the last row is visible and neither readedAll
 * nor inProgress is set. Login, logout and refresh events on the bus restart loading from page 1,
 * and each successful load posts the unread count.
 */
package pl.mivelio.alegratka.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import pl.mivelio.alegratka.activities.ConversationActivity;
import pl.mivelio.alegratka.activities.base.BaseFragment;
import pl.mivelio.alegratka.adapters.ConversationListAdapter;
import pl.mivelio.alegratka.controllers.LoginController;
import pl.mivelio.alegratka.data.AnnouncementForConversation;
import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.events.LoggedInEvent;
import pl.mivelio.alegratka.events.LoggedOutEvent;
import pl.mivelio.alegratka.events.MessagesNeedRefreshEvent;
import pl.mivelio.alegratka.events.UpdateMessageCountEvent;
import pl.mivelio.alegratka.model.Conversation;
import pl.mivelio.alegratka.model.Conversations;
import pl.mivelio.alegratka.model.responses.BasicMessageResponse;
import pl.mivelio.alegratka.requests.ConversationsDeleteRequest;
import pl.mivelio.alegratka.requests.ConversationsGetRequest;
import pl.mivelio.alegratka.utils.BusProvider;
import pl.mivelio.alegratka.utils.RequestHelper;
import pl.renmenix.alegratka.R;

public class RightMenuConversationsFragment extends BaseFragment {
	private SharedUserData userData = null;
	private View rightMenuView = null;
	private ListView rightMenuMessagesListView = null;
	private ConversationListAdapter rightMenuMessagesAdapter = null;
	private ProgressBar rightMenuMessagesProgress = null;
	private TextView rightMenuMessagesEmpty = null;
	private TextView rightMenuMessagesError = null;
	/**
	 * Next page to request, starting at 1; refreshData resets it and each successful load
	 * increments it.
	 */
	private int page = 1;
	/**
	 * Started in onCreate and stopped in onDestroy; it runs both the list and delete requests and
	 * delivers their listener callbacks.
	 */
	private SpiceManager contentManager = new SpiceManager(GsonSpringAndroidSpiceService.class);
	/**
	 * Set once a page comes back empty, which stops scroll-triggered loads until refreshData
	 * clears it.
	 */
	private boolean readedAll = false;
	/**
	 * Keeps the scroll listener from starting a second load while one is still pending.
	 */
	private boolean inProgress = false;
	/**
	 * The last list request, kept so refreshData and a confirmed delete can cancel it.
	 */
	private ConversationsGetRequest conversationsGetRequest = null;
	/**
	 * List footer shown while a further page loads, so existing rows stay visible.
	 */
	private RelativeLayout containerProgressBar = null;

	/**
	 * Each of the three bus events (login, logout, explicit refresh) reloads the list from its
	 * first page.
	 */
	@Subscribe
	public void refresh(LoggedInEvent event) {
		refreshData();
	}

	@Subscribe
	public void refresh(LoggedOutEvent event) {
		refreshData();
	}

	@Subscribe
	public void refresh(MessagesNeedRefreshEvent event) {
		refreshData();
	}

	public void refreshData() {
		// Cancelling first keeps a late result from appending to the cleared list;
		// ConversationListener ignores the resulting cancellation failure.
		if(conversationsGetRequest != null){
			contentManager.cancel(conversationsGetRequest);
		}
		
		inProgress = false;
		readedAll = false;
		page = 1;
		if (rightMenuMessagesAdapter != null) {
			rightMenuMessagesAdapter.removeAll();
		}
		getConversations();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The bus registration here is undone in onDestroy; because the instance is retained, both
		// run once while onCreateView may run again.
		super.onCreate(savedInstanceState);
		contentManager.start(getActivity());
		userData = SharedUserData.getInstance(getActivity());
		BusProvider.getInstance().register(this);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rightMenuView = inflater.inflate(R.layout.menu_messages, container, false);
		// Inflated without a parent because it is attached to the list as a footer in setupViews.
		containerProgressBar = (RelativeLayout) inflater.inflate(R.layout.list_footer, null);

		// Views and the adapter must exist before refreshData, since getConversations picks which
		// spinner to show from the adapter's row count.
		setupViews();
		refreshData();
		return rightMenuView;
	}

	@Override
	public void onDestroy() {
		contentManager.shouldStop();
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * When the user is not logged in, no request is sent: spinners are hidden, rows are cleared
	 * and inProgress keeps its value.
	 */
	private void getConversations() {
		if (LoginController.getInstance(getActivity()).isLogged()) {
			if (rightMenuMessagesEmpty != null) {
				rightMenuMessagesEmpty.setVisibility(View.GONE);
			}
			// Empty list shows the full-area spinner; otherwise the footer spinner. For example,
			// page 1 after a refresh uses the full-area spinner, and page 2 uses the footer.
			if (rightMenuMessagesAdapter != null && rightMenuMessagesAdapter.getCount() == 0) {
				if (rightMenuMessagesProgress != null) {
					rightMenuMessagesProgress.setVisibility(View.VISIBLE);
				}
			} else {
				if (containerProgressBar != null) {
					containerProgressBar.setVisibility(View.VISIBLE);
				}
			}
			inProgress = true;
			// Requests the current page for the user id held in SharedUserData.
			conversationsGetRequest = new ConversationsGetRequest(page, userData.getUser().getUserId());
			contentManager.execute(conversationsGetRequest, new ConversationListener());
		} else {
			if (rightMenuMessagesProgress != null) {
				rightMenuMessagesProgress.setVisibility(View.GONE);
			}
			if (rightMenuMessagesAdapter != null) {
				rightMenuMessagesAdapter.removeAll();
			}
		}
	}

	private class ConversationListener implements RequestListener<Conversations> {
		@Override
		public void onRequestFailure(SpiceException ex) {
			// Cancellations come from refreshData or a delete confirmation and must not show the
			// error text.
			if (!(ex instanceof RequestCancelledException)) {
				if (rightMenuMessagesAdapter.getCount() > 0) {
					rightMenuMessagesEmpty.setVisibility(View.GONE);
					rightMenuMessagesError.setVisibility(View.GONE);
				}

				containerProgressBar.setVisibility(View.GONE);

				// The error text appears only when there are no rows to show.
				rightMenuMessagesError.setVisibility(rightMenuMessagesAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
				rightMenuMessagesProgress.setVisibility(View.GONE);
				rightMenuMessagesEmpty.setVisibility(View.GONE);

				// When RequestHelper.errorHandle returns false, inProgress is cleared after 10
				// seconds so scrolling can retry. When it returns true, inProgress stays set until
				// refreshData or a delete confirmation resets it.
				if (!RequestHelper.errorHandle(ex, getActivity())) {
					// Allow another load attempt only after a delay
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							inProgress = false;
						}
					}, 10000);
				}

			}

		}

		@Override
		public void onRequestSuccess(Conversations c) {
			rightMenuMessagesError.setVisibility(View.GONE);
			containerProgressBar.setVisibility(View.GONE);
			rightMenuMessagesProgress.setVisibility(View.GONE);

			// An empty page marks the end. For example, pages 1 and 2 return rows and page 3
			// returns none, so readedAll becomes true and no page 4 is requested.
			if (c.getConversations().size() == 0) {
				readedAll = true;
			}
			// On page 1 the old rows are dropped, so a refresh replaces the list instead of
			// appending to it.
			if (page == 1) {
				rightMenuMessagesAdapter.removeAll();
			}
			rightMenuMessagesAdapter.addAll(c.getConversations());
			page++;
			inProgress = false;
			if (rightMenuMessagesAdapter.getCount() > 0) {
				rightMenuMessagesEmpty.setVisibility(View.GONE);
			} else {
				rightMenuMessagesEmpty.setVisibility(View.VISIBLE);
			}
			
			// The unread count is computed by the adapter over every row loaded so far.
			BusProvider.getInstance().post(new UpdateMessageCountEvent(rightMenuMessagesAdapter.getUnreadedMessagesCount()));
		}
	}

	/**
	 * Removes its conversation from the adapter only after the server confirms the delete.
	 */
	private class ConversationDeleteListener implements RequestListener<BasicMessageResponse> {
		Conversation conversation = null;

		public ConversationDeleteListener(Conversation conversation) {
			this.conversation = conversation;
		}

		@Override
		public void onRequestFailure(SpiceException arg0) {
			// Restores the list that the delete confirmation hid behind the spinner.
			rightMenuMessagesListView.setVisibility(View.VISIBLE);
			rightMenuMessagesProgress.setVisibility(View.GONE);
			AppMsg.makeText(getActivity(), R.string.fragment_menu_conversations__delete_failed, AppMsg.STYLE_ALERT).show();
		}

		@Override
		public void onRequestSuccess(BasicMessageResponse b) {
			rightMenuMessagesAdapter.remove(conversation);
			if (rightMenuMessagesAdapter.getCount() == 0) {
				rightMenuMessagesEmpty.setVisibility(View.VISIBLE);
			}

			rightMenuMessagesListView.setVisibility(View.VISIBLE);
			rightMenuMessagesProgress.setVisibility(View.GONE);
		}
	}

	private void setupViews() {
		rightMenuMessagesError = (TextView) rightMenuView.findViewById(R.id.menu_messages_error);
		rightMenuMessagesError.setVisibility(View.GONE);

		rightMenuMessagesEmpty = (TextView) rightMenuView.findViewById(R.id.menu_messages_empty);
		rightMenuMessagesEmpty.setVisibility(View.GONE);

		rightMenuMessagesListView = (ListView) rightMenuView.findViewById(R.id.activity_menu_messages__listview);

		// The footer is added before setAdapter, which older Android versions require. Passing
		// false makes it unselectable, so clicks never reach the footer position.
		rightMenuMessagesListView.addFooterView(containerProgressBar, null, false);
		containerProgressBar.setVisibility(View.GONE);

		// The adapter starts empty; rows arrive only through ConversationListener.
		rightMenuMessagesAdapter = new ConversationListAdapter(getActivity().getBaseContext(), new ArrayList<Conversation>());
		rightMenuMessagesListView.setAdapter(rightMenuMessagesAdapter);
		rightMenuMessagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				FlurryAgent.logEvent(getResources().getString(R.string.analytics_conversation_menu_open_conversation_label));
				Intent intent = new Intent(getActivity(), ConversationActivity.class);
				AnnouncementForConversation annConv = new AnnouncementForConversation();
				annConv.setPrice(rightMenuMessagesAdapter.getItem(arg2).getPrice());
				annConv.setTitle(rightMenuMessagesAdapter.getItem(arg2).getAnnouncementTitle());
				annConv.setConversationId(rightMenuMessagesAdapter.getItem(arg2).getConversationId());
				annConv.setThumbUrl(rightMenuMessagesAdapter.getItem(arg2).getThumbUrl());
				annConv.setAnnouncementId(rightMenuMessagesAdapter.getItem(arg2).getAnnouncementId());
				annConv.setCategoryId(rightMenuMessagesAdapter.getItem(arg2).getAnnouncemenCategoryId());
				annConv.setPhone(rightMenuMessagesAdapter.getItem(arg2).getRecipientPhone());
				annConv.setUsername(rightMenuMessagesAdapter.getItem(arg2).getLastMessage().getAuthorContact());

				intent.putExtra("conversationId", rightMenuMessagesAdapter.getItem(arg2).getConversationId());
				intent.putExtra("announcementConversation", annConv);
				startActivity(intent);

			}
		});

		rightMenuMessagesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
				new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setCustomTitle(null)
						.setMessage(getActivity().getString(R.string.fragment_menu_conversations__do_you_want_to_delete))
						.setPositiveButton(getActivity().getString(R.string.fragment_menu_conversations__do_you_want_to_delete__yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The pending page load is cancelled and inProgress reset,
										// so its result cannot refill the list while the delete
										// runs.
										contentManager.cancel(conversationsGetRequest);
										inProgress = false;
										containerProgressBar.setVisibility(View.GONE);
										rightMenuMessagesProgress.setVisibility(View.VISIBLE);
										rightMenuMessagesListView.setVisibility(View.GONE);

										contentManager.execute(
												new ConversationsDeleteRequest(userData.getUser().getUserId(), rightMenuMessagesAdapter.getItem(
														pos).getConversationId()), new ConversationDeleteListener(rightMenuMessagesAdapter
														.getItem(pos)));
									}
								})
						.setNegativeButton(getActivity().getString(R.string.fragment_menu_conversations__do_you_want_to_delete__no), null).show();
				return true;
			}
		});
		// Found before the scroll listener is set, because setting that listener calls onScroll at
		// once, which may reach getConversations.
		rightMenuMessagesProgress = (ProgressBar) rightMenuView.findViewById(R.id.activity_menu_messages__progress_bar);
		rightMenuMessagesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible; totalItemCount includes the footer. For
				// example, firstVisibleItem 0 plus visibleItemCount 5 meets totalItemCount 5, so
				// the next page loads unless a load is pending or all pages are read.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && !readedAll && !inProgress) {
					getConversations();
				}
			}
		});

	}
}
