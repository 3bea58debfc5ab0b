package hazard;

/**
 * Distance from the user to the hazard that was detected last.
 */
public class HazardDistance {
    public final long poiId;
    public final boolean isOnlinePoi;
    public final float distanceMeters;

    public HazardDistance(long poiId, boolean isOnlinePoi, float distanceMeters) {
        this.poiId = poiId;
        this.isOnlinePoi = isOnlinePoi;
        this.distanceMeters = distanceMeters;
    }
}
