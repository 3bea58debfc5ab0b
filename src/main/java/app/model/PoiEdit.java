/*
 * Immutable description of an edit to a point: the kind of conversion, the new position, type,
 * speed and direction values, an optional lines bit mask and creation time, and the editing user's
 * id.
 */
package app.model;

public class PoiEdit {
    /**
     * One constant for each pairing of source and target kind, online or normal.
     */
    public enum PoiEditType {
        ONLINE_TO_ONLINE,
        ONLINE_TO_NORMAL,
        NORMAL_TO_ONLINE,
        NORMAL_TO_NORMAL
    }


    public final PoiEditType convertType;

    public final long poi_id;
    public final int type;
    public final double lat;
    public final double lon;
    public final int speedLimit;
    public final int dirType;
    public final int direction;

    /**
     * Boxed so it can be null when no mask is given; toString then prints null.
     */
    public final Integer linesBitMap;


    /**
     * Boxed and may be null, unlike the primitive creatingTS in Poi.
     */
    public final Long creatingTS;

    public final String userId;

    /**
     * Takes lat before lon, the reverse of the Poi constructors; nothing is checked, so a null
     * convertType or userId is stored as given.
     */
    public PoiEdit(PoiEditType convertType,
                   long poi_id,
                   int type,
                   double lat,
                   double lon,
                   int speedLimit,
                   int dirType,
                   int direction,
                   Integer linesBitMap,
                   Long creatingTS,
                   String userId) {
        this.convertType = convertType;
        this.poi_id = poi_id;
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.speedLimit = speedLimit;
        this.dirType = dirType;
        this.direction = direction;
        this.linesBitMap = linesBitMap;
        this.creatingTS = creatingTS;
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "POIEdit{" +
                "convertType=" + convertType +
                ", poi_id=" + poi_id +
                ", type=" + type +
                ", lat=" + lat +
                ", lon=" + lon +
                ", speedLimit=" + speedLimit +
                ", dirType=" + dirType +
                ", direction=" + direction +
                ", linesBitMap=" + linesBitMap +
                ", creatingTS=" + creatingTS +
                ", userId='" + userId + '\'' +
                '}';
    }
}
