/*
 * Lists announcements with an image, title and description, and passes row taps and the clear
 * button to an AlegratkaWriteListener for editing and deleting. The image is taken from the
 * thumbnail if there is one, otherwise from the first photo's big image. addAll, removeAll and
 * remove(id) change the list given to the constructor in place, then refresh the view.
 */
package pl.mivelio.alegratka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.utils.ImageLoaderHelper;
import pl.renmenix.alegratka.R;

public class AlegratkaWriteAdapter extends BaseAdapter {
    /**
     * The caller's list, changed in place by the methods below.
     */
    private ArrayList<Announcement> elements = null;
    private Context context = null;
    private AlegratkaWriteListener listener = null;
    private ImageLoader imageLoader = null;

    public AlegratkaWriteAdapter(Context context, ArrayList<Announcement> data) {
        this.elements = data;
        this.context = context;
        imageLoader = ImageLoaderHelper.getImageLoaderInstance(context);
    }

    public void setAlegratkaWriteListener(AlegratkaWriteListener sellListener) {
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

        // A row is inflated only when there is no recycled view; its child views are found once
        // and cached in a holder tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_fragment_alegratka_write, null);
            AnnouncementSellHolder holder = new AnnouncementSellHolder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id.item_fragment_alegratka_write__title);
            holder.clearButton = (ImageButton) convertView.findViewById(R.id.item_fragment_alegratka_write__clear_imagebutton);
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_fragment_alegratka_write__image);
            holder.descriptionTextView = (TextView) convertView.findViewById(R.id.item_fragment_alegratka_write__description);
            holder.clearProgress = (ProgressBar) convertView.findViewById(R.id.item_fragment_alegratka_write__clear_progress);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.item_fragment_alegratka_write__container);
            convertView.setTag(holder);
        }

        AnnouncementSellHolder holder = (AnnouncementSellHolder) convertView.getTag();
        // A recycled row may have its clear button hidden by an earlier tap, so the button is
        // shown again on each bind.
        holder.clearButton.setVisibility(View.VISIBLE);

        // Prefer the thumbnail, fall back to the first photo
        if (announcement.getThumbUrl() != null && !announcement.getThumbUrl().isEmpty()) {
            holder.imageView.setTag(announcement.getThumbUrl());
            imageLoader.displayImage(announcement.getThumbUrl(), holder.imageView, ImageLoaderHelper.getDisplayImageCacheOptions());
        } else if (announcement.getPhotos() != null && announcement.getPhotos().size() > 0) {
            holder.imageView.setTag(announcement.getPhotos().get(0).getBigPhoto());
            imageLoader.displayImage(announcement.getPhotos().get(0).getBigPhoto(), holder.imageView, ImageLoaderHelper.getDisplayImageCacheOptions());
        } else {
            // With no thumbnail and no photos, the tag and the load get an empty URL instead of
            // keeping the recycled row's previous one.
            holder.imageView.setTag("");
            imageLoader.displayImage("", holder.imageView, ImageLoaderHelper.getDisplayImageCacheOptions());
        }

        holder.nameTextView.setText(announcement.getName());
        holder.descriptionTextView.setText(announcement.getDescription());

        holder.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear button hides itself only when a listener takes the delete request;
                // without a listener the tap has no effect.
                if (listener != null) {
                    listener.deleteAnnouncement(announcement.getAnnouncementId());
                    v.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the row passes the whole announcement to the listener for editing.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openAnnouncementForEdit(announcement);
                }
            }
        });

        return convertView;
    }

    static class AnnouncementSellHolder {
        TextView nameTextView;
        ImageView imageView;
        TextView descriptionTextView;
        ImageButton clearButton;
        ProgressBar clearProgress;
        RelativeLayout container;
    }

    /**
     * Appends after the current items and refreshes the list.
     */
    public void addAll(Announcements announcements) {
        this.elements.addAll(announcements.getAnnouncementsList());
        notifyDataSetChanged();
    }

    public void removeAll() {
        this.elements.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes every item whose announcement id equals the given one, so ids 3, 7, 3 with remove(3)
     * leave only 7. Items are dropped through the iterator, because removing from the list inside
     * the loop would throw ConcurrentModificationException. The view is refreshed even when
     * nothing matched.
     */
    public void remove(Integer announcementId) {
        Iterator<Announcement> iter = elements.iterator();
        while (iter.hasNext()) {
            Announcement currentItem = iter.next();
            if (currentItem.getAnnouncementId().equals(announcementId)) {
                iter.remove();
            }
        }
        notifyDataSetChanged();
    }
}
