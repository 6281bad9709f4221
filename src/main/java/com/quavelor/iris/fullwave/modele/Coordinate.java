/*
 * Holds one point as three doubles and passes it between Android components as a Parcelable;
 * Placemark relies on this to parcel its coordinate list.
 */
package com.quavelor.iris.fullwave.modele;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a placemark. As read from KML and stored in placemarks it keeps the KML order, so
 * latitude holds the longitude (x, east) and longitude holds the latitude.
 */
public class Coordinate implements Parcelable {

    /**
     * The fields start at 0, so the two-argument constructor leaves altitude at 0.
     */
    private double latitude;
    private double longitude;
    private double altitude;

    public Coordinate() {
    }

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Coordinate(double latitude, double longitude, double altitude) {
        this(latitude, longitude);
        this.altitude = altitude;
    }

    /**
     * Reads the three doubles in the same order writeToParcel writes them. Changing one order
     * without the other swaps fields when the object is rebuilt.
     */
    protected Coordinate(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
    }

    /**
     * Placemark's parcel constructor rebuilds its coordinate list through this creator.
     */
    public static final Creator<Coordinate> CREATOR = new Creator<Coordinate>() {
        @Override
        public Coordinate createFromParcel(Parcel in) {
            return new Coordinate(in);
        }

        @Override
        public Coordinate[] newArray(int size) {
            return new Coordinate[size];
        }
    };
}
