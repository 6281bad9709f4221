/*
 * Robolectric tests drive the survey app's launch, new survey, open, save, export, about and quit
 * flows through its activities, and check the screen, toasts and files that result. Most tests
 * start from the example survey and compare its two row tables with the EXAMPLE_FW and EXAMPLE_IN
 * strings. A test that saves reads the written file back with ParserXML and compares it to the
 * loaded survey through dump. Export tests go through the export helper, which waits for the
 * finishing toast before it reads the file. Positions held in MainActivity.position are static, so
 * each test reads them right after the action it checks.
 */
package com.quavelor.iris.fullwave;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.quavelor.iris.fullwave.activity.AboutActivity;
import com.quavelor.iris.fullwave.activity.FileDialogActivity;
import com.quavelor.iris.fullwave.activity.MainActivity;
import com.quavelor.iris.fullwave.activity.NewFileActivity;
import com.quavelor.iris.fullwave.modele.Coordinate;
import com.quavelor.iris.fullwave.modele.Document;
import com.quavelor.iris.fullwave.modele.ParserXML;
import com.quavelor.iris.fullwave.modele.Placemark;
import com.quavelor.iris.fullwave.modele.Position;
import com.quavelor.iris.fullwave.modele.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 6, 19 and 20: launch, new survey, open, save, export, about, quit; and the KML and
 * export rules they rest on.
 */
public class FilesTest extends AppTest {

    /**
     * Expected rows of the potential table for the example survey, " | "-separated; the third to
     * fifth fields are X, Y and Z in metres, as the export of "1 | P1 | 10 | 5 | 100.0" giving
     * "FW1-P1,10,5,100" shows. The three electrodes are 10 m apart along X, and their longitude
     * rises by about 0.000136 per step.
     */
    private static final String EXAMPLE_FW = "1 | P1 | 10 | 5 | 100.0 | 48.858355 2.294637\n"
            + "1 | P2 | 20 | 5 | 100.0 | 48.858355 2.294773\n"
            + "1 | P3 | 30 | 5 | 100.0 | 48.858355 2.294910\n";
    /**
     * Expected rows of the current table: group 1 holds CA and CB, and group 2 holds its own CA,
     * so names repeat across groups.
     */
    private static final String EXAMPLE_IN = "1 | CA | 5 | 20 | 100.0 | 48.858220 2.294568\n"
            + "1 | CB | 35 | 20 | 100.0 | 48.858220 2.294978\n"
            + "2 | CA | 20 | 30 | 100.0 | 48.858130 2.294773\n";

    /**
     * Reads visibility from the drawer's menu item rather than from a view, since drawer items are
     * menu entries with no view of their own.
     */
    private static boolean menuItemVisible(Activity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void launchShowsHomeScreenWithFileItemsHidden() {
        // On a fresh launch the home buttons show while the open-file panel and every drawer item
        // that needs a survey stay hidden.
        MainActivity main = Host.launch();
        assertTrue(visible(main, R.id.menuOpen));
        assertFalse(visible(main, R.id.fileOpen));
        assertTrue(visible(main, R.id.layoutCompass));
        assertTrue(menuItemVisible(main, R.id.nav_open));
        for (int id : new int[]{R.id.nav_save, R.id.nav_export_position, R.id.nav_mode_measurement_distance, R.id.nav_download_map})
            assertFalse(menuItemVisible(main, id));
    }

    @Test
    public void newSurveyOpensAnEmptyFileWithItsGridAtTheFix() {
        // The fix is given before launch so the new survey's grid can start from it.
        Host.lastFix(-33.8568, 151.2153);
        MainActivity main = Host.launch();
        Host.newSurvey(main, "field", 4, 6);
        assertEquals(FileDialogActivity.ROOT + "/field.kml", text(main, R.id.filePath));
        assertTrue(visible(main, R.id.fileOpen));
        assertTrue(menuItemVisible(main, R.id.nav_save));
        assertEquals("", rows(main, R.id.vTab) + rows(main, R.id.inTab));
        // KML stores longitude first, so the getter named latitude returns 151.2153, the longitude
        // of the fix, and the next two asserts expect the swapped pair.
        Coordinate origin = MainActivity.position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0);
        assertEquals(151.2153, origin.getLatitude(), 1e-9);
        assertEquals(-33.8568, origin.getLongitude(), 1e-9);
        assertEquals(4, MainActivity.position.getxSpacing());
        assertEquals(6, MainActivity.position.getySpacing());
        // X runs 4 m south of the origin, Y 6 m east, both lines ending in KML order
        assertGridLineEnd(MainActivity.position.getSurfaceGridX().getPlacemarks(), Utils.calcultateCoordinate(-33.8568, 151.2153, 4, 180));
        assertGridLineEnd(MainActivity.position.getSurfaceGridY().getPlacemarks(), Utils.calcultateCoordinate(-33.8568, 151.2153, 6, 90));
    }

