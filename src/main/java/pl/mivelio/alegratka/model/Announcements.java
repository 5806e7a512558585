/*
 * Gson wrapper for a list response of announcements plus its status fields.
 */
package pl.mivelio.alegratka.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Announcements implements Serializable {

	@SerializedName("status")
	private String status;
	@SerializedName("error")
	private int error;
	/**
	 * Starts as an empty ArrayList, so a response without the "list" key gives an empty list, not
	 * null; setAnnouncementsList can still replace it with null.
	 */
	@SerializedName("list")
	private List<Announcement> announcementsList = new ArrayList<Announcement>();

	public List<Announcement> getAnnouncementsList() {
		return this.announcementsList;
	}

	public void setAnnouncementsList(List<Announcement> announcementsList) {
		this.announcementsList = announcementsList;
	}
}
