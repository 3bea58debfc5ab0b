/*
 * Account record keyed by firebaseId: equals and hashCode compare only that id, so two objects
 * with the same id but different fields are equal. Identity, email, photo and permission flags are
 * final, while rating, token, settings, time zone offsets, app version and country code change
 * through setters or public fields. Each constructor fills a different set of fields, and whatever
 * one skips stays null or zero.
 */
package app.model;

public class User {

    public final String firebaseId;

    public final String deviceId;

    public final String displayedName;
    public final String email;
    // it's settable
    public Integer rating;
    public final String photoUrl;
    // it's settable
    public String token;
    public final String fcm;
    /**
     * These boxed flags use null for not set; the first constructor always leaves them null, and
     * unboxing null throws NullPointerException.
     */
    public final Boolean disabled;
    public final Boolean trusted;
    public final Boolean canEditPois;
    public final Boolean canDeletePois;
    // nullable
    public UserSettings userSettings;

    public long timeZoneOffsetMs;

    public int timeZoneOffsetHours;
    public String appVer;

    private String countryCode;

    /**
     * Rating, the permission flags, disabled, trusted and userSettings stay null here, and
     * countryCode stays unset.
     */
    public User(
            String firebaseId, String displayedName, String email,
            String photoUrl, String token, String deviceId, String fcm,
            long timeZoneOffsetMs, int timeZoneOffsetHours, String appVer) {
        this.firebaseId = firebaseId;
        this.displayedName = displayedName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.token = token;
        this.deviceId = deviceId;
        this.fcm = fcm;
        this.canEditPois = null;
        this.canDeletePois = null;
        this.userSettings = null;
        this.disabled = null;
        this.trusted = null;
        this.timeZoneOffsetMs = timeZoneOffsetMs;
        this.timeZoneOffsetHours = timeZoneOffsetHours;
        this.appVer = appVer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User user = (User) o;
        // Two users whose firebaseId is null are equal to each other; hashCode returns 0 for them,
        // matching this rule.
        return firebaseId != null ? firebaseId.equals(user.firebaseId) : user.firebaseId == null;

    }

    @Override
    public int hashCode() {
        return firebaseId != null ? firebaseId.hashCode() : 0;
    }

    /**
     * Replaces both offsets as a pair; nothing ties them together, e.g. 3600000 ms should go with
     * 1 hour.
     */
    public void timeZoneOffsets(long timeZoneOffsetMs, int timeZoneOffsetHours) {
        this.timeZoneOffsetMs = timeZoneOffsetMs;
        this.timeZoneOffsetHours = timeZoneOffsetHours;
    }

    /**
     * Leaves timeZoneOffsetMs and timeZoneOffsetHours at 0 and appVer and countryCode null;
     * timeZoneOffsets and setAppVer fill them later.
     */
    public User(String firebaseId,
                String displayedName,
                String email,
                Integer rating,
                String photoUrl,
                String token,
                String deviceId,
                String fcm,
                Boolean canEditPois,
                Boolean canDeletePois,
                UserSettings userSettings,
                Boolean disabled,
                Boolean trusted
    ) {

        this.firebaseId = firebaseId;
        this.displayedName = displayedName;
        this.email = email;
        this.rating = rating;
        this.photoUrl = photoUrl;
        this.token = token;
        this.deviceId = deviceId;
        this.fcm = fcm;
        this.canEditPois = canEditPois;
        this.canDeletePois = canDeletePois;
        this.userSettings = userSettings;
        this.disabled = disabled;
        this.trusted = trusted;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.token = firebaseToken;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }
}
