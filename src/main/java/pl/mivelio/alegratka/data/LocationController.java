/*
 * Turns the saved search location into a single LocationChangedEvent posted on the shared bus.
 * getCurrentLocation reads the SearchPlace stored by SharedUserData and calls the setter that
 * matches its state. Each setter posts an event that carries only the field for that choice. The
 * controller is a lazily created singleton that registers itself on the bus when it is first
 * built.
 */
package pl.mivelio.alegratka.data;

import android.content.Context;

import pl.mivelio.alegratka.events.LocationChangedEvent;
import pl.mivelio.alegratka.fragments.SearchFragment;
import pl.mivelio.alegratka.model.City;
import pl.mivelio.alegratka.model.Region;
import pl.mivelio.alegratka.utils.BusProvider;

public class LocationController {
    private static LocationController instance = null;

    public static LocationController getInstance() {
        if (instance == null) {
            instance = new LocationController();
        }

        return instance;
    }

    /**
     * Registering here means the single instance joins the bus once, when it is created.
     */
    private LocationController() {
        BusProvider.getInstance().register(this);
    }

    public void getCurrentLocation(Context context) {
        SharedUserData userData = SharedUserData.getInstance(context);
        // get location
        SearchPlace searchPlace = userData.getSearchPlace();
        if (searchPlace != null) {
            // The state checks are independent ifs; a state equal to none of the five constants
            // posts no event at all.
            if (searchPlace.getState().intValue() == SearchFragment.LOCATION_STATE_CITY) {
                setCity(searchPlace.getCity());
            }
            if (searchPlace.getState().intValue() == SearchFragment.LOCATION_STATE_REGION) {
                setRegion(searchPlace.getRegion());
            }
            if (searchPlace.getState().intValue() == SearchFragment.LOCATION_STATE_GPS) {
                setGPS(searchPlace.getKm());
            }
            if (searchPlace.getState().intValue() == SearchFragment.LOCATION_STATE_WHOLE_POLAND) {
                setWholePoland();
            }
            if (searchPlace.getState().intValue() == SearchFragment.LOCATION_STATE_NONE) {
                setNoLocation();
            }
        } else {
            if (userData.getLastLocation() != null) {
                setGPS(100);
            } else {
                setNoLocation();
            }
        }
    }

    public void setCity(City city) {
        BusProvider.getInstance().post(locationChanged(city, null, null, false));
    }

    public void setRegion(Region region) {
        BusProvider.getInstance().post(locationChanged(null, region, null, false));
    }

    public void setGPS(Integer km) {
        BusProvider.getInstance().post(locationChanged(null, null, km, false));
    }

    public void setWholePoland() {
        BusProvider.getInstance().post(locationChanged(null, null, null, true));
    }

    public void setNoLocation() {
        BusProvider.getInstance().post(locationChanged(null, null, null, false));
    }

    /**
     * Each caller sets at most one of city, region, km or the flag; all empty means no location.
     */
    private LocationChangedEvent locationChanged(City city, Region region, Integer km, Boolean isWholePoland) {
        return new LocationChangedEvent(city, region, km, isWholePoland);
    }

}
