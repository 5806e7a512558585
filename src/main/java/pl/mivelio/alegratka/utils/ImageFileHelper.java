/*
 * Static helpers for photo files: an empty, uniquely named JPEG file for the camera, and a
 * filesystem path for a picked image's Uri.
 */
package pl.mivelio.alegratka.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class ImageFileHelper {

	/**
	 * New empty file for a photo from the camera
	 */
	public static File createImageFile() throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Throws only when the directory is missing and cannot be created; an existing directory
		// is used as it is.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// createTempFile adds a unique middle part to the name and creates the file empty.
		return File.createTempFile("alegratka_", ".jpg", dir);
	}

	/**
	 * File path of a picture chosen in the gallery
	 */
	public static String getPath(Uri uri, Context context) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Other schemes go through the content resolver's DATA column; the result is null when the
		// query gives no cursor or no row.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
