/*
 * Immutable report against a point: its id, whether that id refers to an online point, the
 * reporting user's id and a comment.
 */
package app.model;

public class PoiReport {
    public final long poiId;
    public final boolean isOnlinePoi;
    public final String userId;
    public final String comment;

    public PoiReport(long poiId,
                     boolean isOnlinePoi,
                     String userId,
                     String comment) {
        this.poiId = poiId;
        this.isOnlinePoi = isOnlinePoi;
        this.userId = userId;
        this.comment = comment;
    }
}
