/*
 * Shrinks a photo by a power-of-two sample, saves it as JPEG at quality 85 in the cache directory,
 * and returns the new file's path, or null on failure.
 */
package pl.mivelio.alegratka.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scaled copy of a photo for upload
 */
public class ImageResizer {

	private static final int MAX_SIZE = 1024;

	public static String resizeFormPath(String path, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds-only pass gives no positive size for an unreadable file, so it is rejected
		// before any pixels are decoded.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		// For 4000x3000 the longest side steps 4000, 2000, 1000, stopping at sample 4 for about
		// 1000x750; a side of exactly 1024 keeps sample 1.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		try {
			File file = File.createTempFile("upload_", ".jpg", context.getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			// Runs after compressing and closing, on success and on failure alike.
			bitmap.recycle();
		}
	}
}
