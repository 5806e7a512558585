/*
 * Callbacks a row fires to delete an announcement by its id or to open it for editing.
 */
package pl.mivelio.alegratka.adapters;

import pl.mivelio.alegratka.model.Announcement;

public interface AlegratkaWriteListener {

    void deleteAnnouncement(Integer id);

    void openAnnouncementForEdit(Announcement announcement);
}
