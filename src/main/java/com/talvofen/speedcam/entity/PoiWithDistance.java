package com.talvofen.speedcam.entity;

import app.model.Poi;

public class PoiWithDistance {
    public final Poi poi;
    /**
     * The only non-final field, so the distance can be updated without building a new object.
     */
    public float distanceToMeters;
    final public boolean isOnlinePoi;

    public PoiWithDistance(Poi poi, float distanceToMeters, boolean isOnlinePoi) {
        this.poi = poi;
        this.distanceToMeters = distanceToMeters;
        this.isOnlinePoi = isOnlinePoi;
    }
}
