package pl.mivelio.alegratka.events;

import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Region;

/**
 * Otto event produced when location is changed
 * 
 *
 */
public class LocationChangedEvent {
	private City city;
	private Region region;
	/**
	 * Boxed, so it may be null, unlike isWholePoland, which is always set.
	 */
	private Integer km;
	private boolean isWholePoland;

	public LocationChangedEvent(City city, Region region, Integer km, boolean isWholePoland) {
		this.city = city;
		this.region = region;
		this.km = km;
		this.isWholePoland = isWholePoland;
	}

	/**
	 * @return the city
	 */
	public City getCity() {
		return city;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(City city) {
		this.city = city;
	}

	/**
	 * @return the region
	 */
	public Region getRegion() {
		return region;
	}

	/**
	 * @param region
	 *            the region to set
	 */
	public void setRegion(Region region) {
		this.region = region;
	}

	/**
	 * @return the km
	 */
	public Integer getKm() {
		return km;
	}

	/**
	 * @param km
	 *            the km to set
	 */
	public void setKm(Integer km) {
		this.km = km;
	}

	/**
	 * @return the isWholePoland
	 */
	public boolean getIsWholePoland() {
		return isWholePoland;
	}

	/**
	 * @param isWholePoland
	 *            the isWholePoland to set
	 */
	public void setIsWholePoland(boolean isWholePoland) {
		this.isWholePoland = isWholePoland;
	}
}
