/*
 * Converts lane data between the three lane checkboxes of a view, lane bitmasks and display text,
 * and builds Poi objects from user input. createLinesFromView and fillLinesCheckbox are the two
 * directions of the checkbox mapping. createNewPoiObject runs a heading and a DirectionType
 * through createNativeDirType and adjustDirectionByDirType to get the stored direction number and
 * bearing. The PoiType checks tell which optional fields, lanes or speed, apply to a type.
 */
package com.talvofen.speedcam.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talvofen.speedcam.export.util.BitMaskConverter;
import com.talvofen.speedcam.light.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Poi;
import app.model.PoiDetails;
import app.model.PoiType;

public class PoiHelper {
    private final static String TAG = "PoiHelper";

    /**
     * createNativeDirType turns this into a stored number, and only TOWARDS_DRIVING also flips the
     * bearing.
     */
    public enum DirectionType {
        ALONG_DRIVING,
        BOTH_SIDES,
        TOWARDS_DRIVING,
        UNDEFINED,
    }

    /**
     * Collects the checked lanes in left, center, right order, and returns an empty array when
     * none is checked. The view must contain all three checkboxes, since a missing one makes
     * isChecked throw on null.
     */
    public static BitMaskConverter.TextLine[] createLinesFromView(View view) {
        List<BitMaskConverter.TextLine> lines = new ArrayList<>();
        if (((CheckBox) view.findViewById(R.id.chk_left)).isChecked()) {
            lines.add(BitMaskConverter.TextLine.LEFT);
        }
        if (((CheckBox) view.findViewById(R.id.chk_center)).isChecked()) {
            lines.add(BitMaskConverter.TextLine.CENTER);
        }
        if (((CheckBox) view.findViewById(R.id.chk_right)).isChecked()) {
            lines.add(BitMaskConverter.TextLine.RIGHT);
        }
        return lines.toArray(new BitMaskConverter.TextLine[0]);
    }

    /**
     * Online types become PoiDetails carrying the lanes, and name is not used. Other types become
     * a plain Poi with the name, and lines is ignored. PoiDetails takes lat before lon, Poi lon
     * before lat. A POI facing the oncoming traffic gets the reversed bearing.
     */
    public static Poi createNewPoiObject(
            long id,
            String name,
            double lat,
            double lon,
            int poiTypeId,
            int currentSpeed,
            DirectionType direction,
            int heading,
            String additionString,
            long creatingTs,
            BitMaskConverter.TextLine[] lines
    ) {
        // Example: heading 90 with TOWARDS_DRIVING gives type 1 and bearing 270. With BOTH_SIDES
        // it gives type 2 and bearing 90.
        int nativeDirType = createNativeDirType(direction);
        int bearing = adjustDirectionByDirType(heading, direction);

        if (PoiUtils.isOnlinePoiType(PoiType.get(poiTypeId))) {
            Log.d(TAG, "creating OnlinePoi instance");

            Poi poi = new PoiDetails(id, poiTypeId, lat, lon, currentSpeed, nativeDirType, bearing, additionString, lines);
            // The creation time is set afterwards because the PoiDetails constructor, unlike the
            // Poi constructor, takes no timestamp.
            poi.setCreatingTS(creatingTs);
            return poi;
        } else {
            Log.d(TAG, "creating POI instance");

            return new Poi(id, name, lon, lat, poiTypeId, currentSpeed, nativeDirType, bearing, additionString, creatingTs);
        }
    }

