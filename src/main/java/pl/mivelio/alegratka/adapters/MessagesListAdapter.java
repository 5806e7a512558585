/*
 * Adapter for a conversation: each message row shows the content, the author contact and a
 * friendly date, aligned to the end when the signed-in user wrote it and to the start otherwise.
 * The backing list is the one passed in; addItem and addAll append to it and notify observers.
 */
package pl.mivelio.alegratka.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.model.Message;
import pl.mivelio.alegratka.model.User;
import pl.mivelio.alegratka.utils.StringDateTimeToFriendlyString;
import pl.renmenix.alegratka.R;

public class MessagesListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Message> elements;

	public MessagesListAdapter(Context context, ArrayList<Message> data) {
		this.context = context;
		this.elements = data;
	}

	public void addItem(Message message) {
		elements.add(message);
		notifyDataSetChanged();
	}

	public void addAll(List<Message> messages) {
		elements.addAll(messages);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Message getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
		}
		Message message = elements.get(position);
		// Read for every row; a null user means no one is signed in, and every message then aligns
		// to the start.
		User user = SharedUserData.getInstance(context).getUser();
		// Compares ids with equals, so a signed-in user must have a non-null id.
		boolean own = user != null && user.getUserId().equals(message.getAuthorId());
		((LinearLayout) convertView).setGravity(own ? Gravity.END : Gravity.START);
		((TextView) convertView.findViewById(R.id.item_message__content)).setText(message.getContent());
		((TextView) convertView.findViewById(R.id.item_message__author)).setText(message.getAuthorContact());
		((TextView) convertView.findViewById(R.id.item_message__date))
				.setText(StringDateTimeToFriendlyString.Convert(message.getDate(), context));
		return convertView;
	}
}
