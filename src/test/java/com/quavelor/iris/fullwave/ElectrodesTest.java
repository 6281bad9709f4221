/*
 * Drives MainActivity through the Host helpers to check electrode work. It covers adding at the
 * GPS position, numbering, grid conversion, and rows read from placemark descriptions. It also
 * covers selection from the list and the map, the coordinate dialog in latitude/longitude and in
 * UTM, deletion, the electrode screen and its search, and the coordinate-format and accuracy
 * settings. Most tests start from AppTest.survey, whose six electrodes stand a known number of
 * metres east and south of the origin, and compare list text built by row with what the lists
 * show. The survey lives in MainActivity's static fields, which AppTest resets before each test.
 */
package com.quavelor.iris.fullwave;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.quavelor.iris.fullwave.activity.MainActivity;
import com.quavelor.iris.fullwave.activity.Row;
import com.quavelor.iris.fullwave.activity.ViewElectrodeActivity;
import com.quavelor.iris.fullwave.modele.Coordinate;
import com.quavelor.iris.fullwave.modele.Placemark;
import com.quavelor.iris.fullwave.modele.Utils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 to 13: add, select, edit, delete, the electrode screen, coordinate format and accuracy;
 * and the numbering, grid and description rules they rest on.
 */
public class ElectrodesTest extends AppTest {

    /**
     * Builds the expected list line: number, electrode, grid X, grid Y, altitude 100.0, then
     * latitude and longitude to six decimals. row(1, "P1", 10, 5) begins "1 | P1 | 10 | 5 | 100.0
     * | ".
     */
    private static String row(int num, String el, int east, int south) {
        Coordinate c = point(east, south);
        // Locale.US keeps a dot as the decimal separator whatever the locale of the machine
        // running the tests.
        return String.format(Locale.US, "%d | %s | %d | %d | 100.0 | %1.6f %2.6f\n", num, el, east, south, c.getLatitude(), c.getLongitude());
    }

    @Test
    public void addPlacesNumberedElectrodesAtTheFix() {
        MainActivity main = survey();
        // Three potential electrodes make one group, so P1 to P3 all carry number 1.
        assertEquals(row(1, "P1", 10, 5) + row(1, "P2", 20, 5) + row(1, "P3", 30, 5), rows(main, R.id.vTab));
        // The CA/CB pair is injection 1, and the lone pole CA is injection 2.
        assertEquals(row(1, "CA", 5, 20) + row(1, "CB", 35, 20) + row(2, "CA", 20, 30), rows(main, R.id.inTab));
        List<Placemark> in = MainActivity.position.getCurrentElectrodes().getPlacemarks();
        assertEquals("CA1 CB1 CA2", in.get(0).getName() + " " + in.get(1).getName() + " " + in.get(2).getName());
        // Only the electrode added with addCaOnly is flagged as a pole.
        assertFalse(in.get(1).isInf());
        assertTrue(in.get(2).isInf());
        assertEquals(3, MainActivity.position.getFullwaverElectrodes().getPlacemarks().size());
    }

    @Test
    public void numberingPairsDipolesAndGroupsPotentialElectrodesByThree() {
        Host.lastFix(LAT, LON);
        MainActivity main = Host.launch();
        Host.newSurvey(main, "numbers", 5, 5);
        // All clicks happen at one GPS position, since only the labels are checked.
        for (int id : new int[]{R.id.addIn, R.id.addIn, R.id.addIn, R.id.addCaOnly, R.id.addIn})
            Host.click(main, id);
        for (int i = 0; i < 4; i++)
            Host.click(main, R.id.addPotentialElectrode);
        // Traced step by step: addIn gives 1CA, the next addIn closes the dipole with 1CB, the
        // third opens 2CA, addCaOnly takes the next free number as 3CA, and the last addIn
        // completes dipole 2 with 2CB.
        assertEquals("1CA 1CB 2CA 3CA 2CB", labels(MainActivity.inRows));
        // The fourth potential electrode starts group 2 as P1.
        assertEquals("1P1 1P2 1P3 2P1", labels(MainActivity.vRows));
    }

    private static String labels(List<Row> rows) {
        List<String> labels = new ArrayList<>();
        for (Row r : rows)
            labels.add(r.getNum() + r.getEl());
        return String.join(" ", labels);
    }

