/*
 * Reads a KML stream into a Position by recursive descent over an XmlPullParser. readPosition
 * creates the Position held in a field and passes each nested Document to readDocument, which
 * files it under a Position slot by its name; placemarks, geometries and coordinate text are read
 * by narrower methods beneath. Each read method starts on a start tag and returns with the parser
 * on that element's end tag, which lets every caller's loop stop at its own closing tag. Elements
 * not recognized at any level are passed over whole by skip.
 */
package com.quavelor.iris.fullwave.modele;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParserXML {

    /**
     * A null namespace makes require check only the event type and tag name, matching the disabled
     * namespace processing.
     */
    private static final String ns = null;

    /**
     * Replaced by a new Position on each parse, so an object returned earlier is not refilled.
     */
    private Position position;

    public Position parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag moves past the prolog and whitespace to the root start tag, which
            // readPosition then requires to be kml.
            parser.nextTag();
            readPosition(parser);
        } finally {
            // The stream is closed even when parsing throws, so callers must not reuse it.
            in.close();
        }
        return position;
    }

    private void readPosition(XmlPullParser parser) throws XmlPullParserException, IOException {
        position = new Position();

        parser.require(XmlPullParser.START_TAG, ns, "kml");
        int nbDocument = 0;
        // Since the first Document is entered rather than skipped, this loop ends at the outer
        // Document's closing tag, not kml's; name and Snippet at that outer level fill the
        // Position's own fields.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // The first Document is the outer container; nested ones are read
            if (name.equals("Document") && (nbDocument != 0))
                readDocument(parser);
            else if (name.equals("Document"))
                nbDocument++;
            else if (name.equals("name"))
                position.setName(readText(parser));
            else if (name.equals("Snippet"))
                position.setSnippet(readText(parser));
            else
                skip(parser);
        }
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element next already returns its end tag, so the parser lands on the end
        // tag in both branches and the result is "".
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void readDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
        Document d = new Document();
        List<Placemark> pList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "Document");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            // An empty or non-numeric visibility makes Integer.parseInt throw, and parse lets that
            // out to its caller.
            if (name.equals("name"))
                d.setName(readText(parser));
            else if (name.equals("visibility"))
                d.setVisibility(Integer.parseInt(readText(parser)));
            else if (name.equals("Placemark"))
                pList.add(readPlacemark(parser));
            else
                skip(parser);
        }
        d.setPlacemarks(pList);

        // The Document is filed by its exact name; a name matching none of these drops it along
        // with its placemarks.
        if (d.getName().equals("Target"))
            position.setTarget(d);
        else if (d.getName().equals("Fullwaver electrodes"))
            position.setFullwaverElectrodes(d);
        else if (d.getName().equals("Current electrodes"))
            position.setCurrentElectrodes(d);
        else if (d.getName().equals("ReportPoint"))
            position.setReportPoint(d);
        else if (d.getName().equals("Grid label")) {
            // The first "Grid label" Document fills slot 1 and each later one goes to slot 2, so a
            // third replaces the second.
            if (position.getGridLabel1() == null)
                position.setGridLabel1(d);
            else
                position.setGridLabel2(d);
        } else if (d.getName().equals("Surface Grid X"))
            position.setSurfaceGridX(d);
        else if (d.getName().equals("Surface Grid Y"))
            position.setSurfaceGridY(d);
    }

    private Placemark readPlacemark(XmlPullParser parser) throws XmlPullParserException, IOException {
        Placemark placemark = new Placemark();
        parser.require(XmlPullParser.START_TAG, ns, "Placemark");

        // Polygon, Point and LineString all set the same coordinates, so when a Placemark holds
        // several the last one read wins.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if (name.equals("name"))
                placemark.setName(readText(parser));
            else if (name.equals("visibility"))
                placemark.setVisibility(Integer.parseInt(readText(parser)));
            else if (name.equals("Polygon"))
                placemark.setCoordinates(readPolygon(parser));
            else if (name.equals("Point"))
                placemark.setCoordinates(readPoint(parser, placemark));
            else if (name.equals("description"))
                placemark.setDescription(readText(parser));
            else if (name.equals("LineString"))
                placemark.setCoordinates(readLineString(parser));
            else if (name.equals("styleUrl")) {
                // Only an exact "#Ininfini" style sets the flag; any other style is read and
                // dropped.
                if ("#Ininfini".equals(readText(parser)))
                    placemark.setInf(true);
            } else
                skip(parser);

        }
        return placemark;
    }

    /**
     * Like the other geometry readers, returns null when no coordinates element is found, leaving
     * the placemark's coordinates null.
     */
    private List<Coordinate> readLineString(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "LineString");
        List<Coordinate> ret = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("coordinates")) {
                ret = readCoordinates(parser);
            } else {
                skip(parser);
            }
        }
        return ret;
    }

    /**
     * Unlike the other geometry readers, also stores altitudeMode directly on the placemark passed
     * in.
     */
    private List<Coordinate> readPoint(XmlPullParser parser, Placemark placemark) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Point");
        List<Coordinate> ret = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("coordinates")) {
                ret = readCoordinates(parser);
            } else if (name.equals("altitudeMode"))
                placemark.setAltitudeMode(readText(parser));
            else {
                skip(parser);
            }
        }
        return ret;
    }

    /**
     * Only the outer boundary is kept; innerBoundaryIs rings fall through to skip.
     */
    private List<Coordinate> readPolygon(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Polygon");
        List<Coordinate> ret = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the outerBoundaryIs tag
            if (name.equals("outerBoundaryIs")) {
                ret = readOuterBoundaryIs(parser);
            } else {
                skip(parser);
            }
        }
        return ret;
    }

    private List<Coordinate> readOuterBoundaryIs(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "outerBoundaryIs");
        List<Coordinate> ret = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the LinearRing tag
            if (name.equals("LinearRing")) {
                ret = readLinearRing(parser);
            } else {
                skip(parser);
            }
        }
        return ret;
    }

    private List<Coordinate> readLinearRing(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "LinearRing");
        List<Coordinate> ret = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the coordinates tag
            if (name.equals("coordinates")) {
                ret = readCoordinates(parser);
            } else {
                skip(parser);
            }
        }
        return ret;
    }

    private List<Coordinate> readCoordinates(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Coordinate> coordinates = new ArrayList<>();

        // Indentation around the tuples is trimmed first.
        String result = readText(parser).trim();
        // The separator is chosen by piece count: "1,2,0 3,4,0" gives two pieces on spaces but one
        // on newlines, so spaces win; indented tuples on separate lines can also favour the space
        // split, whose extra empty pieces are dropped below.
        String[] coords2 = result.split(" ");
        String[] coords = result.split("\n");
        if (coords2.length > coords.length) {
            coords = coords2;
        }

        for (String coord1 : coords) {
            // An empty piece, such as one from doubled separators or indentation, is no point.
            if (coord1.trim().isEmpty())
                continue;
            String[] coord = coord1.split(",");
            Coordinate coordinate = new Coordinate();

            // The altitude may be left out, and then stays 0
            if (coord.length == 2 || coord.length == 3) {
                // Double.parseDouble tolerates whitespace around a value, such as a newline left
                // by splitting on spaces, but a non-numeric value throws out of parse.
                coordinate.setLatitude(Double.parseDouble(coord[0]));
                coordinate.setLongitude(Double.parseDouble(coord[1]));
                if (coord.length == 3)
                    coordinate.setAltitude(Double.parseDouble(coord[2]));
            }
            // A piece with another number of values still adds a Coordinate with nothing set.
            coordinates.add(coordinate);
        }
        return coordinates;
    }

    /**
     * Counts nesting from the current start tag and stops on its matching end tag: for <a><b/></a>
     * depth goes 1, 2 at b, 1 at its end, 0 at </a>. Called off a start tag, it throws
     * IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
