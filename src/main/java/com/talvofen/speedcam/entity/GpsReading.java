/*
 * Wraps an Android Location together with an accuracy class and a speed in metres per second that
 * GpsUtils derives from it, or a zero-speed NO_DATA reading when no fix is usable.
 */
package com.talvofen.speedcam.entity;

import android.location.Location;

import com.talvofen.speedcam.util.GpsUtils;

/**
 * Custom object by location with determined GPS speed accuracy and speedMSec
 */
public class GpsReading {
    public final Location location;
    public final GpsAccuracy accuracy;
    // float which defined by GPS accuracy
    public final float speedMSec;

    private GpsReading(Location location, GpsAccuracy accuracy, float speedMSec) {
        this.location = location;
        this.accuracy = accuracy;
        this.speedMSec = speedMSec;
    }

    /**
     * Accuracy is computed first because getSpeedMSec takes it as an input, so the speed depends
     * on the accuracy class found.
     */
    public static GpsReading from(Location location) {
        GpsAccuracy accuracy = GpsUtils.getGpsAccuracy(location);
        float speed = GpsUtils.getSpeedMSec(location, accuracy);
        return new GpsReading(location, accuracy, speed);
    }

    /**
     * Skips GpsUtils and forces NO_DATA with speed 0, whatever the location holds.
     */
    public static GpsReading noData(Location location) {
        return new GpsReading(location, GpsAccuracy.NO_DATA, 0f);
    }

    public enum GpsAccuracy {
        GOOD, MEDIUM, BAD, NO_DATA
    }
}
