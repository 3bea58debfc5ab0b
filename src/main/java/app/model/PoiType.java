/*
 * Maps each kind of point to a fixed integer code; declaration order does not follow the codes, so
 * lookups go by value, not by ordinal.
 */
package app.model;

public enum PoiType {

    NO_SELECTED(-1),
    MOBILE_AMBUSH_CAMERA(203),
    ACCIDENT(200),
    ROAD_REPAIR(201),
    TRIPOD_CAMERA(204),
    POLICE_CHECKPOINT(205),

    STATIC_CAMERA(1),
    SPEED_CAMERA_AT_SECTION_OF_THE_ROAD(4),
    TRAFFIC_LIGHT_CAMERA(2),
    RED_LIGHT_CAMERA(3),

    SPEED_LIMIT(101),
    SPEED_BUMP(102),
    PEDESTRIAN_CROSSING(150),
    RAILWAY_CROSSING(160),
    DANGEROUS_DRIVING_DIRECTION(104),
    DANGEROUS_CROSSING(105),
    BAD_ROAD(103),
    OTHER_DANGEROUS(106);

    private final int typeValue;

    PoiType(int typeValue) {
        this.typeValue = typeValue;
    }

    // falls back to NO_SELECTED for unknown values
    public static PoiType get(int value) {
        // Linear scan of all constants; for example get(102) returns SPEED_BUMP, and get(999)
        // returns NO_SELECTED, as does get(-1).
        PoiType[] values = PoiType.values();
        for (PoiType poiType : values) {
            if (poiType.typeValue == value) {
                return poiType;
            }
        }

        return NO_SELECTED;
    }

    public int getTypeValue() {
        return typeValue;
    }
}
