package pl.mivelio.alegratka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pl.mivelio.alegratka.model.Conversation;
import pl.mivelio.alegratka.model.Message;
import pl.mivelio.alegratka.utils.ImageLoaderHelper;
import pl.renmenix.alegratka.R;

public class ConversationListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Conversation> elements;
	private final ImageLoader imageLoader;

	public ConversationListAdapter(Context context, ArrayList<Conversation> data) {
		this.context = context;
		// Keeps the caller's list itself, so add, remove and clear change it too.
		this.elements = data;
		imageLoader = ImageLoaderHelper.getImageLoaderInstance(context);
	}

	public void addAll(List<Conversation> conversations) {
		elements.addAll(conversations);
		notifyDataSetChanged();
	}

	public void remove(Conversation conversation) {
		elements.remove(conversation);
		notifyDataSetChanged();
	}

	public void removeAll() {
		elements.clear();
		notifyDataSetChanged();
	}

	/**
	 * Sums the unread counts of the loaded conversations only.
	 */
	public int getUnreadedMessagesCount() {
		int count = 0;
		for (Conversation conversation : elements) {
			count += conversation.getUnreadCount();
		}
		return count;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Conversation getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused. Every field below is set on each call, so no values from an
		// earlier row remain.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_conversation, parent, false);
		}
		Conversation conversation = elements.get(position);
		// Each conversation needs a last message; its content and author fill the row.
		Message last = conversation.getLastMessage();
		ImageView image = (ImageView) convertView.findViewById(R.id.item_conversation__image);
		image.setTag(conversation.getThumbUrl());
		imageLoader.displayImage(conversation.getThumbUrl(), image, ImageLoaderHelper.getDisplayImageCacheOptions());
		((TextView) convertView.findViewById(R.id.item_conversation__title)).setText(conversation.getAnnouncementTitle());
		((TextView) convertView.findViewById(R.id.item_conversation__message)).setText(last.getContent());
		((TextView) convertView.findViewById(R.id.item_conversation__author)).setText(last.getAuthorContact());
		TextView unread = (TextView) convertView.findViewById(R.id.item_conversation__unread);
		unread.setText(String.valueOf(conversation.getUnreadCount()));
		// GONE removes the badge's space when nothing is unread.
		unread.setVisibility(conversation.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
