package pl.mivelio.alegratka.adapters;

/**
 * Interface for handling various actions on {@link PhotoViewPagerSellAdapter}
 */
public interface SellListener
{
	/**
	 * On add photo placeholder click
	 */
	public void addPhoto();

	public void openPhoto(String realPhotoUrl);

	/**
	 * position is the page index captured when the page was built; isSaved is the photo's saved
	 * state at that time.
	 */
	public void deletePhoto(int position, boolean isSaved);

}
