/*
 * Pairs a Poi with its distance in metres and a flag that tells whether it is an online POI.
 */
package com.talvofen.speedcam.entity;

import app.model.Poi;

public class PoiWithDistance {
    public final Poi poi;
    /**
     * The only non-final field, so the distance can be refreshed on an existing instance while the
     * poi and flag stay fixed.
     */
    public float distanceToMeters;
    final public boolean isOnlinePoi;

    public PoiWithDistance(Poi poi, float distanceToMeters, boolean isOnlinePoi) {
        this.poi = poi;
        this.distanceToMeters = distanceToMeters;
        this.isOnlinePoi = isOnlinePoi;
    }
}
