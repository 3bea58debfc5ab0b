/*
 * Immutable holder for an app version, device id and platform string; the no-argument constructor
 * leaves all three null, so readers must allow for null fields.
 */
package app.model;

public class AppInfo {


    private static final long serialVersionUID = 1L;

    public final String appVersion;
    public final String deviceId;
    public final String platform;

    public AppInfo() {
        this.appVersion = null;
        this.deviceId = null;
        this.platform = null;
    }

    public AppInfo(String appVersion, String deviceId, String platform) {
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.platform = platform;
    }
}