    @Test
    public void withoutAFixNothingIsAddedOrLocked() {
        // No lastFix is given, so the app has no GPS position.
        MainActivity main = Host.launch();
        Host.newSurvey(main, "nofix", 5, 5);
        for (int id : new int[]{R.id.addIn, R.id.addCaOnly, R.id.addPotentialElectrode}) {
            Host.click(main, id);
            // Each add button only shows this toast, and the lists stay empty.
            assertEquals(main.getString(R.string.need_geolocated_added_electrodes), Host.toast());
        }
        assertEquals("", rows(main, R.id.vTab) + rows(main, R.id.inTab));
        Host.drawer(main, R.id.nav_mode_measurement_distance);
        // Locking the start position in distance mode is refused the same way, and posLock stays
        // null.
        Host.click(main, R.id.lockStartPosition);
        assertEquals(main.getString(R.string.need_geolocated), Host.toast());
        assertEquals(null, main.posLock);
    }

    @Test
    public void gridXGrowsEastAndYSouthAndConvertsBack() {
        Host.lastFix(LAT, LON);
        Host.newSurvey(Host.launch(), "grid", 5, 5);
        Coordinate p = point(12, 34);
        // updateX and updateY take longitude before latitude, and each must come back within 5 cm.
        assertEquals(12, MainActivity.updateX(p.getLongitude(), p.getLatitude()), 0.05);
        assertEquals(34, MainActivity.updateY(p.getLongitude(), p.getLatitude()), 0.05);
        // Negative values put the point west and north of the origin.
        Coordinate west = point(-7, -3);
        assertEquals(-7, MainActivity.updateX(west.getLongitude(), west.getLatitude()), 0.05);
        assertEquals(-3, MainActivity.updateY(west.getLongitude(), west.getLatitude()), 0.05);
        // updateLatLon is the inverse: grid (12, 34) lands within 5 cm of point(12, 34).
        Coordinate back = MainActivity.updateLatLon(12, 34);
        assertEquals(0, Utils.calculateDistance(p, back), 0.05);
    }

    @Test
    public void rowsAreReadFromPlacemarkDescriptions() {
        Host.lastFix(LAT, LON);
        Host.newSurvey(Host.launch(), "rows", 5, 5);
        List<Row> rows = new ArrayList<>();
        // addRow reads the number and electrode from the description text, and grid X and Y from
        // its "X: ..m Y: ..m" part. "Fullwaver #3Electrode P1" with "X: 10m Y: -5m" gives 3, P1,
        // 10.0, -5.0.
        MainActivity.addRow(placemark("Fw3", "<hr />Fullwaver #3Electrode P1<br />Spacing:<br />  X: 10m   Y: -5m<br />Coordinates: x"), rows);
        MainActivity.addRow(placemark("CB2", "<hr />Dipole Injection 2<br />Current electrode CB<br />Spacing:<br />  X: 4.5m   Y: 6m<br />Coordinates: x"), rows);
        // Spacing that is not a number, "?m" or a bare "m", comes back as -1.
        MainActivity.addRow(placemark("CA4", "<hr />pole Injection 4<br />Current electrode CA<br />Spacing:<br />  X: ?m   Y: m<br />Coordinates: x"), rows);
        assertEquals("3 P1 10.0 -5.0", rows.get(0).getNum() + " " + rows.get(0).getEl() + " " + rows.get(0).getX() + " " + rows.get(0).getY());
        assertEquals("2 CB 4.5 6.0", rows.get(1).getNum() + " " + rows.get(1).getEl() + " " + rows.get(1).getX() + " " + rows.get(1).getY());
        assertEquals("4 CA -1.0 -1.0", rows.get(2).getNum() + " " + rows.get(2).getEl() + " " + rows.get(2).getX() + " " + rows.get(2).getY());
        // The row's latitude and longitude follow its grid X and Y, 10 m east and 5 m north, not
        // the placemark's coordinate (0, 0, 3).
        Coordinate north = point(10, -5);
        assertEquals(north.getLatitude(), rows.get(0).getLatitude(), 1e-7);
        assertEquals(north.getLongitude(), rows.get(0).getLongitude(), 1e-7);
    }

    private static Placemark placemark(String name, String description) {
        Placemark p = new Placemark();
        p.setName(name);
        p.setDescription(description);
        // Each placemark gets one coordinate so that it has a position to read.
        p.addCoordinate(new Coordinate(0, 0, 3));
        return p;
    }

