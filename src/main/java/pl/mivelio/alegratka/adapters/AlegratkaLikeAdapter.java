/*
 * Feeds a list of favourited announcements to a list view, one row each with title, thumbnail,
 * price and a heart button. Tapping a row opens AnnouncementActivity with the whole current list
 * so the user can page through it. Tapping the heart hides it and asks the registered
 * AlegratkaLikeListener to flip the favourite state read from FavouritesController. addAll and
 * removeAll change the list passed to the constructor, then refresh the view.
 */
package pl.mivelio.alegratka.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import pl.mivelio.alegratka.activities.AnnouncementActivity;
import pl.mivelio.alegratka.controllers.FavouritesController;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Announcements;
import pl.mivelio.alegratka.utils.ImageLoaderHelper;
import pl.renmenix.alegratka.R;

public class AlegratkaLikeAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, so changes made outside the adapter appear after the next
	 * notifyDataSetChanged.
	 */
	private ArrayList<Announcement> elements = null;
	private Context context = null;
	private AlegratkaLikeListener listener = null;

	private ImageLoader imageLoader = null;
	
	public AlegratkaLikeAdapter(Context context, ArrayList<Announcement> data) {
		this.elements = data;
		this.context = context;
		imageLoader = ImageLoaderHelper.getImageLoaderInstance(context);
	}

	public void setAlegratkaLikeListener(AlegratkaLikeListener sellListener) {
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
		// Ids are positions, not announcement ids, so they do not follow an item once the list is
		// cleared and refilled.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Announcement announcement = elements.get(position);
		
		// A row is inflated only when there is none to recycle; its child views are found once and
		// cached in a holder stored as the row's tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_fragment_alegratka_like, null);
			AnnouncementSellHolder holder = new AnnouncementSellHolder();
			holder.nameTextView = (TextView) convertView.findViewById(R.id.item_fragment_alegratka_like__title);
			holder.favButton = (ImageView) convertView.findViewById(R.id.item_fragment_alegratka_like__clear_favbutton);
			holder.imageView = (ImageView) convertView.findViewById(R.id.item_fragment_alegratka_like__image);
			holder.priceTextView = (TextView) convertView.findViewById(R.id.item_fragment_alegratka_like__price);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_fragment_alegratka_like__clear_progress);
			holder.announcementContainer = (RelativeLayout) convertView.findViewById(R.id.item_fragment_alegratka_like__container);
			convertView.setTag(holder);
		}

		AnnouncementSellHolder holder = (AnnouncementSellHolder) convertView.getTag();
		holder.nameTextView.setText(announcement.getName());
		// The image view is tagged with the URL being loaded into it before the load starts.
		holder.imageView.setTag(announcement.getThumbUrl());
		imageLoader.displayImage(announcement.getThumbUrl(), holder.imageView, ImageLoaderHelper.getDisplayImageCacheOptions());
		holder.priceTextView.setText(announcement.getFormattedPrice());
		// A recycled row may still have a heart hidden by an earlier tap, so it is shown again on
		// every bind.
		holder.favButton.setVisibility(View.VISIBLE);
		
		// The heart colour follows the current favourite state: pink when favourited, grey
		// otherwise.
		if(FavouritesController.getInstance().isFav(announcement.getAnnouncementId())) {
			holder.favButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_pink));
		} else {
			holder.favButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_grey));
		}
		
		// Click handlers are set again on every bind so a recycled row acts on the announcement
		// now at this position.
		holder.announcementContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent announcementIntent = new Intent(context, AnnouncementActivity.class);
				announcementIntent.putExtra("announcement", announcement);
				Announcements ann = new Announcements();
				// The extras hold the full list wrapped in Announcements, the tapped index and
				// downloadMore set to false, so the detail screen pages only through these items.
				ann.setAnnouncementsList(elements);
								
				announcementIntent.putExtra("announcements", ann);
				announcementIntent.putExtra("announcementPosition", position);
				announcementIntent.putExtra("downloadMore", false);
				context.startActivity(announcementIntent);
			}
		});
		
		holder.favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The heart hides at once, and the request asks for the opposite of the current
				// state: a favourited item gets setLike(false), any other item gets setLike(true).
				v.setVisibility(View.GONE);
				if(listener != null) {
					if(FavouritesController.getInstance().isFav(announcement.getAnnouncementId())) {
						listener.setLike(false, announcement);
					} else {
						listener.setLike(true, announcement);
					}
				}
			}

		});
		
		return convertView;
	}

	static class AnnouncementSellHolder {
		TextView nameTextView;
		ImageView imageView;
		TextView priceTextView;
		ImageView favButton;
		ProgressBar progressBar;
		RelativeLayout announcementContainer;
	}

	/**
	 * Appends the given announcements after the existing ones and redraws the list.
	 */
	public void addAll(Announcements announcements){
		this.elements.addAll(announcements.getAnnouncementsList());
		notifyDataSetChanged();
	}
	
	public void removeAll(){
		this.elements.clear();
		notifyDataSetChanged();
	}

}
