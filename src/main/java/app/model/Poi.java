/*
 * Describes a point of interest: position as longitude and latitude, type, speed limit, direction
 * fields, country code, comment and timestamps. Position and type fields are final and set once by
 * a constructor, while the local id, rating, own-point flag and the two timestamps can change
 * later through setters. The constructors fill different subsets, so fields a constructor skips
 * keep Java defaults of null, 0 or false.
 */
package app.model;

public class Poi {

    public final String countryCode;

    // may be null
    public final String comment;
    public final long mId;
    public final double mLon;
    public final double mLat;
    public final int mType;
    public final int mSpeedLimit;
    public final int mDirType;
    public final int mDirection;
    /**
     * Not final, unlike the other constructor-set fields, so setCreatingTS can overwrite it after
     * construction.
     */
    public long creatingTS;

    private String localId;
    private int rating;
    public long updateDateTime;
    private boolean isMineOwnPoi;

    /**
     * Every field here is zero or null; updateDateTime, localId, rating and isMineOwnPoi keep
     * their defaults too.
     */
    public Poi() {
        this.mId = 0;
        this.mLon = 0;
        this.mLat = 0;
        this.mType = 0;
        this.mSpeedLimit = 0;
        this.mDirType = 0;
        this.mDirection = 0;
        this.countryCode = null;
        this.comment = null;
        this.creatingTS = 0;
    }

    /**
     * Takes longitude before latitude; sets every final field and creatingTS, while updateDateTime
     * stays 0 and localId stays null until set.
     */
    public Poi(long id,
               String countryCode,
               double lon,
               double lat,
               int type,
               int speedLimit,
               int dirType,
               int direction,
               String comment,
               long creatingTS) {
        this.mId = id;
        this.countryCode = countryCode;
        this.mLon = lon;
        this.mLat = lat;
        this.mType = type;
        this.mSpeedLimit = speedLimit;
        this.mDirType = dirType;
        this.mDirection = direction;
        this.comment = comment;
        this.creatingTS = creatingTS;
    }

    /**
     * Takes no country code or comment and sets both null; creatingTS is fixed at 0 and
     * updateDateTime comes from the argument.
     */
    public Poi(long id,
               double lon,
               double lat,
               int type,
               int speedLimit,
               int dirType,
               int direction,
               long updateDateTime) {
        this.mId = id;
        this.mLon = lon;
        this.mLat = lat;
        this.mType = type;
        this.mSpeedLimit = speedLimit;
        this.mDirType = dirType;
        this.mDirection = direction;
        this.comment = null;
        this.countryCode = null;
        this.creatingTS = 0;
        this.updateDateTime = updateDateTime;
    }

    public String getLocalId() {
        return localId;
    }

    public int getRating() {
        return rating;
    }

    public boolean isMineOwnPoi() {
        return isMineOwnPoi;
    }

    public void setCreatingTS(long creatingTS) {
        this.creatingTS = creatingTS;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setMineOwnPoi(boolean mineOwnPoi) {
        isMineOwnPoi = mineOwnPoi;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setUpdateDateTime(long updateDateTime) {
        this.updateDateTime = updateDateTime;
    }

    /**
     * Leaves out localId, rating, isMineOwnPoi and updateDateTime; a null comment prints as the
     * text null inside quotes.
     */
    @Override
    public String toString() {
        return "POI{" +
                "countryCode='" + countryCode + '\'' +
                ", comment='" + comment + '\'' +
                ", mId=" + mId +
                ", mLon=" + mLon +
                ", mLat=" + mLat +
                ", mType=" + mType +
                ", mSpeedLimit=" + mSpeedLimit +
                ", mDirType=" + mDirType +
                ", mDirection=" + mDirection +
                ", creatingTS=" + creatingTS +
                '}';
    }
}
