/*
 * Read-only holder for one Announcements object, stored by reference as given with no null check.
 */
package pl.mivelio.alegratka.events;

import pl.mivelio.alegratka.model.Announcements;

public class ProduceAnnouncementsEvent {
	private Announcements announcements;
	
	public ProduceAnnouncementsEvent(Announcements ann){
		announcements = ann;
	}
	
	public Announcements getAnnouncements(){
		return announcements;
	}
}
