/*
 * Holds one survey position as a set of map layers, each a Document (target, two electrode sets,
 * report point, two grid labels and two surface grid lines), plus a name, a snippet and two grid
 * spacings. The four edge getters build a bounding box: each takes a seed from the first or last
 * placemark of a surface grid line, falls back to the fullwaver and then the current electrodes,
 * and then widens it over every electrode placemark. The spacing setters rebuild the matching grid
 * layer from an origin, and contains uses the smaller spacing as its search distance. All state
 * round-trips through a Parcel in a fixed field order.
 */
package com.quavelor.iris.fullwave.modele;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavelor.iris.fullwave.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Position implements Parcelable {

    private String name = "";
    private String snippet = "";
    private Document target;
    private Document fullwaverElectrodes;
    private Document currentElectrodes;
    private Document reportPoint;
    private Document gridLabel1;
    private Document gridLabel2;

    /**
     * Defaults to 1; a stored 0 makes getxSpacing derive the spacing from the grid X placemark
     * names instead.
     */
    private int xSpacing = 1;
    /**
     * Defaults to 1; a stored 0 makes getySpacing derive the spacing from the grid Y placemark
     * names.
     */
    private int ySpacing = 1;


    // Surface grid is composed of two lines
    private Document surfaceGridX;
    private Document surfaceGridY;

    /**
     * Returns the smallest latitude. The seed is the first point of the first grid X placemark or,
     * failing that, of the first fullwaver or current electrode placemark. Only that seed comes
     * from the grid; every electrode placemark's first coordinate can then lower it.
     */
    public float getLeft() {
        // If no layer gives a seed, 0 stays as the start and takes part in the minimum, so with
        // all electrodes at positive latitudes the result is 0.
        float ret = 0;
        if (getSurfaceGridX() != null && !getSurfaceGridX().getPlacemarks().isEmpty()
            && !getSurfaceGridX().getPlacemarks().get(0).getCoordinates().isEmpty()) {
            ret = (float) getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0).getLatitude();
        }
        else if (getFullwaverElectrodes() != null && !getFullwaverElectrodes().getPlacemarks().isEmpty()
            && !getFullwaverElectrodes().getPlacemarks().get(0).getCoordinates().isEmpty()) {
            ret = (float) getFullwaverElectrodes().getPlacemarks().get(0).getCoordinates().get(0).getLatitude();
        }
        else if (currentElectrodes != null && !currentElectrodes.getPlacemarks().isEmpty()
                && !currentElectrodes.getPlacemarks().get(0).getCoordinates().isEmpty()) {
            ret = (float) currentElectrodes.getPlacemarks().get(0).getCoordinates().get(0).getLatitude();
        }

        // Every electrode placemark needs at least one coordinate, since only get(0) is read and
        // an empty list throws there.
        if (fullwaverElectrodes != null)
            for (Placemark pm : fullwaverElectrodes.getPlacemarks())
                if (pm.getCoordinates().get(0).getLatitude() < ret)
                    ret = (float) pm.getCoordinates().get(0).getLatitude();

        if (currentElectrodes != null)
            for (Placemark pm : currentElectrodes.getPlacemarks())
                if (pm.getCoordinates().get(0).getLatitude() < ret)
                    ret = (float) pm.getCoordinates().get(0).getLatitude();

        return ret;
    }

    /**
     * Same scheme as getLeft for the largest latitude, seeded from the last placemark of each
     * candidate layer, which for a grid built by setxSpacing is the far end point.
     */
    public float getRight() {
        float ret = 0;
        if (getSurfaceGridX() != null && !getSurfaceGridX().getPlacemarks().isEmpty()
                && !getSurfaceGridX().getPlacemarks().get(getSurfaceGridX().getPlacemarks().size() - 1).getCoordinates().isEmpty()) {
            ret = (float) getSurfaceGridX().getPlacemarks().get(getSurfaceGridX().getPlacemarks().size() - 1).getCoordinates().get(0).getLatitude();
        }
        else if (getFullwaverElectrodes() != null && !getFullwaverElectrodes().getPlacemarks().isEmpty()
                && !getFullwaverElectrodes().getPlacemarks().get(getFullwaverElectrodes().getPlacemarks().size() - 1).getCoordinates().isEmpty()) {
            ret = (float) getFullwaverElectrodes().getPlacemarks().get(getFullwaverElectrodes().getPlacemarks().size() - 1).getCoordinates().get(0).getLatitude();
        }
        else if (currentElectrodes != null && !currentElectrodes.getPlacemarks().isEmpty()
                && !currentElectrodes.getPlacemarks().get(currentElectrodes.getPlacemarks().size() - 1).getCoordinates().isEmpty()) {
            ret = (float) currentElectrodes.getPlacemarks().get(currentElectrodes.getPlacemarks().size() - 1).getCoordinates().get(0).getLatitude();
        }

        if (fullwaverElectrodes != null)
            for (Placemark pm : fullwaverElectrodes.getPlacemarks())
                if (pm.getCoordinates().get(0).getLatitude() > ret)
                    ret = (float) pm.getCoordinates().get(0).getLatitude();

        if (currentElectrodes != null)
            for (Placemark pm : currentElectrodes.getPlacemarks())
                if (pm.getCoordinates().get(0).getLatitude() > ret)
                    ret = (float) pm.getCoordinates().get(0).getLatitude();
        return ret;
    }

    /**
     * Smallest longitude, seeded from the first grid Y placemark, else the first fullwaver or
     * current electrode placemark, then lowered over all electrode placemarks.
     */
    public float getTop() {
        float ret = 0;
        if (getSurfaceGridY() != null && !getSurfaceGridY().getPlacemarks().isEmpty()
                && !getSurfaceGridY().getPlacemarks().get(0).getCoordinates().isEmpty()) {
            ret = (float) getSurfaceGridY().getPlacemarks().get(0).getCoordinates().get(0).getLongitude();
        }
        else if (getFullwaverElectrodes() != null && !getFullwaverElectrodes().getPlacemarks().isEmpty()
                && !getFullwaverElectrodes().getPlacemarks().get(0).getCoordinates().isEmpty()) {
            ret = (float) getFullwaverElectrodes().getPlacemarks().get(0).getCoordinates().get(0).getLongitude();
        }
        else if (currentElectrodes != null && !currentElectrodes.getPlacemarks().isEmpty()
                && !currentElectrodes.getPlacemarks().get(0).getCoordinates().isEmpty()) {
            ret =  (float) currentElectrodes.getPlacemarks().get(0).getCoordinates().get(0).getLongitude();
        }

        if (fullwaverElectrodes != null)
            for (Placemark pm : fullwaverElectrodes.getPlacemarks())
                if (pm.getCoordinates().get(0).getLongitude() < ret)
                    ret = (float) pm.getCoordinates().get(0).getLongitude();

        if (currentElectrodes != null)
            for (Placemark pm : currentElectrodes.getPlacemarks())
                if (pm.getCoordinates().get(0).getLongitude() < ret)
                    ret = (float) pm.getCoordinates().get(0).getLongitude();

        return ret;
    }

    /**
     * Largest longitude, seeded from the last grid Y placemark, else the last fullwaver or current
     * electrode placemark, then raised over all electrode placemarks.
     */
    public float getBottom() {
        float ret = 0;
        if (getSurfaceGridY() != null && !getSurfaceGridY().getPlacemarks().isEmpty()
                && !getSurfaceGridY().getPlacemarks().get(getSurfaceGridY().getPlacemarks().size() - 1).getCoordinates().isEmpty()) {
            ret = (float) getSurfaceGridY().getPlacemarks().get(getSurfaceGridY().getPlacemarks().size() - 1).getCoordinates().get(0).getLongitude();
        }
        else if (getFullwaverElectrodes() != null && !getFullwaverElectrodes().getPlacemarks().isEmpty()
            && !getFullwaverElectrodes().getPlacemarks().get(getFullwaverElectrodes().getPlacemarks().size() - 1).getCoordinates().isEmpty()) {
            ret = (float) getFullwaverElectrodes().getPlacemarks().get(getFullwaverElectrodes().getPlacemarks().size() - 1).getCoordinates().get(0).getLongitude();
        }
        else if (currentElectrodes != null && !currentElectrodes.getPlacemarks().isEmpty()
                && !currentElectrodes.getPlacemarks().get(currentElectrodes.getPlacemarks().size() - 1).getCoordinates().isEmpty()) {
            ret = (float) currentElectrodes.getPlacemarks().get(currentElectrodes.getPlacemarks().size() - 1).getCoordinates().get(0).getLongitude();
        }

        if (fullwaverElectrodes != null)
            for (Placemark pm : fullwaverElectrodes.getPlacemarks())
                if (pm.getCoordinates().get(0).getLongitude() > ret)
                    ret = (float) pm.getCoordinates().get(0).getLongitude();

        if (currentElectrodes != null)
            for (Placemark pm : currentElectrodes.getPlacemarks())
                if (pm.getCoordinates().get(0).getLongitude() > ret)
                    ret = (float) pm.getCoordinates().get(0).getLongitude();

        return ret;
    }

    /**
     * Searches the fullwaver layer when e is FW and the current layer for any other value, passing
     * the smaller grid spacing as the distance; spacings 5 and 2 give a distance of 2.
     */
    public HashMap<Integer, Placemark> contains(float x, float y, MainActivity.Electrode e) {
        HashMap<Integer, Placemark> ret;

        // Goes through the getters, so a stored 0 is replaced by the spacing parsed from the grid
        // names before the comparison.
        double dist = getxSpacing() < getySpacing() ? getxSpacing() : getySpacing();

        if (e == MainActivity.Electrode.FW) {
            if (fullwaverElectrodes != null)
                return fullwaverElectrodes.contains(x, y, dist);
        }
        else {
            if (currentElectrodes != null)
                return currentElectrodes.contains(x, y, dist);
        }

        // Reached only when the chosen layer is null: the caller gets a one-entry map whose key -1
        // maps to null, not a null map.
        ret = new HashMap<>();
        ret.put(-1, null);
        return ret;
    }

    public Document getTarget() {
        return target;
    }

    public void setTarget(Document target) {
        this.target = target;
    }

    public Document getFullwaverElectrodes() {
        return fullwaverElectrodes;
    }

    public void setFullwaverElectrodes(Document fullwaverElectrodes) {
        this.fullwaverElectrodes = fullwaverElectrodes;
    }

    public Document getCurrentElectrodes() {
        return currentElectrodes;
    }

    public void setCurrentElectrodes(Document currentElectrodes) {
        this.currentElectrodes = currentElectrodes;
    }

    public Document getReportPoint() {
        return reportPoint;
    }

    public void setReportPoint(Document reportPoint) {
        this.reportPoint = reportPoint;
    }

    public Document getGridLabel1() {
        return gridLabel1;
    }

    public void setGridLabel1(Document gridLabel1) {
        this.gridLabel1 = gridLabel1;
    }

    public Document getGridLabel2() {
        return gridLabel2;
    }

    public void setGridLabel2(Document gridLabel2) {
        this.gridLabel2 = gridLabel2;
    }

    public Document getSurfaceGridX() {
        return surfaceGridX;
    }

    public void setSurfaceGridX(Document surfaceGridX) {
        this.surfaceGridX = surfaceGridX;
    }

    public Document getSurfaceGridY() {
        return surfaceGridY;
    }

    public void setSurfaceGridY(Document surfaceGridY) {
        this.surfaceGridY = surfaceGridY;
    }

    /**
     * Leaves every layer null, name and snippet empty and both spacings at 1 until they are set.
     */
    public Position() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /**
     * Returns the stored spacing unless it is 0. Then it is the difference of the numbers after
     * the two-character prefix of the first two grid X placemark names: X:0 and X:5 give 5. With 0
     * stored and no grid or fewer than two placemarks, 0 is returned.
     */
    public int getxSpacing() {
        if (xSpacing == 0 && surfaceGridX != null && getSurfaceGridX().getPlacemarks().size() > 1) {
            // A name whose remainder is not an integer makes parseInt throw NumberFormatException.
            int x0 = Integer.parseInt(getSurfaceGridX().getPlacemarks().get(0).getName().substring(2)); // X:NN
            int x1 = Integer.parseInt(getSurfaceGridX().getPlacemarks().get(1).getName().substring(2)); // X:NN
            return x1-x0;
        }

        return xSpacing;
    }

    /**
     * Stores the spacing and replaces any earlier grid X layer with a hidden (visibility 0) layer
     * of two placemarks. X:0 runs from origin to the point xSpacing south, and X:<spacing> starts
     * at that point. These names follow the format getxSpacing parses, and the first and last
     * placemarks seed getLeft and getRight.
     */
    public void setxSpacing(int xSpacing, Coordinate origin) {
        this.xSpacing = xSpacing;
        surfaceGridX = new Document();
        surfaceGridX.setName("Surface Grid X");
        surfaceGridX.setVisibility(0);

        Placemark p = new Placemark();
        p.setName("X:0");
        p.setDescription("Grid X Line: 0m");
        p.addCoordinate(origin);
        // The second point lies xSpacing south of the origin (heading 180.0), moved in real order
        // (the KML origin's getLongitude() is the latitude) and kept in KML order. The same point
        // starts the second placemark.
        Coordinate end = Utils.calcultateCoordinate(origin.getLongitude(), origin.getLatitude(), xSpacing, 180.0);
        p.addCoordinate(new Coordinate(end.getLongitude(), end.getLatitude()));

        Placemark p2 = new Placemark();
        p2.setName("X:" + xSpacing);
        p2.setDescription("Grid X Line: " + xSpacing + "m");
        // A separate Coordinate, so the two placemarks do not share one object for the common
        // point.
        p2.addCoordinate(new Coordinate(end.getLongitude(), end.getLatitude()));

        List<Placemark> pml = new ArrayList<>();
        pml.add(p);
        pml.add(p2);
        surfaceGridX.setPlacemarks(pml);
    }

    /**
     * Same rule as getxSpacing applied to grid Y names: Y:0 and Y:3 give 3.
     */
    public int getySpacing() {
        if (ySpacing == 0 && surfaceGridY != null && getSurfaceGridY().getPlacemarks().size() > 1) {
            int y0 = Integer.parseInt(getSurfaceGridY().getPlacemarks().get(0).getName().substring(2)); // Y:NN
            int y1 = Integer.parseInt(getSurfaceGridY().getPlacemarks().get(1).getName().substring(2)); // Y:NN
            return y1-y0;
        }

        return ySpacing;
    }

    /**
     * Replaces any earlier grid Y layer, built like grid X but ySpacing east (heading 90.0).
     */
    public void setySpacing(int ySpacing, Coordinate origin) {
        this.ySpacing = ySpacing;
        surfaceGridY = new Document();
        surfaceGridY.setName("Surface Grid Y");
        surfaceGridY.setVisibility(0);

        Placemark p = new Placemark();
        p.setName("Y:0");
        p.setDescription("Grid Y Line: 0m");
        p.addCoordinate(origin);
        Coordinate end = Utils.calcultateCoordinate(origin.getLongitude(), origin.getLatitude(), ySpacing, 90.0);
        p.addCoordinate(new Coordinate(end.getLongitude(), end.getLatitude()));

        Placemark p2 = new Placemark();
        p2.setName("Y:" + ySpacing);
        p2.setDescription("Grid Y Line: " + ySpacing + "m");
        p2.addCoordinate(new Coordinate(end.getLongitude(), end.getLatitude()));

        List<Placemark> pml = new ArrayList<>();
        pml.add(p);
        pml.add(p2);
        surfaceGridY.setPlacemarks(pml);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match the write order in writeToParcel field for field.
     */
    protected Position(Parcel in) {
        name = in.readString();
        snippet = in.readString();
        target = in.readParcelable(Document.class.getClassLoader());
        fullwaverElectrodes = in.readParcelable(Document.class.getClassLoader());
        currentElectrodes = in.readParcelable(Document.class.getClassLoader());
        reportPoint = in.readParcelable(Document.class.getClassLoader());
        gridLabel1 = in.readParcelable(Document.class.getClassLoader());
        gridLabel2 = in.readParcelable(Document.class.getClassLoader());
        surfaceGridX = in.readParcelable(Document.class.getClassLoader());
        surfaceGridY = in.readParcelable(Document.class.getClassLoader());
        // The spacings are read last, after the two strings and eight layers; a restored 0 keeps
        // its meaning of deriving the spacing from grid names.
        xSpacing = in.readInt();
        ySpacing = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(snippet);
        dest.writeParcelable(target, flags);
        dest.writeParcelable(fullwaverElectrodes, flags);
        dest.writeParcelable(currentElectrodes, flags);
        dest.writeParcelable(reportPoint, flags);
        dest.writeParcelable(gridLabel1, flags);
        dest.writeParcelable(gridLabel2, flags);
        dest.writeParcelable(surfaceGridX, flags);
        dest.writeParcelable(surfaceGridY, flags);
        dest.writeInt(xSpacing);
        dest.writeInt(ySpacing);
    }


    /**
     * Required by the Parcelable contract to rebuild a Position or an array of them from a Parcel.
     */
    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}
