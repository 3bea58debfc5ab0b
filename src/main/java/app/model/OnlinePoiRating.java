/*
 * Immutable pair of an online point id and a rating value given to it.
 */
package app.model;

public class OnlinePoiRating {
    public final long onlinePoiId;
    public final int rating;

    public OnlinePoiRating(long onlinePoiId,
                           int rating) {
        this.onlinePoiId = onlinePoiId;
        this.rating = rating;
    }
}
