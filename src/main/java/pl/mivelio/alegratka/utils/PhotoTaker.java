/*
 * Starts the camera or a gallery picker from a fragment, so the result returns to that fragment's
 * onActivityResult with request code 101 for a taken photo or 102 for a chosen picture. The camera
 * path keeps the output file's path in a static field, which getTakenPhotoPath returns once the
 * result arrives.
 */
package pl.mivelio.alegratka.utils;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.devspark.appmsg.AppMsg;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.renmenix.alegratka.R;

public class PhotoTaker {

	public static final String PICUTRE_INTENT_TYPE = "image/*";

	public static String currentPhotoPath = null;

	public static void startTakePhotoActivity(Fragment frag) {
		Intent takePictureIntent;
		try {
			takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File f = ImageFileHelper.createImageFile();
			// The path is saved before launch because the camera writes to the file given in
			// EXTRA_OUTPUT. On IOException the previous path stays and only an alert is shown.
			currentPhotoPath = f.getAbsolutePath();
			Log.i("PHOTO PATH: ", "path: " + currentPhotoPath);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(f));
			// request code for a taken photo
			frag.startActivityForResult(takePictureIntent,
					101);
		} catch (IOException e) {
			AppMsg.makeText(frag.getActivity(), R.string.fragment_sell__msg__save_failed_photo_not_saved_try_again, AppMsg.STYLE_ALERT).show();
		}
	}

	public static void startChoosePicutreActivity(Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		List<ResolveInfo> appsList = fragment.getActivity()
				.getPackageManager().queryIntentActivities(intent, 0);
		// request code for a chosen picture
		if (appsList.size() > 1) {
			// With more than one picker app, a chooser titled select_picture is shown; otherwise
			// the intent starts directly.
			fragment.startActivityForResult(Intent.createChooser(intent,
					fragment.getString(R.string.select_picture)),
					102);

		} else
			fragment.startActivityForResult(intent,
					102);

	}

	public static String getTakenPhotoPath() {
		return currentPhotoPath;
	}

}
