/*
 * Read-only pair of an announcement and a flag; the primitive flag is boxed into status and
 * unboxed by getStatus, so it is never null.
 */
package pl.mivelio.alegratka.events;

import pl.mivelio.alegratka.model.Announcement;

public class ProduceAnnouncementFav {
	private Announcement announcement;
	private Boolean status;

	public ProduceAnnouncementFav(Announcement ann, boolean status) {
		announcement = ann;
		this.status = status;
	}

	public Announcement getAnnouncement() {
		return announcement;
	}

	public boolean getStatus() {
		return status;
	}
}
