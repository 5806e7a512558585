/*
 * Callback through which a chosen City is handed to the implementer.
 */
package pl.mivelio.alegratka.interfaces;

import pl.mivelio.alegratka.model.City;

public interface CityListener {
	
	public void setCity(City city);

}
