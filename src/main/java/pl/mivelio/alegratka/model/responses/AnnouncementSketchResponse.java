/*
 * Response holding an announcement sketch; getAnnouncement returns null when the ogloszenie key is
 * absent.
 */
package pl.mivelio.alegratka.model.responses;

import com.google.gson.annotations.SerializedName;
import pl.mivelio.alegratka.model.Announcement;

public class AnnouncementSketchResponse {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	@SerializedName("ogloszenie")
	private Announcement announcement;

	public Announcement getAnnouncement() {
		return this.announcement;
	}
}
