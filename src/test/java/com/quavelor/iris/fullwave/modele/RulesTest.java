/*
 * Checks, under Robolectric, the rules the app's jobs rest on: UTM conversion both ways, moving a
 * point along a bearing and reading the bearing back, whether a new GPS fix should replace the
 * current one, the 1–60 filter on a zone field, hit-testing placemarks within a radius, and a
 * Position surviving a Parcel. Geodesy results are compared within small tolerances, in metres or
 * degrees. The tap helper at the end places test points for the hit-testing case.
 */
package com.quavelor.iris.fullwave.modele;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The geodesy, fix, input and hit rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void utmConvertsBothWaysInBothHemispheres() {
        // dec2UTM takes latitude then longitude and answers "zone+band easting northing", one
        // point per hemisphere, so both band letters are exercised.
        assertEquals("31U 448252 5411955", Utils.dec2UTM(48.8584, 2.2945));
        assertEquals("56H 334901 6252289", Utils.dec2UTM(-33.8568, 151.2153));
        // UTM2Dec answers (longitude, latitude)
        Coordinate north = Utils.UTM2Dec(31, "U", 448252, 5411955);
        Coordinate south = Utils.UTM2Dec(56, "H", 334901, 6252289);
        // Each round trip must come back within 1 m of its start, measured by calculateDistance;
        // the getters are passed in the order UTM2Dec fills them.
        assertEquals(0, Utils.calculateDistance(new Coordinate(48.8584, 2.2945), new Coordinate(north.getLongitude(), north.getLatitude())), 1);
        assertEquals(0, Utils.calculateDistance(new Coordinate(-33.8568, 151.2153), new Coordinate(south.getLongitude(), south.getLatitude())), 1);
    }

    @Test
    public void aMoveAlongABearingIsItsDistanceAway() {
        Coordinate from = new Coordinate(-33.8568, 151.2153);
        // Arguments are latitude, longitude, distance in metres, bearing in degrees clockwise from
        // north.
        Coordinate to = Utils.calcultateCoordinate(from.getLatitude(), from.getLongitude(), 250, 37);
        assertEquals(250, Utils.calculateDistance(from, to), 0.01);
        // A bearing of 37 degrees lies between north and east, so both latitude and longitude must
        // grow.
        assertTrue(to.getLatitude() > from.getLatitude() && to.getLongitude() > from.getLongitude());
        // angle takes its arguments interleaved: first latitude, second latitude, first longitude,
        // second longitude.
        assertEquals(37, Utils.angle(from.getLatitude(), to.getLatitude(), from.getLongitude(), to.getLongitude()), 0.01);
    }

    @Test
    public void angleGivesTheBearingClockwiseFromNorth() {
        // Steps of 0.001 degree from 45N 6E, one per cardinal direction; the east and west cases
        // get the looser 1e-3 tolerance.
        assertEquals(0, Utils.angle(45, 45.001, 6, 6), 1e-6);
        assertEquals(90, Utils.angle(45, 45, 6, 6.001), 1e-3);
        assertEquals(180, Utils.angle(45, 44.999, 6, 6), 1e-6);
        assertEquals(270, Utils.angle(45, 45, 6, 5.999), 1e-3);
    }

    /**
     * Only provider, time in milliseconds and accuracy radius in metres are set; a smaller
     * accuracy means a better fix.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aFixReplacesTheCurrentOneOnlyWhenBetter() {
        // Offsets of 180_000 ms (three minutes) stand for much newer or older, 10_000 ms for a
        // little; the current fix is GPS at 10 m.
        long now = 1_000_000_000L;
        Location current = fix(LocationManager.GPS_PROVIDER, now, 10);
        String gps = LocationManager.GPS_PROVIDER;
        assertTrue("no current fix", Utils.isBetterLocation(current, null));
        assertTrue("much newer, even less accurate", Utils.isBetterLocation(fix(gps, now + 180_000, 500), current));
        assertFalse("much older, even more accurate", Utils.isBetterLocation(fix(gps, now - 180_000, 1), current));
        assertTrue("more accurate, a little older", Utils.isBetterLocation(fix(gps, now - 10_000, 5), current));
        assertFalse("less accurate, not newer", Utils.isBetterLocation(fix(gps, now, 20), current));
        assertTrue("newer, as accurate", Utils.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, now + 10_000, 10), current));
        // This case and the next differ only in provider, so the same-provider rule alone decides
        // them.
        assertTrue("newer, a little less accurate, same provider", Utils.isBetterLocation(fix(gps, now + 10_000, 60), current));
        assertFalse("newer, a little less accurate, other provider", Utils.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, now + 10_000, 60), current));
        assertFalse("newer, much less accurate", Utils.isBetterLocation(fix(gps, now + 10_000, 300), current));
    }

    @Test
    public void zoneFieldKeepsOnlyWholeNumbersInRange() {
        EditText zone = new EditText(RuntimeEnvironment.getApplication());
        // Every edit is checked against 1..60 as a whole number; an edit that fails leaves the
        // text as it was.
        zone.setFilters(new InputFilter[]{new MinMaxFilter("1", "60")});
        zone.setText("31");
        assertEquals("31", zone.getText().toString());
        // Inserting "0" at index 1 would give "301", above 60, so "31" stays.
        zone.getText().insert(1, "0");
        assertEquals("31", zone.getText().toString());
        zone.getText().delete(0, 1);
        assertEquals("1", zone.getText().toString());
        zone.getText().append("2");
        assertEquals("12", zone.getText().toString());
        // "0" is below the minimum and "3a" is not a number; setText with either leaves the field
        // empty.
        zone.setText("0");
        assertEquals("", zone.getText().toString());
        zone.setText("3a");
        assertEquals("", zone.getText().toString());
    }

    @Test
    public void containsFindsPlacemarksWithinTheRadiusInMetresByIndex() {
        // Three electrodes 0, 20 and 40 m due east of one point, with coordinates stored longitude
        // first.
        Document electrodes = new Document();
        for (double east : new double[]{0, 20, 40}) {
            Coordinate at = Utils.calcultateCoordinate(46.8139, -71.2080, east, 90);
            Placemark p = new Placemark();
            p.addCoordinate(new Coordinate(at.getLongitude(), at.getLatitude()));
            electrodes.addPlacemark(p);
        }
        for (double bearing : new double[]{0, 90}) {
            // 4 m north or east of the second electrode is within the 5 m radius, 6 m is not
            HashMap<Integer, Placemark> hit = tap(electrodes, 20, bearing, 4);
            assertEquals(1, hit.size());
            // A hit maps the placemark's index, here 1 for the 20 m electrode, to that placemark.
            assertEquals(electrodes.getPlacemarks().get(1), hit.get(1));
            HashMap<Integer, Placemark> miss = tap(electrodes, 20, bearing, 6);
            assertEquals(1, miss.size());
            // A miss answers one entry under key -1 with a null value.
            assertTrue(miss.containsKey(-1));
            assertNull(miss.get(-1));
        }
    }

    @Test
    public void aPositionKeepsItsSpacingsThroughAParcel() {
        Position position = new Position();
        position.setxSpacing(5, new Coordinate(2.2945, 48.8584));
        position.setySpacing(8, new Coordinate(2.2945, 48.8584));
        Parcel parcel = Parcel.obtain();
        position.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);
        Position copy = Position.CREATOR.createFromParcel(parcel);
        assertEquals(5, copy.getxSpacing());
        assertEquals(8, copy.getySpacing());
    }

    /**
     * A tap within 5 m, at distance along bearing from the point east metres east of the origin.
     */
    private static HashMap<Integer, Placemark> tap(Document electrodes, double east, double bearing, double distance) {
        Coordinate from = Utils.calcultateCoordinate(46.8139, -71.2080, east, 90);
        Coordinate at = Utils.calcultateCoordinate(from.getLatitude(), from.getLongitude(), distance, bearing);
        // contains takes longitude then latitude as floats and a radius of 5 m.
        return electrodes.contains((float) at.getLongitude(), (float) at.getLatitude(), 5);
    }
}
