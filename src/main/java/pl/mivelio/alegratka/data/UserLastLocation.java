/*
 * Latitude and longitude pair that cannot change after construction; both are primitives, so they
 * are never null.
 */
package pl.mivelio.alegratka.data;

public class UserLastLocation {

    private double latitude;
    private double longitude;

    public UserLastLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }
}
