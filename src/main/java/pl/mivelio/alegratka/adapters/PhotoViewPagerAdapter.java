/*
 * Shows a list of photos as full-screen pages in a ViewPager. Photos are appended through addPhoto
 * or addPhotos, and both call notifyDataSetChanged so the pager re-reads getCount. For each page,
 * instantiateItem inflates a gallery layout, attaches it to the container and hands it to an inner
 * PhotoWrapper. The wrapper loads the photo's big image through the shared ImageLoader, using the
 * adapter's display options and current scale type, and routes page clicks to the optional
 * PhotoActionListener. The inflated view itself serves as the page key, so isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
package pl.mivelio.alegratka.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import pl.mivelio.alegratka.utils.AdHelper;
import pl.mivelio.alegratka.utils.ImageLoaderHelper;
import pl.renmenix.alegratka.R;

/**
 * Pager adapter for gallery, handles de/attaching layouts, distributing data
 * etc.
 */
public class PhotoViewPagerAdapter extends PagerAdapter
{
	/**
	 * Dummy item used for currently chosen ad mocks
	 */
	public static final String AD_MOCK_URL = "http://j.mp/widermobile";

	private static final int BANNER_POSITION = 1;
	private static final int BANNER_REPEAT = 6;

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
	 * Listener for various actions on photo
	 */
	private PhotoActionListener photoActionListener = null;

	/**
	 * How image is displayed inside each view pager element
	 */
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

	/**
	 * Should gallery show ads?
	 */
	private boolean showAds = false;

	/**
	 * The image loader is obtained with the application context. The photo list starts empty, so
	 * getCount returns 0 until photos are added.
	 */
	public PhotoViewPagerAdapter(Activity activity)
	{
		this.activity = activity;
		this.photosList = new ArrayList<Photo>();
		imageLoader = ImageLoaderHelper.getImageLoaderInstance(activity.getApplicationContext());
		options = ImageLoaderHelper.getDisplayImageOptions();
	}

	/**
	 * True only when the AdHelper check for this activity passes and setShowAds(true) has also
	 * been called.
	 */
	private boolean displayAds()
	{
		return AdHelper.showAds(activity) && showAds;

	}

	/**
	 * Set listener
	 * 
	 * @param photoActionListener
	 *            listener
	 */
	public void setPhotoActionListener(PhotoActionListener photoActionListener)
	{
		this.photoActionListener = photoActionListener;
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
		// Without this refresh the pager keeps its old count and never shows the appended page.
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
		// A null or empty list is ignored, so no refresh is triggered.
		if (photos != null && photos.size() > 0)
		{
			photosList.addAll(photos);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return photosList == null ? 0 : photosList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position)
	{

		LayoutInflater inflater = (LayoutInflater)collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Boolean isLandscape = false;

		// The view is inflated with a null parent and attached explicitly on the next line. The
		// returned view is also the key the pager passes back to destroyItem.
		View view = inflater.inflate(R.layout.item_gallery_photo_view, null);

		collection.addView(view);

		PhotoWrapper photo = new PhotoWrapper(view, isLandscape);
		// Position indexes photosList directly, so it must be below getCount.
		photo.addPhoto(photosList.get(position));

		return view;

	}

	/**
	 * Makes the mock visible and picks the landscape or portrait drawable from the activity's
	 * orientation at the moment of the call.
	 */
	private void setGoodMock(ImageView mockView)
	{
		mockView.setVisibility(View.VISIBLE);

		final Resources resources = activity.getResources();
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mockView.setImageResource(R.drawable.ad_mock_land);
		}
		else
		{
			mockView.setImageResource(R.drawable.ad_mock);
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
		// No adapter state is saved, so pages are rebuilt only from photosList.
		return null;
	}

	/**
	 * Read in PhotoWrapper.addPhoto, so only pages instantiated after this call use the new value.
	 */
	public void setScaleType(ScaleType scaleType)
	{
		this.scaleType = scaleType;
	}

	/**
	 * Binds one inflated page to one photo. As an inner class it reads the adapter's imageLoader,
	 * options, scaleType and listener.
	 */
	class PhotoWrapper
	{
		private ImageView photoImage;
		private View photoView;

		public PhotoWrapper(View photoView, Boolean isLandscape)
		{
			this.photoImage = (ImageView)photoView.findViewById(R.id.galleryImage_landscape);
			this.photoView = photoView;
		}

		public void addPhoto(Photo photo)
		{
			imageLoader.displayImage(photo.getBigPhoto(), photoImage, options);
			photoImage.setScaleType(scaleType);

			photoView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view)
				{
					// The listener is read at click time, so one set after the page was built
					// still receives clicks.
					if (photoActionListener != null)
					{
						photoActionListener.onPhotoClick();
					}
				}
			});
		}
	}

	public void setShowAds(boolean showAds)
	{
		this.showAds = showAds;
	}

	/**
	 * Page positions map one-to-one onto photosList indexes, so the position is returned
	 * unchanged.
	 */
	public int getRealPosition(int position)
	{
		return position;
	}

	public void remove(int currentItem)
	{
		// Removes by index without notifying the pager, so the caller refreshes it.
		photosList.remove(currentItem);

	}
}
