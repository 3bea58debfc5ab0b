package com.talvofen.speedcam.util;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import app.model.Poi;
import util.Pair;

/**
 * Places POIs on the radar. The steps: the POIs around a location in metres (x to the east,
 * y to the north), turned by an angle, then scaled to pixels around the car's point on the view.
 */
public class RadarGeometry {

    public static class ScreenPoint {
        public final double x;
        public final double y;

        public ScreenPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Each POI's distance and bearing from the location as a point in metres, the location at
     * (0, 0), north up.
     */
    public static List<Pair<ScreenPoint, Poi>> getCartesianFromPolarCoordinates(Location location, List<Poi> pois) {
        List<Pair<ScreenPoint, Poi>> result = new ArrayList<>();
        for (Poi poi : pois) {
            Location poiLocation = LocationUtils.createLocationFromPOI(poi);
            double distance = location.distanceTo(poiLocation);
            double bearing = Math.toRadians(location.bearingTo(poiLocation));
            result.add(Pair.of(new ScreenPoint(distance * Math.sin(bearing), distance * Math.cos(bearing)), poi));
        }
        return result;
    }

    /**
     * Turns the points clockwise by degrees (a compass bearing); -bearing puts the direction of
     * travel up.
     */
    public static List<Pair<ScreenPoint, Poi>> adjustBearing(List<Pair<ScreenPoint, Poi>> points, float degrees) {
        double sin = Math.sin(Math.toRadians(degrees));
        double cos = Math.cos(Math.toRadians(degrees));
        List<Pair<ScreenPoint, Poi>> result = new ArrayList<>();
        for (Pair<ScreenPoint, Poi> pair : points) {
            ScreenPoint p = pair.first;
            result.add(Pair.of(new ScreenPoint(p.x * cos + p.y * sin, p.y * cos - p.x * sin), pair.second));
        }
        return result;
    }

    /**
     * Metres to view pixels as RadarView draws its rings: the long side of the view spans
     * metersInLongSide, the location sits at (width / 2, height * verticalShiftRatio) and y grows
     * downward.
     */
    public static List<Pair<ScreenPoint, Poi>> adjustPointsToScreen(List<Pair<ScreenPoint, Poi>> points, int width, int height,
                                                                     double metersInLongSide, boolean portrait, float verticalShiftRatio) {
        double pxPerMeter = (portrait ? height : width) / metersInLongSide;
        double centerX = width / 2.0;
        double centerY = height * verticalShiftRatio;
        List<Pair<ScreenPoint, Poi>> result = new ArrayList<>();
        for (Pair<ScreenPoint, Poi> pair : points) {
            ScreenPoint p = pair.first;
            result.add(Pair.of(new ScreenPoint(centerX + p.x * pxPerMeter, centerY - p.y * pxPerMeter), pair.second));
        }
        return result;
    }
}
