/*
 * Shows the user's announcements for sale, each row with title, visit count and feature points.
 * Row taps go to editing and the points button to adding points, both through an
 * AlegratkaSellListener. The adapter holds the list passed in: addAll appends to it, removeAll
 * clears it, and both refresh the view.
 */
package pl.mivelio.alegratka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mivelio.alegratka.fragments.AlegratkaSellListener;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;
import pl.renmenix.alegratka.R;

public class AlegratkaSellAdapter extends BaseAdapter {
    /**
     * Package-private and the caller's own list, so changes made outside the adapter appear after
     * notifyDataSetChanged.
     */
    ArrayList<Announcement> elements = null;
    Context context = null;
    AlegratkaSellListener listener = null;

    public AlegratkaSellAdapter(Context context, ArrayList<Announcement> data) {
        this.elements = data;
        this.context = context;
    }

    public void setAlegratkaSellListener(AlegratkaSellListener sellListener) {
        this.listener = sellListener;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Announcement getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not announcement ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Announcement announcement = elements.get(position);

        // Rows are inflated only when no recycled view is given, with their child views cached in
        // a holder set as the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_fragment_alegratka_sell, null);
            AnnouncementSellHolder holder = new AnnouncementSellHolder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id.item_fragment_alegratka_sell__title);
            holder.countTextView = (TextView) convertView.findViewById(R.id.item_fragment_alegratka_sell__viewcount);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.item_fragment_alegratka_sell__container);
            holder.addPointsImageButton = (ImageButton) convertView.findViewById(R.id.item_fragment_alegratka_add_points);
            holder.pointsTextView = (TextView) convertView.findViewById(R.id.item_fragment_alegratka_sell__points);
            convertView.setTag(holder);
        }

        AnnouncementSellHolder holder = (AnnouncementSellHolder) convertView.getTag();
        // Points are shown as the number plus a pkt suffix, so 15 is displayed as 15 pkt.
        holder.pointsTextView.setText(announcement.getFeaturePoints() + " pkt");
        holder.nameTextView.setText(announcement.getName());
        // String.valueOf keeps setText from reading the visit count as a string resource id.
        holder.countTextView.setText(String.valueOf(announcement.getVisits()));
        // Listeners are set on every bind so recycled rows act on the current announcement; with
        // no listener set, taps do nothing.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.editAnnouncement(announcement);
                }
            }
        });
        holder.addPointsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.addPoints(announcement);
                }
            }
        });
        return convertView;
    }

    static class AnnouncementSellHolder {
        TextView nameTextView;
        TextView countTextView;
        TextView pointsTextView;
        RelativeLayout container;
        ImageButton addPointsImageButton;
    }

    /**
     * Appends the announcements from the given wrapper and refreshes the list.
     */
    public void addAll(Announcements announcements) {
        this.elements.addAll(announcements.getAnnouncementsList());
        notifyDataSetChanged();
    }

    public void removeAll() {
        this.elements.clear();
        notifyDataSetChanged();
    }

}
