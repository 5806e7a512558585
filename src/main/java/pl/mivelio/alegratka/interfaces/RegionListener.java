/*
 * Callbacks to open or set a Region, and to set a City with an addAutofilter flag.
 */
package pl.mivelio.alegratka.interfaces;

import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Region;

public interface RegionListener {
	
	public void openRegion(Region region);
	public void setRegion(Region region);	
	public void setCity(City city, boolean addAutofilter);
}
