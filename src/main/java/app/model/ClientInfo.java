/*
 * Client device id, fcm value and time zone offset, held both in milliseconds and in hours.
 */
package app.model;

public class ClientInfo {
    public final String deviceId;
    public final String fcm;
    public final long timeZoneOffsetMs;
    public final long timeZoneOffsetHours;

    /**
     * The int hours argument is widened into a long field.
     */
    public ClientInfo(String deviceId, String fcm, long timeZoneOffsetMs, int timeZoneOffsetHours) {
        this.deviceId = deviceId;
        this.fcm = fcm;
        this.timeZoneOffsetMs = timeZoneOffsetMs;
        this.timeZoneOffsetHours = timeZoneOffsetHours;
    }
}
