package parking;

/**
 * Where and when the car was parked; stored as JSON by PartnersUtils.
 */
public class ParkingEvent {
    public final double lat;
    public final double lon;
    public final long time;

    public ParkingEvent(double lat, double lon, long time) {
        this.lat = lat;
        this.lon = lon;
        this.time = time;
    }
}
