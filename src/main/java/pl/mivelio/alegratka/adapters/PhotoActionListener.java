/*
 * Callback for a tap on a photo; it passes no photo or position.
 */
package pl.mivelio.alegratka.adapters;

public interface PhotoActionListener {
	void onPhotoClick();
}
