/*
 * Immutable POI value (id, coordinates, direction, country code, comment, creation timestamp) that
 * can travel between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must stay in step, because a Parcel is read back strictly in the order it was written.
 */
package com.talvofen.speedcam.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PoiRecord implements Parcelable {
    public final long id;
    public final double lat;
    public final double lon;
    public final int direction;
    public final String countryCode;
    public final String comment;
    public final long creatingTS;

    /**
     * Stores data of POI.
     */
    public PoiRecord(long id, double lat, double lon, int direction, String countryCode, String comment, long creatingTS) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.direction = direction;
        this.countryCode = countryCode;
        this.comment = comment;
        this.creatingTS = creatingTS;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here (long, double, double, int, String, String, long) must exactly match
     * the reads in PoiRecord(Parcel); reordering or adding a field on one side only shifts every
     * later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeInt(this.direction);
        dest.writeString(this.countryCode);
        dest.writeString(this.comment);
        dest.writeLong(this.creatingTS);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    protected PoiRecord(Parcel in) {
        this.id = in.readLong();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.direction = in.readInt();
        this.countryCode = in.readString();
        this.comment = in.readString();
        this.creatingTS = in.readLong();
    }

    /**
     * Android's unmarshalling uses this CREATOR to rebuild a PoiRecord through the Parcel
     * constructor and to size arrays.
     */
    public static final Creator<PoiRecord> CREATOR = new Creator<PoiRecord>() {
        @Override
        public PoiRecord createFromParcel(Parcel source) {
            return new PoiRecord(source);
        }

        @Override
        public PoiRecord[] newArray(int size) {
            return new PoiRecord[size];
        }
    };
}