    @Test
    public void selectingARowShowsTargetDistanceAndDirection() {
        MainActivity main = survey();
        // Row 1 of the injection list is CB1, 35 m east and 20 m south.
        select(main, R.id.inTab, 1);
        Row cb = MainActivity.inRows.get(1);
        assertEquals(String.format(Locale.US, "%1.6f %2.6f", cb.getLatitude(), cb.getLongitude()), text(main, R.id.coordinateResearch));
        assertEquals("X: 35 Y: 20", text(main, R.id.coordinateResearchXY));
        // The GPS position is still where survey added the pole, 20 east and 30 south, so the
        // expected distance is hypot(15, 10), about 18.028 m. The replace accepts the app rounding
        // it to either 18.02 or 18.03.
        assertEquals(String.format(Locale.UK, "Distance : %1.2fm", Math.hypot(15, 10)), text(main, R.id.distanceText).replace("18.02", "18.03"));
        assertEquals("Accuracy : 2.00m", text(main, R.id.precisionText));
        assertTrue(visible(main, R.id.direction) && visible(main, R.id.arrowAndDistance) && visible(main, R.id.navigate));
        assertTrue(main.findViewById(R.id.editCoordinateIn).isEnabled());
        // Selecting a row also sets the matching placemark's selected flag.
        assertTrue(MainActivity.position.getCurrentElectrodes().getPlacemarks().get(1).isSelected());
    }

