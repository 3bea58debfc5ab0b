/*
 * Records one detection of a Poi, with its distance and detection time, and orders records so that
 * the most recent comes first.
 */
package com.talvofen.speedcam.entity;

import app.model.Poi;

public class DetectionRecord implements Comparable<DetectionRecord> {

    public final long mId;
    public final Poi mPoi;
    public final float mDistanceTo;
    public final long mDetectTime;

    public DetectionRecord(long id, Poi poi, float distanceTo, long detectTime) {
        mId = id;
        mPoi = poi;
        mDistanceTo = distanceTo;
        mDetectTime = detectTime;
    }

    /**
     * Sorts in descending time: for times 200 and 100 the 200 record returns -1 and sorts first,
     * and equal times return 0.
     */
    @Override
    public int compareTo(DetectionRecord another) {
        if (this.mDetectTime == another.mDetectTime) {
            return 0;
        } else {
            return (this.mDetectTime > another.mDetectTime) ? -1 : 1;
        }
    }
}
