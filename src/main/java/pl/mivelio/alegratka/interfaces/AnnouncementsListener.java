/*
 * Callback contract for category searches, indicator taps and favourite refreshes.
 */
package pl.mivelio.alegratka.interfaces;

public interface AnnouncementsListener {
	
	public void searchCategory(Integer categoryId);
	public void indicatorClick(int index);
	public void refreshFav();

}