    public static String createRoadLinesString(Context context, int lanesBitmap) {
        StringBuffer roadLanes = new StringBuffer();

        roadLanes.append(context.getString(R.string.road_lines_prefix));
        roadLanes.append(" ");

        // The bits read 0x4 as left, 0x2 as middle and 0x1 as right. Mask 5 gives the prefix, then
        // left, ", " and right. Mask 0 leaves only the prefix and a trailing space.
        boolean left = (lanesBitmap & 0x4) != 0;
        boolean middle = (lanesBitmap & 0x2) != 0;
        boolean right = (lanesBitmap & 0x1) != 0;

        if (left) {
            roadLanes.append(context.getString(R.string.road_lane_left));
        }

        if (middle) {
            // A separator is written only when an earlier lane was already appended, so the text
            // never starts with a comma.
            roadLanes.append(left ? ", " : "");
            roadLanes.append(context.getString(R.string.road_lane_middle));
        }

        if (right) {
            roadLanes.append(left || middle ? ", " : "");
            roadLanes.append(context.getString(R.string.road_lane_right));
        }
        return roadLanes.toString();
    }

    public static void fillLinesCheckbox(View rootView, Integer linesMask, CompoundButton.OnCheckedChangeListener checkboxListener) {
        Log.d(TAG, "fillLinesCheckbox linesBitmap: " + linesMask);
        // With a null mask no box is checked and no listener is attached.
        if (linesMask == null) {
            Log.w(TAG, "fillLinesCheckbox. Exit because linesBitmap is NULL");
            return;
        }
        List<BitMaskConverter.TextLine> lines = BitMaskConverter.convertBitMaskToLines(linesMask);
        Log.d(TAG, "fillLinesCheckbox lines.size: " + lines.size());
        // Boxes are only checked here, never unchecked, so boxes already checked keep their state.
        // The listeners are attached after this loop, so filling from the mask does not fire them.
        for (BitMaskConverter.TextLine line : lines) {
            switch (line) {
                case LEFT:
                    ((CheckBox) rootView.findViewById(R.id.chk_left)).setChecked(true);
                    break;
                case CENTER:
                    ((CheckBox) rootView.findViewById(R.id.chk_center)).setChecked(true);
                    break;
                case RIGHT:
                    ((CheckBox) rootView.findViewById(R.id.chk_right)).setChecked(true);
                    break;
            }
        }
        ((CheckBox) rootView.findViewById(R.id.chk_left)).setOnCheckedChangeListener(checkboxListener);
        ((CheckBox) rootView.findViewById(R.id.chk_center)).setOnCheckedChangeListener(checkboxListener);
        ((CheckBox) rootView.findViewById(R.id.chk_right)).setOnCheckedChangeListener(checkboxListener);
    }

    /**
     * TOWARDS_DRIVING and ALONG_DRIVING both map to 1 and differ only in the bearing. BOTH_SIDES
     * maps to 2 and UNDEFINED to 0. A null direction throws NullPointerException.
     */
    public static int createNativeDirType(DirectionType direction) {
        switch (direction) {
            case TOWARDS_DRIVING:
            case ALONG_DRIVING:
                return 1;
            case BOTH_SIDES:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Only ACCIDENT and ROAD_REPAIR accept lanes. Unlike isPoiTypeHasSpeedParam, a null type
     * throws here.
     */
    public static boolean isLanesAvailableForPoiType(PoiType poiType) {
        switch (poiType) {
            case ACCIDENT:
            case ROAD_REPAIR:
                return true;
            default:
                return false;
        }
    }

    /**
     * Null and the six listed types have no speed parameter, and every other type has one.
     */
    public static boolean isPoiTypeHasSpeedParam(PoiType poiType) {
        if (poiType == null)
            return false;

        switch (poiType) {
            case NO_SELECTED:
            case ACCIDENT:
            case OTHER_DANGEROUS:
            case PEDESTRIAN_CROSSING:
            case RAILWAY_CROSSING:
            case POLICE_CHECKPOINT:
                return false;
            default:
                return true;
        }
    }

    public static int adjustDirectionByDirType(int direction, PoiHelper.DirectionType directionType) {
        switch (directionType) {
            case TOWARDS_DRIVING:
                // Adds a half turn and wraps: 270 becomes 90. For a heading within 0..359 the
                // result stays within 0..359.
                return (direction + 180) % 360;
            default:
                return direction;
        }
    }
}
