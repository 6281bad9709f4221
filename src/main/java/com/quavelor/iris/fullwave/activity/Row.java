/*
 * Holds one record of collected data: a number, x, y and z values, an el string and a
 * latitude/longitude pair. It is Parcelable so rows can travel in Intents and Bundles.
 * writeToParcel and the Parcel constructor must keep the same field order, with el first and num
 * between z and latitude. equals compares all seven fields, and RowAdapter uses it to find which
 * row to highlight.
 */
package com.quavelor.iris.fullwave.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The row of data collection
 */
public class Row implements Parcelable {

    private int num;
    private double x;
    private double y;
    private double z;
    private String el;
    private double latitude;
    private double longitude;

    /**
     * Android uses this to rebuild Rows from a Parcel; newArray only allocates the typed array.
     */
    public static final Creator<Row> CREATOR = new Creator<Row>() {
        @Override
        public Row createFromParcel(Parcel in) {
            return new Row(in);
        }

        @Override
        public Row[] newArray(int size) {
            return new Row[size];
        }
    };

    /**
     * Contructor
     *
     * @param row - the row
     */
    public Row(Parcel row) {
        // Reads in exactly the order writeToParcel writes; changing one without the other would
        // put values into the wrong fields.
        el = row.readString();
        x = row.readDouble();
        y = row.readDouble();
        z = row.readDouble();
        num = row.readInt();
        latitude = row.readDouble();
        longitude = row.readDouble();
    }

    /**
     * Contructor
     *
     * @param row - the row
     */
    public Row(Row row) {
        // Copies every field one by one; el shares the same String reference.
        num = row.getNum();
        x = row.getX();
        y = row.getY();
        z = row.getZ();
        el = row.getEl();
        latitude = row.getLatitude();
        longitude = row.getLongitude();
    }

    /**
     * Empty constructor
     */
    public Row() {
        // el starts as an empty string rather than null.
        num = 0;
        x = 0;
        y = 0;
        z = 0;
        el = "";
        latitude = 0;
        longitude = 0;
    }

    /**
     * Contructor
     *
     * @param num - row number
     * @param x - x position
     * @param y - y position
     * @param el - el value
     * @param latitude - latitude
     * @param longitude - longitude
     */
    public Row(int num, double x, double y, String el, double latitude, double longitude) {
        this.num = num;
        this.x = x;
        this.y = y;
        // This six-argument form always sets z to 0.
        this.z = 0;
        this.el = el;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Contructor
     *
     * @param num - row number
     * @param x - x position
     * @param y - y position
     * @param z - z value
     * @param el - el value
     * @param latitude - latitude
     * @param longitude - longitude
     */
    public Row(int num, double x, double y, double z, String el, double latitude, double longitude) {
        this.num = num;
        this.x = x;
        this.y = y;
        this.z = z;
        this.el = el;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Row) {
            Row row = (Row) obj;
            // The doubles are compared with ==, so values that differ only by rounding count as
            // different; el is compared by content.
            return ((this.num == row.getNum()) && (row.getX() == this.x) && (row.getY() == this.y) &&
                    (row.getZ() == this.z) && (row.getEl().equals(this.el)) && (row.getLatitude() == this.latitude)
                    && (row.getLongitude() == this.longitude));
        }
        return false;
    }

    public int getNum() {
        return this.num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public double getX() {
        return this.x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return this.y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return this.z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public String getEl() {
        return this.el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout that Row(Parcel) reads back.
        dest.writeString(el);
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(z);
        dest.writeInt(num);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