    @Test
    public void tappingAnElectrodeOnTheMapSelectsIt() {
        MainActivity main = survey();
        // Moves the GPS position to the origin before the map frame is read.
        moveTo(0, 0);
        SurfaceView map = Host.mapView(main);
        Bitmap frame = Host.surface(main);
        int orange = main.getResources().getColor(R.color.orange);
        // Sums the coordinates of every orange pixel to find their centre; the assert message
        // expects the pole to be what is drawn in orange.
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                if (frame.getPixel(x, y) == orange) {
                    sx += x;
                    sy += y;
                    n++;
                }
        // The pole must cover more than 20 orange pixels before its centre is tapped.
        assertTrue("the pole is drawn", n > 20);
        long time = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at that centre make the tap.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, sx / n, sy / n, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, sx / n, sy / n, 0));
        Host.idle();
        // The tap selects the pole CA2 at 20 east, 30 south, which is placemark index 2.
        assertEquals("X: 20 Y: 30", text(main, R.id.coordinateResearchXY));
        assertTrue(MainActivity.position.getCurrentElectrodes().getPlacemarks().get(2).isSelected());
    }

    @Test
    public void editMovesTheElectrodeToTheTypedGridPosition() {
        MainActivity main = survey();
        select(main, R.id.inTab, 0);
        // Moves CA1 from (5, 20) to (8, 22).
        editGrid(main, R.id.editCoordinateIn, "8", "22");
        // The list row gets the new grid values and the latitude and longitude of point(8, 22),
        // and the description's spacing text is rewritten to match.
        assertEquals(row(1, "CA", 8, 22), rows(main, R.id.inTab).split("(?<=\n)")[0]);
        assertTrue(MainActivity.position.getCurrentElectrodes().getPlacemarks().get(0).getDescription().contains("X: 8m   Y: 22m<br />Coordinates"));
        assertEquals("X: 8 Y: 22", text(main, R.id.coordinateResearchXY));
    }

    @Test
    public void editFillsFromTheFixAndConvertsLatitudeLongitude() {
        MainActivity main = survey();
        select(main, R.id.vTab, 0);
        Host.click(main, R.id.editCoordinateV);
        AlertDialog dialog = Host.dialog();
        // Fill copies the current GPS position, where survey ended at (20, 30), together with its
        // altitude.
        dialog.findViewById(R.id.fillCoordinates).performClick();
        assertEquals("20", ((EditText) dialog.findViewById(R.id.xCoord)).getText().toString());
        assertEquals("30", ((EditText) dialog.findViewById(R.id.yCoord)).getText().toString());
        assertEquals("100.0", ((EditText) dialog.findViewById(R.id.altitude)).getText().toString());
        Coordinate p = point(3, 9);
        EditText lat = dialog.findViewById(R.id.latCoord);
        // Focus goes to the latitude field, then leaves for xCoord. Leaving converts the typed
        // latitude and longitude into grid X 3 and Y 9.
        lat.requestFocus();
        lat.setText(String.valueOf(p.getLatitude()));
        ((EditText) dialog.findViewById(R.id.lonCoord)).setText(String.valueOf(p.getLongitude()));
        dialog.findViewById(R.id.xCoord).requestFocus();
        assertEquals("3", ((EditText) dialog.findViewById(R.id.xCoord)).getText().toString());
        assertEquals("9", ((EditText) dialog.findViewById(R.id.yCoord)).getText().toString());
        // confirmed with the altitude cleared, the electrode stays where it was
        ((EditText) dialog.findViewById(R.id.altitude)).setText("");
        // The refused edit adds no coordinate to the placemark; it keeps its single one.
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.invalid_coordinates), Host.toast());
        assertEquals(row(1, "P1", 10, 5), rows(main, R.id.vTab).split("(?<=\n)")[0]);
        assertEquals(1, MainActivity.position.getFullwaverElectrodes().getPlacemarks().get(0).getCoordinates().size());
    }

    @Test
    public void utmEditKeepsTheElectrodeAndRefusesABadZone() {
        // The UTM format is set before launch, through the stored preference.
        preference(MainActivity.GPS_PREF, UTM);
        MainActivity main = survey();
        select(main, R.id.vTab, 1);
        Host.click(main, R.id.editCoordinateV);
        AlertDialog dialog = Host.dialog();
        // The dialog opens on P2's UTM zone and band.
        assertEquals("31", ((EditText) dialog.findViewById(R.id.utmZone)).getText().toString());
        assertEquals("U", ((Spinner) dialog.findViewById(R.id.utmLetters)).getSelectedItem());
        // Confirming the unchanged UTM text keeps P2 within 1 m, since the UTM text holds whole
        // metres.
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        Row p2 = MainActivity.vRows.get(1);
        assertEquals(0, Utils.calculateDistance(point(20, 5), new Coordinate(p2.getLatitude(), p2.getLongitude())), 1);
        // In this mode the selected-electrode text shows UTM.
        assertEquals(Utils.dec2UTM(p2.getLatitude(), p2.getLongitude()), text(main, R.id.coordinateResearch));

        Host.click(main, R.id.editCoordinateV);
        dialog = Host.dialog();
        EditText zone = dialog.findViewById(R.id.utmZone);
        // The zone field refuses 61 and is left empty.
        zone.setText("61");
        assertEquals("", zone.getText().toString());
        // An empty zone makes the edit invalid, and P2's latitude stays exactly the same.
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.invalid_coordinates), Host.toast());
        assertEquals(p2.getLatitude(), MainActivity.vRows.get(1).getLatitude(), 0);
    }

    @Test
    public void fillWithoutAFixOnlySaysSo() throws Exception {
        // The survey is loaded from the example file, and no GPS position is set.
        MainActivity main = view(onDevice("survey.kml", example()));
        select(main, R.id.inTab, 0);
        Host.click(main, R.id.editCoordinateIn);
        AlertDialog dialog = Host.dialog();
        dialog.findViewById(R.id.fillCoordinates).performClick();
        assertEquals(main.getString(R.string.need_geolocated), Host.toast());
        // Fill leaves the X field as it was when the dialog opened.
        assertEquals("5", ((EditText) dialog.findViewById(R.id.xCoord)).getText().toString());
    }

    /**
     * The geocoder's answer for a fix at sea: an address without a country code.
     */
    @Implements(Geocoder.class)
    public static class GeocoderAtSea {
        /**
         * Replaces Geocoder.getFromLocation in tests that use this shadow. Every call returns one
         * Address built from a locale only, so its country code is null.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(new Address(Locale.US));
        }
    }

    @Test
    @Config(shadows = GeocoderAtSea.class)
    public void fixesKeepComingWhereTheGeocoderKnowsNoCountry() {
        MainActivity main = survey();
        Coordinate last = point(20, 30);
        // The last position of survey, (20, 30), still reaches the screen, so position updates
        // kept coming through every add.
        assertEquals(String.format(Locale.US, "%1.6f %2.6f", last.getLatitude(), last.getLongitude()), text(main, R.id.posCoordinate));
    }

    @Test
    public void deleteRemovesRowAndPlacemark() {
        MainActivity main = survey();
        select(main, R.id.vTab, 1);
        // Deletes P2, the selected row 1.
        Host.click(main, R.id.deleteFw);
        assertEquals(row(1, "P1", 10, 5) + row(1, "P3", 30, 5), rows(main, R.id.vTab));
        assertEquals(2, MainActivity.position.getFullwaverElectrodes().getPlacemarks().size());
        // With nothing selected, the delete button is disabled and the direction view is hidden.
        assertFalse(main.findViewById(R.id.deleteFw).isEnabled());
        assertFalse(visible(main, R.id.direction));
    }

    /**
     * Selects a row, opens its electrode screen and returns the ViewElectrodeActivity that was
     * started.
     */
    private static ViewElectrodeActivity electrodeScreen(MainActivity main, int list, int pos) {
        select(main, list, pos);
        Host.click(main, R.id.viewElectrodButton);
        return Host.started(main, ViewElectrodeActivity.class);
    }

    @Test
    public void electrodeScreenShowsTheGroupAndAddsAMissingMember() {
        Host.lastFix(LAT, LON);
        MainActivity main = Host.launch();
        Host.newSurvey(main, "group", 5, 5);
        addAt(main, R.id.addPotentialElectrode, 10, 5);
        addAt(main, R.id.addPotentialElectrode, 20, 5);
        // Only P1 and P2 exist, and the screen is opened for P2.
        ViewElectrodeActivity screen = electrodeScreen(main, R.id.vTab, 1);
        assertEquals("FW n°1", text(screen, R.id.toolbar_title));
        RadioGroup buttons = screen.findViewById(R.id.electrodButtonsLayout);
        // Group 1 gets three buttons, one for each of P1 to P3, with P2 checked.
        assertEquals(3, buttons.getChildCount());
        assertEquals(buttons.getChildAt(1).getId(), buttons.getCheckedRadioButtonId());
        assertEquals(String.valueOf(MainActivity.vRows.get(1).getLatitude()), text(screen, R.id.lat));

        // The GPS position moves to where P3 belongs before the missing third member is added.
        moveTo(30, 5);
        buttons.getChildAt(2).performClick();
        screen.findViewById(R.id.addElectrod).performClick();
        Host.idle();
        assertEquals("30", text(screen, R.id.x));
        // The screen's result adds P3 to the main list at (30, 5).
        Host.returnResult(main, screen);
        assertEquals(row(1, "P1", 10, 5) + row(1, "P2", 20, 5) + row(1, "P3", 30, 5), rows(main, R.id.vTab));
    }

    /**
     * The detail view after an edit shows the same latitude and longitude as the lists.
     */
    @Test
    public void electrodeScreenEditShowsLatitudeAndLongitudeAsTheListDoes() {
        MainActivity main = survey();
        ViewElectrodeActivity screen = electrodeScreen(main, R.id.inTab, 1);
        screen.findViewById(R.id.editCoordinateButton).performClick();
        AlertDialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.latCoord)).setText("");
        // The first try, with the latitude cleared, is refused with a toast.
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.invalid_coordinates), Host.toast());
        screen.findViewById(R.id.editCoordinateButton).performClick();
        dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.latCoord)).setText(String.valueOf(point(33, 18).getLatitude()));
        ((EditText) dialog.findViewById(R.id.lonCoord)).setText(String.valueOf(point(33, 18).getLongitude()));
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        Row cb = MainActivity.inRows.get(1);
        // The typed latitude is stored exactly, and the screen shows it with String.valueOf, as
        // the list does.
        assertEquals(point(33, 18).getLatitude(), cb.getLatitude(), 0);
        assertEquals(String.valueOf(cb.getLatitude()), text(screen, R.id.lat));
        assertEquals(String.valueOf(cb.getLongitude()), text(screen, R.id.lon));
        assertEquals("33", text(screen, R.id.x));
        // The screen reports RESULT_OK, so the main activity takes the change.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Host.returnResult(main, screen);
        assertEquals(row(1, "CB", 33, 18), rows(main, R.id.inTab).split("(?<=\n)")[1]);
    }

    @Test
    public void electrodeScreenEditShowsTheUtmOfTheElectrode() {
        preference(MainActivity.GPS_PREF, UTM);
        MainActivity main = survey();
        ViewElectrodeActivity screen = electrodeScreen(main, R.id.inTab, 1);
        screen.findViewById(R.id.editCoordinateButton).performClick();
        // Confirms the dialog without changing anything.
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        Row cb = MainActivity.inRows.get(1);
        assertEquals(Utils.dec2UTM(cb.getLatitude(), cb.getLongitude()), text(screen, R.id.utm));
        // After the round trip, the UTM text equals that of the electrode's original place, (35,
        // 20).
        assertEquals(Utils.dec2UTM(point(35, 20).getLatitude(), point(35, 20).getLongitude()), text(screen, R.id.utm));
    }

    /**
     * The search dialog with the current electrodes' number 2 chosen.
     */
    private static AlertDialog searchIn2(ViewElectrodeActivity screen) {
        // Opens the search from the menu and chooses the current-electrode list.
        shadowOf(screen).clickMenuItem(R.id.nav_search);
        AlertDialog dialog = Host.dialog();
        ((RadioButton) dialog.findViewById(R.id.inRadioButton)).setChecked(true);
        Spinner numbers = dialog.findViewById(R.id.list_electrod);
        // The number spinner offers 1 and 2, the two injections of survey.
        assertEquals("1", numbers.getItemAtPosition(0));
        assertEquals("2", numbers.getItemAtPosition(1));
        numbers.setSelection(1);
        // Lets the spinner's selection listener run before the dialog is used.
        Host.idle();
        return dialog;
    }

    @Test
    public void electrodeSearchSwitchesToTheChosenType() {
        MainActivity main = survey();
        // The screen opens on P1 of group 1.
        ViewElectrodeActivity screen = electrodeScreen(main, R.id.vTab, 0);
        // a number chosen in the other type's list, then cancelled, changes nothing
        Host.press(searchIn2(screen), DialogInterface.BUTTON_NEGATIVE);
        screen.findViewById(R.id.editCoordinateButton).performClick();
        // The edit dialog still shows P1's X of 10, so the cancelled search changed nothing.
        assertEquals("10", ((EditText) Host.dialog().findViewById(R.id.xCoord)).getText().toString());
        Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Confirming the same choice switches the screen to injection 2.
        Host.press(searchIn2(screen), DialogInterface.BUTTON_POSITIVE);
        assertEquals("In n°2", text(screen, R.id.toolbar_title));
        // The checked button is CA, the pole at X 20.
        assertEquals("CA", ((RadioButton) screen.findViewById(((RadioGroup) screen.findViewById(R.id.electrodButtonsLayout)).getCheckedRadioButtonId())).getText());
        assertEquals("20", text(screen, R.id.x));
    }

    @Test
    public void coordinateFormatSwitchesListsToUtm() {
        MainActivity main = survey();
        Host.drawer(main, R.id.nav_gps_coordinates);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the UTM item by the enum's ordinal.
        shadowOf(dialog).clickOnItem(MainActivity.GPSPref.UTM.ordinal());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // OK with no item tapped keeps the format shown
        Host.drawer(main, R.id.nav_gps_coordinates);
        // Reopens the dialog and presses OK without tapping an item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Coordinate p1 = point(10, 5);
        // After the altitude, the list rows show UTM text.
        assertTrue(rows(main, R.id.vTab).startsWith("1 | P1 | 10 | 5 | 100.0 | " + Utils.dec2UTM(p1.getLatitude(), p1.getLongitude()) + "\n"));
        Host.launch();
        // The choice is saved under GPS_PREF as the UTM ordinal.
        assertEquals(MainActivity.GPSPref.UTM.ordinal(), android.preference.PreferenceManager.getDefaultSharedPreferences(main).getInt(MainActivity.GPS_PREF, 0));
    }

    @Test
    public void accuracyInCentimetresShowsDecimals() {
        // Row 0 of the potential list is selected.
        MainActivity main = survey();
        select(main, R.id.vTab, 0);
        Host.drawer(main, R.id.nav_accuracy_spacing);
        // Switches the accuracy setting to centimetres.
        AlertDialog dialog = Host.dialog();
        ((Spinner) dialog.findViewById(R.id.listAccuracy)).setSelection(MainActivity.AccuracySpacing.CM.ordinal());
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Grid values now carry one decimal in the list, in the selected-electrode text and in the
        // edit dialog.
        assertTrue(rows(main, R.id.vTab).startsWith("1 | P1 | 10.0 | 5.0 | 100.0 |"));
        assertEquals("X: 10.0 Y: 5.0", text(main, R.id.coordinateResearchXY));
        Host.click(main, R.id.editCoordinateV);
        assertEquals("10.0", ((EditText) Host.dialog().findViewById(R.id.xCoord)).getText().toString());
    }
}
