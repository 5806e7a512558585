/*
 * Callback a favourites row uses to request an announcement's new favourite state.
 */
package pl.mivelio.alegratka.adapters;

import pl.mivelio.alegratka.model.Announcement;

public interface AlegratkaLikeListener {
	void setLike(boolean isFav, Announcement announcement);
}
