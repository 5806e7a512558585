/*
 * Response to adding a photo: status, error code and the added photo, filled by Gson; the class
 * declares no accessors.
 */
package pl.mivelio.alegratka.model.responses;

import com.google.gson.annotations.SerializedName;
import pl.mivelio.alegratka.model.Photo;

public class AnnouncementAddPhotoResponse {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("zdjecie")
	private Photo photo;
}
