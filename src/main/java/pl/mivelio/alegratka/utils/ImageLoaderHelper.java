/*
 * Sets up and hands out one shared Universal Image Loader and three lazily built display option
 * sets. getImageLoaderInstance configures the library on first use, with getDisplayImageOptions as
 * its defaults, so every later caller gets the same initialized loader. The option sets differ
 * only in a 1500 ms fade-in or in writing images to the disc cache.
 */
package pl.mivelio.alegratka.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import pl.renmenix.alegratka.R;

public class ImageLoaderHelper {

	private static ImageLoader imageLoader = null;
	private static DisplayImageOptions options = null;
	private static DisplayImageOptions optionsFadeIn = null;
	private static DisplayImageOptions optionsCache = null;

	private static final String CACHE_DIR = "UniversalImageLoader/GratkaCache";
	private static final int CACHE_SIZE = 1024*1024*2;  
	
	public static ImageLoader getImageLoaderInstance(Context context) {
		
		if (imageLoader == null)
		{
			initializeImageLoader(context);
		}
		return imageLoader;
	}
	
	public static DisplayImageOptions getDisplayImageOptionsFade() {
		
		if (optionsFadeIn == null)
		{
			optionsFadeIn = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory()
			.showImageForEmptyUri(R.drawable.ic_empty_photo_big)
			.showStubImage(R.drawable.ic_empty_photo_big)
			.displayer(new FadeInBitmapDisplayer(1500))
			.build();
							
		}
		return optionsFadeIn;
	}
	
	public static DisplayImageOptions getDisplayImageOptions() {
		
		if (options == null)
		{
			// All three sets decode with an integer sample size and use RGB_565, which takes 2
			// bytes per pixel instead of 4. They show ic_empty_photo_big while loading or when the
			// URI is empty.
			options = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory()
			.showImageForEmptyUri(R.drawable.ic_empty_photo_big)
			.showStubImage(R.drawable.ic_empty_photo_big)			
			.build();
							
		}
		return options;
	}

	public static DisplayImageOptions getDisplayImageCacheOptions() {
		
		if (optionsCache == null)
		{
			// Only this set writes to the disc cache; images loaded with the other sets are not
			// saved to disc.
			optionsCache = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT) 	
			.bitmapConfig(Bitmap.Config.RGB_565) 
			.cacheOnDisc()
			.cacheInMemory()
			.showImageForEmptyUri(R.drawable.ic_empty_photo_big)
			.showStubImage(R.drawable.ic_empty_photo_big)
			.build();
							
		}
		return optionsCache;
	}

	private static void initializeImageLoader(Context context) {
		
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, CACHE_DIR);

		// Disc copies are re-encoded as JPEG at quality 75 within 480x800, and memory copies are
		// limited to 480x800. Ten threads load in parallel, and LIFO starts the most recent
		// request first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG,
						75, null)
				.memoryCacheExtraOptions(480, 800).threadPoolSize(10)
				.defaultDisplayImageOptions(getDisplayImageOptions())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		// ImageLoader.getInstance returns the library's own singleton; init is reached only while
		// the static field is still null.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

}
