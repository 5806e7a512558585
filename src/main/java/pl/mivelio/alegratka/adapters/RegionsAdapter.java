/*
 * Lists regions by name, backed by the caller's ArrayList, which the adapter keeps and changes in
 * place. getView reuses rows through a GroupHolder tag and binds each row's name text and
 * indicator button to that row's Region. Clicking the indicator asks the RegionListener to open
 * the region. Clicking the name either opens the region or sets it as the chosen one, depending on
 * setOpenRegionOnClick. Item ids come from Region.getId.
 */
package pl.mivelio.alegratka.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.mivelio.alegratka.interfaces.RegionListener;
import pl.mivelio.alegratka.model.Region;
import pl.renmenix.alegratka.R;

public class RegionsAdapter extends BaseAdapter
{

	private Context context = null;
	private ArrayList<Region> groups = null;
	private RegionListener regionListener = null;
	private boolean openRegionOnClick = false;

	
	
	/**
	 * The list is stored as given, so addItem and addAll also change the caller's list.
	 */
	public RegionsAdapter(Context ctx, ArrayList<Region> regions)
	{
		context = ctx;
		groups = regions;
	}
	
	public ArrayList<Region> getElements()
	{
		return groups;
	}

	/**
	 * Unimplemented, only for compatibility
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	public void addItem(Region region)
	{
		groups.add(region);
		notifyDataSetChanged();
	}
	
	public void addAll(List<Region> regions)
	{
		groups.addAll(regions);
		notifyDataSetChanged();
		
	}

	/**
	 * Unimplemented, only for compatibility
	 */
	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public int getCount()
	{
		return groups.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return groups.get(pos);
	}

	@Override
	public long getItemId(int position)
	{
		// hasStableIds returns true, which relies on these region ids staying fixed per item.
		return groups.get(position).getId();
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent)
	{
		final Region region = groups.get(pos);
		String group = region.getName();

		// Inflates and creates a holder only when no recycled row is offered.
		if (convertView == null)
		{
			LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.item_region, null);

			// Creates a ViewHolder and store references to the two children
			// views
			GroupHolder holder = new GroupHolder();
			holder.nameTextView = (TextView)convertView.findViewById(R.id.category_title);
			holder.indicator = (ImageButton)convertView.findViewById(R.id.category_indicator);

			convertView.setTag(holder);
		}

		GroupHolder holder = (GroupHolder)convertView.getTag();
		
		// Listeners are replaced on every bind, so a recycled row always reports the region it
		// currently shows.
		holder.nameTextView.setText(group);
		
		holder.nameTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (regionListener != null)
				{
					// The flag is read at click time, so changing it affects rows that are already
					// bound.
					if (openRegionOnClick)
					{
						regionListener.openRegion(region);
					}
					else
					{
						regionListener.setRegion(region);
					}
				}
				
			}
		});
		
		holder.indicator.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (regionListener != null)
				{
					regionListener.openRegion(region);
				}
			}
		});

		return convertView;
	}
	
	public void setRegionListener(RegionListener regionListener)
	{
		this.regionListener = regionListener;
	}

	static class GroupHolder
	{
		TextView nameTextView;
		ImageButton indicator;
	}
	
	public void setOpenRegionOnClick(boolean openRegion)
	{
		this.openRegionOnClick = openRegion;
	}
	

}