    private static void assertGridLineEnd(List<Placemark> line, Coordinate expected) {
        // Both the far point of the line's first placemark and the start of its second must match
        // the expected end to within 0.1 m; each is swapped back to latitude, longitude before the
        // distance is taken.
        for (Coordinate end : new Coordinate[]{line.get(0).getCoordinates().get(1), line.get(1).getCoordinates().get(0)})
            assertEquals(0, Utils.calculateDistance(expected, new Coordinate(end.getLongitude(), end.getLatitude())), 0.1);
    }

    /**
     * Fills the rest of the form, creates the survey, returns its result to the main screen, and
     * gives the grid origin in latitude, longitude order.
     */
    private static Coordinate origin(NewFileActivity form, MainActivity main) {
        Host.type(form, R.id.name, "typed");
        Host.type(form, R.id.xSpacing, "5");
        Host.type(form, R.id.ySpacing, "5");
        Host.click(form, R.id.createNewFile);
        Host.returnResult(main, form);
        // Swapped for the same reason as in the new-survey test: the KML pair holds longitude in
        // the latitude field.
        Coordinate kml = MainActivity.position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0);
        return new Coordinate(kml.getLongitude(), kml.getLatitude());
    }

    @Test
    public void newSurveyOriginTypedInDecimal() {
        MainActivity main = Host.launch();
        Host.click(main, R.id.newFileButton);
        NewFileActivity form = Host.started(main, NewFileActivity.class);
        Host.click(form, R.id.setOriginCoordinateButton);
        AlertDialog dialog = Host.dialog();
        // No fix was given, so asking to fill from the location only shows a toast.
        dialog.findViewById(R.id.fillCoordinates).performClick();
        assertEquals(form.getString(R.string.need_geolocated), Host.toast());
        ((EditText) dialog.findViewById(R.id.latCoord)).setText("");
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // An empty latitude is refused, and the origin keeps its default of "0.00000 0.00000".
        assertEquals(form.getString(R.string.invalid_coordinates), Host.toast());
        assertEquals("0.00000 0.00000", text(form, R.id.coordinateOriginText));
        Host.click(form, R.id.setOriginCoordinateButton);
        dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.latCoord)).setText("-33.8568");
        ((EditText) dialog.findViewById(R.id.lonCoord)).setText("151.2153");
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Typed values are shown with five decimals, so -33.8568 becomes -33.85680.
        assertEquals("-33.85680 151.21530", text(form, R.id.coordinateOriginText));
        Coordinate origin = origin(form, main);
        assertEquals(-33.8568, origin.getLatitude(), 1e-9);
        assertEquals(151.2153, origin.getLongitude(), 1e-9);
    }

    @Test
    public void newSurveyOriginTypedInUtm() {
        // With the UTM preference the form shows the fix as zone, easting and northing, and the
        // dialog edits those fields.
        preference(MainActivity.GPS_PREF, UTM);
        Host.lastFix(LAT, LON);
        MainActivity main = Host.launch();
        Host.click(main, R.id.newFileButton);
        NewFileActivity form = Host.started(main, NewFileActivity.class);
        assertEquals("31U 448252 5411955", text(form, R.id.coordinateOriginText));
        Host.click(form, R.id.setOriginCoordinateButton);
        AlertDialog dialog = Host.dialog();
        assertEquals("448252", ((EditText) dialog.findViewById(R.id.utmEasting)).getText().toString());
        ((EditText) dialog.findViewById(R.id.utmEasting)).setText("448262");
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("31U 448262 5411955", text(form, R.id.coordinateOriginText));
        // Easting goes from 448252 to 448262 with the northing kept, so the origin moves 10 m east
        // of the fix; the 0.5 m tolerance absorbs the projection's rounding.
        assertEquals(10, Utils.calculateDistance(new Coordinate(LAT, LON), origin(form, main)), 0.5);
    }

    @Test
    public void newSurveyFormRefusesAnEmptyField() {
        MainActivity main = Host.launch();
        Host.click(main, R.id.newFileButton);
        NewFileActivity form = Host.started(main, NewFileActivity.class);
        // The name is left empty on purpose, so creation must be refused and the form must stay
        // open.
        Host.type(form, R.id.xSpacing, "5");
        Host.type(form, R.id.ySpacing, "5");
        Host.click(form, R.id.createNewFile);
        assertEquals(form.getString(R.string.fill_all_fields), Host.toast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void newSurveyFormWithoutLocationPermissionKeepsItsFieldsOnRotation() {
        MainActivity main = Host.launch();
        // Permissions are denied before the form starts, so it opens with no location access.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.click(main, R.id.newFileButton);
        // The controller is built by hand from the started intent so that recreate can rotate the
        // form.
        ActivityController<NewFileActivity> form = Robolectric.buildActivity(NewFileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Host.type(form.get(), R.id.name, "kept");
        form.recreate();
        assertEquals("kept", text(form.get(), R.id.name));
    }

    @Test
    public void openThroughTheFileBrowserListsBothElectrodeGroups() throws Exception {
        onDevice("survey.kml", example());
        MainActivity main = Host.launch();
        Host.click(main, R.id.openButton);
        FileDialogActivity browser = Host.started(main, FileDialogActivity.class);
        ListView list = browser.findViewById(R.id.fileList);
        // Finds the row whose item equals the file name; if the name appears more than once, the
        // last match is used.
        int at = -1;
        for (int i = 0; i < list.getCount(); i++)
            if ("survey.kml".equals(list.getItemAtPosition(i)))
                at = i;
        // A view is taken from the adapter so the click reaches the list's listener as a tap
        // would.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        Host.returnResult(main, browser);
        // Loading is waited for before the tables are read, since the rows are filled after the
        // result is returned.
        Host.waitLoaded(main);
        assertEquals(EXAMPLE_FW, rows(main, R.id.vTab));
        assertEquals(EXAMPLE_IN, rows(main, R.id.inTab));

        // the browser opened again and left with back keeps the open survey
        Host.drawer(main, R.id.nav_open);
        browser = Host.started(main, FileDialogActivity.class);
        // Leaving the browser with back still returns a result to the main screen, which must not
        // drop the open survey.
        browser.onBackPressed();
        Host.returnResult(main, browser);
        // The new potential electrode at X 10, Y 10 starts group 2; its latitude 48.858310 is
        // 0.000045 below P1's at Y 5, the same step as 5 m in the example rows (Y 5 to 20 lowers
        // latitude by 0.000135).
        addAt(main, R.id.addPotentialElectrode, 10, 10);
        assertEquals(EXAMPLE_FW + "2 | P1 | 10 | 10 | 100.0 | 48.858310 2.294637\n", rows(main, R.id.vTab));
    }

    @Test
    public void openReadsIndentedCoordinatesAndTuplesWithoutAltitude() throws Exception {
        // One variant puts a newline and tabs inside each coordinates element, the other drops the
        // altitude from every tuple; both must load to the same rows.
        String indented = example().replace("<coordinates>", "<coordinates>\n\t\t\t\t").replace("</coordinates>", "\n\t\t\t</coordinates>");
        String noAltitude = example().replace(",0.0", "");
        for (String kml : Arrays.asList(indented, noAltitude)) {
            MainActivity main = view(onDevice("other.kml", kml));
            assertEquals(EXAMPLE_FW, rows(main, R.id.vTab));
            assertEquals(EXAMPLE_IN, rows(main, R.id.inTab));
        }
    }

    @Test
    public void openFromAnotherAppShowsTheSurvey() throws Exception {
        MainActivity main = view(onDevice("survey.kml", example()));
        assertEquals(FileDialogActivity.ROOT + "/survey.kml", text(main, R.id.filePath));
        assertEquals(EXAMPLE_FW, rows(main, R.id.vTab));
        assertEquals(EXAMPLE_IN, rows(main, R.id.inTab));
    }

    @Test
    public void openRefusesAFileThatIsNotKml() {
        MainActivity main = Host.launch();
        Host.click(main, R.id.openButton);
        Intent request = shadowOf(main).getNextStartedActivity();
        // The browser is skipped and its result is fed in directly, with a path that is not a KML
        // file.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(FileDialogActivity.RESULT_PATH, FileDialogActivity.ROOT + "/notes.txt"));
        Host.idle();
        assertEquals(main.getString(R.string.can_t_read_this_file), Host.toast());
        assertFalse(visible(main, R.id.fileOpen));
    }

    @Test
    public void unreadableSurveysSayTheFileCannotBeRead() throws Exception {
        // Removes every Document named Surface Grid X or Surface Grid Y, leaving a survey with no
        // grid; the other variant puts a non-number in the first group name.
        String noGrid = example().replaceAll("<Document><name>Surface Grid [XY]</name>.*?</Document>", "");
        String badNumber = example().replaceFirst(">Fw1<", ">FwA<");
        for (String kml : Arrays.asList(noGrid, badNumber)) {
            MainActivity main = view(onDevice("bad.kml", kml));
            assertEquals(main.getString(R.string.file_cannot_be_read), Host.toast());
            assertTrue(main.isFinishing());
            // An unreadable survey closes the main screen and starts it again empty.
            assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void saveWritesAKmlThatReadsBackToTheSameSurvey() throws Exception {
        MainActivity main = survey();
        String before = dump(MainActivity.position);
        File saved = Host.save(main, "copy");
        assertEquals(new File(FileDialogActivity.ROOT, "copy.kml"), saved);
        // dump turns both surveys into text, so any layer, field or coordinate lost in the save
        // shows up as a difference.
        assertEquals(before, dump(new ParserXML().parse(new FileInputStream(saved))));
    }

    @Test
    public void saveKeepsEveryLayerItsStyleAndAltitudeMode() throws Exception {
        String layers = "<Document><name>Target</name><visibility>1</visibility><Placemark><name>T</name>"
                + "<Point><altitudeMode>absolute</altitudeMode><coordinates>2.2946,48.8583,12.5</coordinates></Point></Placemark></Document>"
                + "<Document><name>ReportPoint</name><visibility>0</visibility><Placemark><name>R</name>"
                + "<Point><coordinates>2.2947,48.8582,0</coordinates></Point></Placemark></Document>"
                + "<Document><name>Grid label</name><visibility>1</visibility><Placemark><name>L1</name>"
                + "<LineString><coordinates>2.2945,48.8584,0 2.2946,48.8584,0</coordinates></LineString></Placemark></Document>"
                + "<Document><name>Grid label</name><visibility>1</visibility><Placemark><name>L2</name>"
                + "<Point><coordinates>2.2945,48.8583,0</coordinates></Point></Placemark></Document>";
        // Four extra layers are placed after the snippet, which itself gets the text "note", so
        // the save must write back layers the app does not build itself.
        MainActivity main = view(onDevice("layers.kml", example().replace("<Snippet></Snippet>", "<Snippet>note</Snippet>" + layers)));
        Position loaded = MainActivity.position;
        // This name already ends in ".kml", unlike "copy" in the previous test, which was saved as
        // copy.kml.
        Position read = new ParserXML().parse(new FileInputStream(Host.save(main, "layers copy.kml")));
        assertEquals(dump(loaded), dump(read));
        assertEquals("note", read.getSnippet());
        // The two Documents both named Grid label fill two separate slots in file order; L1 and L2
        // below confirm which one went where.
        assertEquals(Arrays.asList("Target", "ReportPoint", "Grid label", "Grid label", "Surface Grid X", "Surface Grid Y"),
                Arrays.asList(read.getTarget().getName(), read.getReportPoint().getName(), read.getGridLabel1().getName(),
                        read.getGridLabel2().getName(), read.getSurfaceGridX().getName(), read.getSurfaceGridY().getName()));
        assertEquals("absolute", read.getTarget().getPlacemarks().get(0).getAltitudeMode());
        assertEquals("L1", read.getGridLabel1().getPlacemarks().get(0).getName());
        assertEquals("L2", read.getGridLabel2().getPlacemarks().get(0).getName());
        // The example's third current electrode is flagged isInf and the second is not, and both
        // flags must survive the round trip.
        assertTrue(read.getCurrentElectrodes().getPlacemarks().get(2).isInf());
        assertFalse(read.getCurrentElectrodes().getPlacemarks().get(1).isInf());
    }

    @Test
    public void saveAsksForAName() {
        MainActivity main = survey();
        Host.drawer(main, R.id.nav_save);
        FileDialogActivity dialog = Host.started(main, FileDialogActivity.class);
        // A name of a single space counts as no name.
        Host.type(dialog, R.id.fileName, " ");
        Host.click(dialog, R.id.saveButton);
        assertEquals(dialog.getString(R.string.file_name_needed), Host.toast());
        assertFalse(dialog.isFinishing());
    }

    private static List<String> export(MainActivity main, int item, String suffix) throws Exception {
        File out = new File(FileDialogActivity.ROOT, "survey" + suffix);
        // Deleted first so the lines read below come only from this export.
        out.delete();
        Host.drawer(main, item);
        // Waits up to 5000 ms for a toast that ends with this output path; that toast is the
        // signal the test uses to know the write has ended.
        assertTrue(Host.idleUntil(() -> Host.toast() != null && Host.toast().endsWith(out.getPath()), 5000));
        assertEquals(main.getString(R.string.export_terminated) + " " + main.getString(R.string.file_save) + "\n" + out.getPath(), Host.toast());
        return Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void exportsWriteThePositionListsInMetres() throws Exception {
        MainActivity main = view(onDevice("survey.kml", example()));
        // With the default accuracy, whole values are written without decimals: 10.0 becomes "10".
        assertEquals(Arrays.asList("#,X,Y,Z", "FW1-P1,10,5,100", "FW1-P2,20,5,100", "FW1-P3,30,5,100",
                "CA1,5,20,100", "CB1,35,20,100", "CA2,20,30,100"),
                export(main, R.id.nav_export_position, "_position.txt"));
        // The viewer format lists current electrodes before potential ones, pads the group number
        // to four digits and writes names as Ca and Cb.
        assertEquals(Arrays.asList("IN0001@000000_000000_Ca,5,20", "IN0001@000000_000000_Cb,35,20", "IN0002@000000_000000_Ca,20,30",
                "VP0001@000000_000000_P1,10,5", "VP0001@000000_000000_P2,20,5", "VP0001@000000_000000_P3,30,5"),
                export(main, R.id.nav_export_position_fullwave_viewer, "_position_fullwave_viewer.txt"));
    }

    @Test
    public void exportsRoundToCentimetres() throws Exception {
        // With the centimetre setting, the same values keep one decimal, as "10.0".
        preference(MainActivity.ACCURACY_SPACING, CM);
        MainActivity main = view(onDevice("survey.kml", example()));
        assertEquals(Arrays.asList("#,X,Y,Z", "FW1-P1,10.0,5.0,100.0", "FW1-P2,20.0,5.0,100.0", "FW1-P3,30.0,5.0,100.0",
                "CA1,5.0,20.0,100.0", "CB1,35.0,20.0,100.0", "CA2,20.0,30.0,100.0"),
                export(main, R.id.nav_export_position, "_position.txt"));
        // Index 3 is the first potential row, since the three current rows come first.
        assertEquals("VP0001@000000_000000_P1,10.0,5.0",
                export(main, R.id.nav_export_position_fullwave_viewer, "_position_fullwave_viewer.txt").get(3));
    }

    @Test
    public void modifiedExportPairsEditedRowsWithTheirOriginals() throws Exception {
        Host.lastFix(LAT, LON);
        MainActivity main = view(onDevice("survey.kml", example()));
        // Moves CA of group 1 from X 5 to X 8, and adds a potential electrode at X 20, Y 40 that
        // becomes FW2-P1.
        select(main, R.id.inTab, 0);
        editGrid(main, R.id.editCoordinateIn, "8", "20");
        addAt(main, R.id.addPotentialElectrode, 20, 40);
        // Each row gives the original X, Y, Z and then the new ones; unedited rows repeat their
        // values, and the added electrode shows its own position in both halves.
        assertEquals(Arrays.asList("#,X,Y,Z,NewX,NewY,NewZ", "FW1-P1,10,5,100,10,5,100", "FW1-P2,20,5,100,20,5,100",
                "FW1-P3,30,5,100,30,5,100", "FW2-P1,20,40,100,20,40,100",
                "CA1,5,20,100,8,20,100", "CB1,35,20,100,35,20,100", "CA2,20,30,100,20,30,100"),
                export(main, R.id.nav_export_position_modif, "_modif_node_position.txt"));
    }

    @Test
    public void aboutShowsVersionAndAndroidRelease() {
        MainActivity main = Host.launch();
        Host.drawer(main, R.id.nav_about);
        AboutActivity about = Host.started(main, AboutActivity.class);
        assertEquals("V 1.0", text(about, R.id.numberVersion));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, text(about, R.id.android_release_v));
    }

    @Test
    public void quitFinishesTheApp() {
        MainActivity main = Host.launch();
        // Choosing quit from the drawer finishes the main screen directly.
        Host.drawer(main, R.id.nav_quit);
        assertTrue(main.isFinishing());
    }

    /**
     * Every layer by slot (layers made in the app have no name), with each placemark's fields and
     * coordinates.
     */
    static String dump(Position p) {
        StringBuilder s = new StringBuilder(p.getName()).append('\n');
        for (Document d : new Document[]{p.getTarget(), p.getFullwaverElectrodes(), p.getCurrentElectrodes(), p.getReportPoint(),
                p.getGridLabel1(), p.getGridLabel2(), p.getSurfaceGridX(), p.getSurfaceGridY()}) {
            // An absent layer is written as "-" so the following layers keep their places, and two
            // surveys differing only in which layer is missing still compare unequal.
            if (d == null) {
                s.append("-\n");
                continue;
            }
            // Layer visibility is included, so a hidden layer that comes back visible after a save
            // is caught.
            s.append(d.getVisibility()).append('\n');
            for (Placemark m : d.getPlacemarks()) {
                // isInf and the altitude mode are joined in, so the save must keep both; each
                // coordinate follows in the getters' own order.
                s.append(m.getName()).append('|').append(m.getDescription()).append('|').append(m.getVisibility()).append('|')
                        .append(m.isInf()).append('|').append(m.getAltitudeMode());
                for (Coordinate c : m.getCoordinates())
                    s.append('|').append(c.getLatitude()).append(',').append(c.getLongitude()).append(',').append(c.getAltitude());
                s.append('\n');
            }
        }
        return s.toString();
    }
}
