/*
 * Callbacks that the sell list adapter uses for row edit and add-points actions.
 */
package pl.mivelio.alegratka.fragments;

import pl.mivelio.alegratka.model.Announcement;

public interface AlegratkaSellListener {
	public void editAnnouncement(Announcement announcement);
	public void addPoints(Announcement announcement);
}
