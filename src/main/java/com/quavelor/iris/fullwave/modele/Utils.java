package com.quavelor.iris.fullwave.modele;

import android.location.Location;

/**
 * Geodesy helpers: great-circle moves, distances and bearings on a sphere, and WGS84 UTM
 * conversion.
 */
public class Utils {

    /**
     * Mean Earth radius in metres, the one MainActivity.pointToLineDistance uses.
     */
    private static final double EARTH_RADIUS = 6.371E06;
    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1 / 298.257223563;
    private static final double UTM_K0 = 0.9996;
    private static final String UTM_BANDS = "CDEFGHJKLMNPQRSTUVWX";
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * The point reached from (latitude, longitude), in degrees, after distance metres along
     * bearing (degrees clockwise from north).
     */
    public static Coordinate calcultateCoordinate(double latitude, double longitude, double distance, double bearing) {
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        double brng = Math.toRadians(bearing);
        double d = distance / EARTH_RADIUS;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brng));
        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new Coordinate(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Great-circle (haversine) distance in metres, reading getLatitude() and getLongitude() as
     * latitude and longitude in degrees.
     */
    public static double calculateDistance(Coordinate a, Coordinate b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Initial bearing in degrees, 0 to 360, from (lat1, lon1) to (lat2, lon2).
     */
    public static double angle(double lat1, double lat2, double lon1, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * WGS84 UTM text "zone+band easting northing" in whole metres, e.g. "31U 448252 5411955".
     */
    public static String dec2UTM(double latitude, double longitude) {
        int zone = Math.min((int) Math.floor((longitude + 180) / 6) + 1, 60);
        char band = UTM_BANDS.charAt(Math.max(0, Math.min((int) Math.floor((latitude + 80) / 8), UTM_BANDS.length() - 1)));
        double e2 = WGS84_F * (2 - WGS84_F);
        double ep2 = e2 / (1 - e2);
        double phi = Math.toRadians(latitude);
        double sin = Math.sin(phi);
        double cos = Math.cos(phi);
        double n = WGS84_A / Math.sqrt(1 - e2 * sin * sin);
        double t = Math.tan(phi) * Math.tan(phi);
        double c = ep2 * cos * cos;
        double a = cos * Math.toRadians(longitude - centralMeridian(zone));
        double m = meridianArc(phi, e2);

        double easting = UTM_K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000;
        double northing = UTM_K0 * (m + n * Math.tan(phi) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
        if (latitude < 0)
            northing += 10000000;
        return zone + "" + band + " " + Math.round(easting) + " " + Math.round(northing);
    }

    /**
     * Inverse of dec2UTM. Bands C to M lie south of the equator. Returns new Coordinate(longitude,
     * latitude), the order every caller reads it in.
     */
    public static Coordinate UTM2Dec(int zone, String band, double easting, double northing) {
        double e2 = WGS84_F * (2 - WGS84_F);
        double ep2 = e2 / (1 - e2);
        double x = easting - 500000;
        double y = band.toUpperCase().charAt(0) < 'N' ? northing - 10000000 : northing;

        double mu = y / UTM_K0 / (WGS84_A * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * Math.pow(e2, 3) / 256));
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin = Math.sin(phi1);
        double cos = Math.cos(phi1);
        double n = WGS84_A / Math.sqrt(1 - e2 * sin * sin);
        double t = Math.tan(phi1) * Math.tan(phi1);
        double c = ep2 * cos * cos;
        double r = WGS84_A * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double d = x / (n * UTM_K0);

        double latitude = phi1 - (n * Math.tan(phi1) / r) * (d * d / 2
                - (5 + 3 * t + 10 * c - 4 * c * c - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t + 298 * c + 45 * t * t - 252 * ep2 - 3 * c * c) * Math.pow(d, 6) / 720);
        double longitude = (d - (1 + 2 * t + c) * Math.pow(d, 3) / 6
                + (5 - 2 * c + 28 * t - 3 * c * c + 8 * ep2 + 24 * t * t) * Math.pow(d, 5) / 120) / cos;
        return new Coordinate(centralMeridian(zone) + Math.toDegrees(longitude), Math.toDegrees(latitude));
    }

    private static double centralMeridian(int zone) {
        return (zone - 1) * 6 - 180 + 3;
    }

    private static double meridianArc(double phi, double e2) {
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        return WGS84_A * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    /**
     * True when location should replace currentBest: there is no current fix, it is more than two
     * minutes newer, it is more accurate, or it is newer and not less accurate, or newer, not much
     * less accurate and from the same provider. A fix more than two minutes older never wins.
     */
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (currentBest == null)
            return true;
        long timeDelta = location.getTime() - currentBest.getTime();
        if (timeDelta > TWO_MINUTES)
            return true;
        if (timeDelta < -TWO_MINUTES)
            return false;
        boolean isNewer = timeDelta > 0;
        int accuracyDelta = (int) (location.getAccuracy() - currentBest.getAccuracy());
        boolean sameProvider = location.getProvider() == null ? currentBest.getProvider() == null
                : location.getProvider().equals(currentBest.getProvider());
        return accuracyDelta < 0 || (isNewer && accuracyDelta == 0)
                || (isNewer && accuracyDelta <= 200 && sameProvider);
    }
}
