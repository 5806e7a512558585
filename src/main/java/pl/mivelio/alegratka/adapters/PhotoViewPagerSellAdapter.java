/*
 * Pages the photos chosen for a sell listing, and can also build the same photo view outside a
 * pager. Each pager page is inflated, attached and bound by the inner PhotoWrapper. The wrapper
 * loads the big image with fading display options and shows a delete button. It forwards clicks to
 * the optional SellListener: a page click opens the photo URL, and a delete click passes the page
 * position and the photo's saved flag. getNotUploadedCount and getServerId both read each photo's
 * isSaved flag to tell uploaded photos from local ones.
 */
package pl.mivelio.alegratka.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pl.mivelio.alegratka.model.Photo;
import pl.mivelio.alegratka.utils.ImageLoaderHelper;
import pl.renmenix.alegratka.R;

/**
 * Pager adapter for sell fragments, handles de/attaching layouts, distributing
 * data etc.
 */
public class PhotoViewPagerSellAdapter extends PagerAdapter
{

	/**
	 * Photo items
	 */
	private List<Photo> photosList = null;

	/**
	 * Instance of the ImageLoader
	 */
	private ImageLoader imageLoader = null;

	/**
	 * DisplayImageOptions for photos
	 */
	private DisplayImageOptions options = null;

	/**
	 * Activity that creates this adapter
	 */
	private Activity activity = null;

	/**
	 * Listener for various actions on sell fragment
	 */
	private SellListener sellListener = null;

	/**
	 * Uses the fade variant of the display options, unlike the gallery adapter.
	 */
	public PhotoViewPagerSellAdapter(Activity activity)
	{
		this.activity = activity;
		this.photosList = new ArrayList<Photo>();
		imageLoader = ImageLoaderHelper.getImageLoaderInstance(activity.getApplicationContext());
		options = ImageLoaderHelper.getDisplayImageOptionsFade();
	}

	/**
	 * Set listener
	 * 
	 * @param sellListener
	 *            listener
	 */
	public void setSellListener(SellListener sellListener)
	{
		this.sellListener = sellListener;
	}

	/**
	 * Return all photos stored in gallery
	 * 
	 * @return photos
	 */
	public List<Photo> getAll()
	{
		return photosList;
	}

	/**
	 * Add photo to list and update everything
	 * 
	 * @param photo
	 *            photo
	 */
	public void addPhoto(Photo photo)
	{
		photosList.add(photo);
		notifyDataSetChanged();
	}

	/**
	 * Add all photos from List to list
	 * 
	 * @param photos
	 *            photo list
	 */
	public void addPhotos(List<Photo> photos)
	{
		if (photos != null && photos.size() > 0)
		{
			photosList.addAll(photos);
			notifyDataSetChanged();
		}
	}

	/**
	 * Get photo object
	 * 
	 * @param position
	 *            photo position
	 * @return photo object
	 */
	public Photo get(int position)
	{
		return photosList.get(position);
	}

	@Override
	public int getCount()
	{
		// Has no null guard. The constructor always creates the list, and clear only empties it.
		return photosList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position)
	{
		LayoutInflater inflater = (LayoutInflater)collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Boolean isLandscape = false;
		View view = inflater.inflate(R.layout.fragment_sell_photo, null);
		collection.addView(view);
		// The page position doubles as the photo id that the delete callback reports.
		PhotoWrapper photo = new PhotoWrapper(view, isLandscape, position);
		photo.addPhoto(photosList.get(position));

		return view;
	}

	class PhotoWrapper
	{
		private ImageView deletePhotoButton;
		private ImageView photoImage;
		private View photoView;
		private Integer photoId;
		private Boolean isSaved;

		public PhotoWrapper(View photoView, Boolean isLandscape, Integer photoId)
		{
			this.photoImage = (ImageView)photoView.findViewById(R.id.fragment_sell_photo__imageview);
			this.photoView = photoView;
			this.deletePhotoButton = (ImageView)photoView.findViewById(R.id.fragment_sell_photo__delete_button);
			this.photoId = photoId;
		}

		/**
		 * Turns the page into an add-photo placeholder: grey background, cover drawable, hidden
		 * delete button, and a click that calls SellListener.addPhoto.
		 */
		public void showAddButton()
		{
			photoImage.setBackgroundColor(Color.parseColor("#EDEDEF"));
			photoImage.setImageResource(R.drawable.cover_foto);
			photoImage.setScaleType(ScaleType.CENTER_INSIDE);
			deletePhotoButton.setVisibility(View.GONE);

			photoView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view)
				{
					if (sellListener != null)
					{
						sellListener.addPhoto();
					}
				}
			});

		}

		public void addPhoto(final Photo photo)
		{
			// The saved flag is captured at bind time, so deletePhoto reports the state the photo
			// had when the page was built.
			this.isSaved = photo.isSaved();

			// The white background and visible delete button undo the placeholder look that
			// showAddButton sets.
			photoImage.setBackgroundColor(Color.parseColor("#FFFFFF"));
			deletePhotoButton.setVisibility(View.VISIBLE);
			deletePhotoButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					if (sellListener != null)
					{
						sellListener.deletePhoto(photoId, isSaved);
					}

				}
			});

			photoImage.setScaleType(ScaleType.CENTER_INSIDE);
			imageLoader.displayImage(photo.getBigPhoto(), photoImage, options);

			photoView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view)
				{
					if (sellListener != null)
					{
						sellListener.openPhoto(photo.getBigPhoto());
					}
				}
			});
		}
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object object)
	{

		collection.removeView((View)object);

	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{

		return view == object;

	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	public void remove(int currentItem)
	{
		photosList.remove(currentItem);

	}

	/**
	 * Builds a detached view from the wrapped layout using the given context. It is not added to
	 * any container, but it is bound exactly like a pager page.
	 */
	public View getView(Context context, int position)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fragment_sell_photo_wrapped, null);
		PhotoWrapper photo = new PhotoWrapper(view, false, position);
		photo.addPhoto(photosList.get(position));

		return view;
	}

	/**
	 * Empties the list without notifying the pager, so the caller refreshes it.
	 */
	public void clear()
	{
		this.photosList.clear();
	}

	/**
	 * Counts the photos whose isSaved is false; for example, saved, local, local gives 2.
	 */
	public int getNotUploadedCount()
	{
		int result = 0;
		for (Photo p : photosList)
		{
			if (!p.isSaved())
			{
				result++;
			}
		}
		return result;
	}

	/**
	 * result tracks the 1-based index in the whole list, and loopPosition counts only saved
	 * photos. The method returns the list index of the position-th saved photo, counted from 0.
	 * For local, saved, saved with position 1, the loop returns 3. If no saved photo matches, it
	 * returns size plus 1.
	 */
	public int getServerId(int position)
	{
		int result = 1;
		int loopPosition = 0;
		for (Photo p : photosList)
		{
			if (p.isSaved())
			{
				if (loopPosition == position)
				{
					return result;
				}

				loopPosition++;
			}

			result++;
		}

		return result;
	}
}
