/*
 * Saved search location that cannot change after construction. LeftMenuCategoriesFragment uses
 * state to pick one field: city for the city state, region for the region state, km for the GPS
 * state, and none for the whole-country state.
 */
package pl.mivelio.alegratka.data;

import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Region;

public class SearchPlace {

    private Integer state;
    private City city;
    private Region region;
    /**
     * Read only when the state is GPS; the other states leave it unused.
     */
    private Integer km;

    public SearchPlace(Integer state, City city, Region region, Integer km) {
        this.state = state;
        this.city = city;
        this.region = region;
        this.km = km;
    }

    public Integer getState() {
        return this.state;
    }

    public City getCity() {
        return this.city;
    }

    public Region getRegion() {
        return this.region;
    }

    public Integer getKm() {
        return this.km;
    }
}
