/*
 * Holds one placemark's name, description, visibility, coordinates, pole flag, altitude mode and
 * selection flag. It passes them between components as a Parcelable and rebuilds its coordinates
 * through Coordinate.CREATOR.
 */
package com.quavelor.iris.fullwave.modele;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One KML placemark: an electrode, a grid line or a label. inf marks a pole electrode whose
 * partner is at infinity (style #Ininfini).
 */
public class Placemark implements Parcelable {

    /**
     * name, description and altitudeMode stay null until they are set; FileDialogActivity then
     * leaves their KML elements out.
     */
    private String name;
    private String description;
    private int visibility = 1;
    private List<Coordinate> coordinates = new ArrayList<>();
    /**
     * Set for a pole electrode, which FileDialogActivity writes with the #Ininfini style.
     */
    private boolean inf = false;
    private String altitudeMode;
    /**
     * Marks the placemark picked in the lists or on the map. It is parcelled along with the other
     * fields.
     */
    private boolean selected = false;

    public Placemark() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Each boolean comes back
     * from one byte, with any non-zero value meaning true.
     */
    protected Placemark(Parcel in) {
        name = in.readString();
        description = in.readString();
        visibility = in.readInt();
        coordinates = in.createTypedArrayList(Coordinate.CREATOR);
        inf = in.readByte() != 0;
        altitudeMode = in.readString();
        selected = in.readByte() != 0;
    }

    public void addCoordinate(Coordinate coordinate) {
        coordinates.add(coordinate);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * Returns the live list: addCoordinate, and any caller that changes it, change this placemark.
     */
    public List<Coordinate> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<Coordinate> coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isInf() {
        return inf;
    }

    public void setInf(boolean inf) {
        this.inf = inf;
    }

    public String getAltitudeMode() {
        return altitudeMode;
    }

    public void setAltitudeMode(String altitudeMode) {
        this.altitudeMode = altitudeMode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(visibility);
        dest.writeTypedList(coordinates);
        // Each boolean goes into the parcel as a single byte, 1 or 0.
        dest.writeByte((byte) (inf ? 1 : 0));
        dest.writeString(altitudeMode);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<Placemark> CREATOR = new Creator<Placemark>() {
        @Override
        public Placemark createFromParcel(Parcel in) {
            return new Placemark(in);
        }

        @Override
        public Placemark[] newArray(int size) {
            return new Placemark[size];
        }
    };
}
