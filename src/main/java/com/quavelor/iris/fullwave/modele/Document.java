/*
 * Holds a layer's name, visibility and placemark list. It finds the placemarks that lie near a
 * point, and parcels itself together with its placemarks through Placemark.CREATOR.
 */
package com.quavelor.iris.fullwave.modele;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One KML layer of a survey: a named list of placemarks.
 */
public class Document implements Parcelable {

    private String name = "";
    /**
     * FileDialogActivity writes this number as the layer's visibility; a new layer starts at 1.
     */
    private int visibility = 1;
    private List<Placemark> placemarks = new ArrayList<>();

    public Document() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The placemark list is rebuilt
     * through Placemark.CREATOR.
     */
    protected Document(Parcel in) {
        name = in.readString();
        visibility = in.readInt();
        placemarks = in.createTypedArrayList(Placemark.CREATOR);
    }

    public void addPlacemark(Placemark placemark) {
        placemarks.add(placemark);
    }

    /**
     * The placemarks whose first coordinate lies within dist metres of Coordinate(x, y), both in
     * KML order, keyed by their index. When none does, the map holds only -1 mapped to null.
     */
    public HashMap<Integer, Placemark> contains(float x, float y, double dist) {
        HashMap<Integer, Placemark> ret = new HashMap<>();
        // Both points are turned round so that calculateDistance gets the true latitude first. A
        // placemark stored as (2.2945, 48.8584) is measured as (48.8584, 2.2945), and the query is
        // built as (y, x) in the same way.
        Coordinate point = new Coordinate(y, x);
        for (int i = 0; i < placemarks.size(); i++) {
            List<Coordinate> coordinates = placemarks.get(i).getCoordinates();
            // Placemarks without coordinates are skipped, so an empty one can never match.
            if (!coordinates.isEmpty() && Utils.calculateDistance(point,
                    new Coordinate(coordinates.get(0).getLongitude(), coordinates.get(0).getLatitude())) <= dist)
                ret.put(i, placemarks.get(i));
        }
        // The key -1 stands for no hit, so the caller gets a non-empty map in every case.
        if (ret.isEmpty())
            ret.put(-1, null);
        return ret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * Returns the live list, so a caller that changes it changes this layer.
     */
    public List<Placemark> getPlacemarks() {
        return placemarks;
    }

    public void setPlacemarks(List<Placemark> placemarks) {
        this.placemarks = placemarks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(visibility);
        dest.writeTypedList(placemarks);
    }

    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
