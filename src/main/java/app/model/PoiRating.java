/*
 * Immutable pair of a point id and the rating given to it.
 */
package app.model;

public class PoiRating {
    public final long poi_id;
    public final int rating;

    public PoiRating(long poi_id,
                     int rating) {
        this.poi_id = poi_id;
        this.rating = rating;
    }
}
