/*
 * Feeds announcements to a staggered grid using its own elements list rather than ArrayAdapter's
 * storage, so getItem, getCount and getView all read elements. addAll skips announcements whose id
 * is already present, which lets repeated result pages merge without duplicates. Each cell shows
 * the name with formatted price, the price alone, and a thumbnail that ImageLoader loads into a
 * ScaleImageView. The view is sized from the announcement's thumb dimensions, or to a fixed square
 * when there is no thumb URL. The constructor also loads the categories list through
 * SharedUserData and generates its array.
 */
package pl.mivelio.alegratka.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pl.mivelio.alegratka.data.SharedUserData;
import pl.mivelio.alegratka.model.Announcement;
import pl.mivelio.alegratka.model.Categories;
import pl.mivelio.alegratka.utils.ImageLoaderHelper;
import pl.mivelio.alegratka.views.ScaleImageView;
import pl.renmenix.alegratka.R;

public class StaggeredAdapter extends ArrayAdapter<Announcement>
{

	private final LayoutInflater layoutInflator;
	private ArrayList<Announcement> elements = null;
	private Context context = null;
	private ImageLoader mLoader = null;
	private SharedUserData userData = null;
	private Categories categoriesList = null;

	public StaggeredAdapter(Context ctx, int rowLayoutId)
	{
		super(ctx, rowLayoutId);

		context = ctx;

		layoutInflator = LayoutInflater.from(getContext());
		elements = new ArrayList<Announcement>();
		mLoader = ImageLoaderHelper.getImageLoaderInstance(ctx);
		userData = SharedUserData.getInstance(context);
		
		categoriesList = userData.getCategoriesList(context);
		categoriesList.generateCategoriesArray(context);
		
	}

	public ArrayList<Announcement> getElements()
	{
		return elements;
	}

	/**
	 * Clears only the local list and does not notify, so the caller refreshes the view.
	 */
	public void removeAll()
	{
		elements.clear();
	}

	/**
	 * Each incoming announcement is checked by id against every stored one. Repeats inside the
	 * incoming list are dropped too, because the first copy is already stored. For example, stored
	 * ids 1 and 2 plus incoming 2, 3 and 3 give 1, 2 and 3. No refresh is triggered here.
	 */
	public void addAll(List<Announcement> announcementList)
	{
		for (Announcement e : announcementList)
		{
			boolean add = true;
			for (Announcement annLocal : elements)
			{
				if (annLocal.getAnnouncementId().equals(e.getAnnouncementId()))
				{
					add = false;
				}
			}
			if (add)
			{
				elements.add(e);
			}
		}
	}

	@Override
	public Announcement getItem(int pos)
	{
		return elements.get(pos);
	}

	@Override
	public int getCount()
	{
		// Size 0 reports 0, size 2 reports 3 (position 2 is hidden), and size 3 or more reports
		// the real size.
		if (elements == null) return 0;

		// One or two items are reported as three; the extra cells are hidden in getView
		if(elements.size() == 1 || elements.size() == 2)
			return 3;
		else
			return elements.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = layoutInflator.inflate(R.layout.fragment_search_staggered_announcement, null);

			// Creates a ViewHolder and store references to the children views
			final ViewHolder holder = new ViewHolder();
			holder.imageView = (ScaleImageView)convertView.findViewById(R.id.announcement_image);
			holder.titleTextView = (TextView)convertView.findViewById(R.id.announcement_title);
			holder.priceTextView = (TextView)convertView.findViewById(R.id.announcement_price);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder)convertView.getTag();
		// Positions at or past the real size exist only because getCount pads to three. Those
		// cells are set to GONE and skip binding.
		if(position < elements.size())
		{
			// Required because a recycled view may have been hidden as padding earlier.
			convertView.setVisibility(View.VISIBLE);
			
			Announcement currentObject = elements.get(position);
			
			// Html.fromHtml renders any markup in the name and price strings.
			holder.titleTextView.setText(Html.fromHtml(currentObject.getName() + " " + currentObject.getFormattedPrice()));
			holder.priceTextView.setText(Html.fromHtml(currentObject.getFormattedPrice()));

			
			// A null or empty thumb URL gets a fixed 324 by 324 square and an empty tag and URL.
			if(currentObject.getThumbUrl() == null || "".equals(currentObject.getThumbUrl()))
			{
				holder.imageView.setDimensions(324, 324);
				holder.imageView.setTag("");
				mLoader.displayImage("", holder.imageView);
			}
			else
			{
				// The tag records which thumb URL the recycled view was last bound to.
				holder.imageView.setTag(currentObject.getThumbUrl());
				holder.imageView.setDimensions(currentObject.getThumbWidth(), currentObject.getThumbHeight());
				mLoader.displayImage(currentObject.getThumbUrl(), holder.imageView);
			}
		}
		else
			convertView.setVisibility(View.GONE);
		
		return convertView;
	}

	/**
	 * Caches the three child views so that recycled cells skip findViewById.
	 */
	static class ViewHolder
	{
		ScaleImageView imageView;
		TextView titleTextView;
		TextView priceTextView;
	}

}
