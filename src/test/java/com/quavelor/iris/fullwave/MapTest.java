/*
 * Drives MainActivity under Robolectric through the map, compass, distance measurement, gestures,
 * tab buttons and rotation, checking results through stored preferences, view state and the pixels
 * drawn on the map surface. Most tests first put a survey on screen, then act through Host's
 * drawer, click and result helpers, each of which idles the main looper so the app's response has
 * run before the asserts. Sensor headings and multi-touch gestures are built here as raw events
 * and sent to the SensorManager shadow or to the map view. The map server process is started once
 * for the class and serves every test in it.
 */
package com.quavelor.iris.fullwave;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quavelor.iris.fullwave.activity.MainActivity;
import com.quavelor.iris.fullwave.activity.NewFileActivity;
import com.quavelor.iris.fullwave.activity.ViewElectrodeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14 to 18 and 21: show or hide compass, direction line and map; the satellite map from the
 * stand-in server; distance measurement; compass; gestures and tabs; rotation.
 */
public class MapTest extends AppTest {

    /**
     * Null when something already listened on the proxy port, so this class started no process and
     * must not stop one.
     */
    private static Process server;

    @BeforeClass
    public static void startMapServer() throws Exception {
        // Runs before any test so that map downloads find a server on the http.proxyPort port;
        // Host waits up to 30 s for it to accept connections.
        server = Host.startMapServer();
    }

    @AfterClass
    public static void stopMapServer() {
        if (server != null)
            server.destroy();
    }

    private static boolean preference(String key) {
        // The default is true, so a key never written reads as on, and a test expecting false
        // proves the app stored false.
        return PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean(key, true);
    }

    private static SwitchCompat drawerSwitch(MainActivity main, int item) {
        // The switch sits in the menu item's action view, so clicking it goes through the switch's
        // own listener, while Host.drawer runs the menu item's action instead.
        return ((NavigationView) main.findViewById(R.id.nvView)).getMenu().findItem(item).getActionView().findViewById(R.id.drawer_switch);
    }

    /**
     * Counts exact ARGB matches only, so antialiased edge pixels of a nearby shade are not
     * counted.
     */
    private static int count(Bitmap frame, int colour) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                if (frame.getPixel(x, y) == colour)
                    n++;
        return n;
    }

    @Test
    public void compassAndDirectionLineShowAndHideAndAreKept() {
        MainActivity main = survey();
        select(main, R.id.vTab, 0);
        // The drawer tap turns the compass off, and both the switch and the stored preference must
        // read false.
        Host.drawer(main, R.id.nav_activate_compass);
        assertFalse(visible(main, R.id.layoutCompass));
        assertFalse(drawerSwitch(main, R.id.nav_activate_compass).isChecked());
        assertFalse(preference(MainActivity.ACTIVATE_COMPASS));
        drawerSwitch(main, R.id.nav_activate_compass).performClick();
        assertTrue(visible(main, R.id.layoutCompass));

        // Baseline of near-white pixels with the direction line off; getting this count back
        // exactly at the end shows the line was the only change.
        int white = light(Host.surface(main));
        drawerSwitch(main, R.id.nav_activate_direction).performClick();
        assertTrue(preference(MainActivity.ACTIVATE_DIRECTION));
        assertTrue(light(Host.surface(main)) > white);
        Host.drawer(main, R.id.nav_activate_direction);
        assertEquals(white, light(Host.surface(main)));
    }

    /**
     * Pixels near white on every channel, as the antialiased white direction line draws them.
     */
    private static int light(Bitmap frame) {
        int n = 0;
        // OR-ing with 0xFF1F1F1F sets the alpha byte and the low five bits of each channel, so the
        // result is all ones only when every colour channel is at least 0xE0 (224): 0xFFE5F0FF
        // counts, 0xFFD0FFFF does not.
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                if ((frame.getPixel(x, y) | 0xFF1F1F1F) == 0xFFFFFFFF)
                    n++;
        return n;
    }

    private static MainActivity mapOn(File survey) {
        // SHOW_MAP is set before the activity opens, so the load itself starts a download.
        preference(MainActivity.SHOW_MAP, true);
        MainActivity main = view(survey);
        assertTrue(Host.waitForMap(main));
        return main;
    }

    /**
     * The tile's one colour, after checking it is square at the requested size: 590 to 640 pixels
     * a side at scale 2.
     */
    private static int tileColour(File tile) {
        Bitmap image = BitmapFactory.decodeFile(tile.getPath());
        assertEquals(image.getWidth(), image.getHeight());
        // 590 to 640 at scale 2 means 1180 to 1280 pixels a side; the first pixel then stands for
        // the whole tile.
        assertTrue(image.getWidth() >= 2 * 590 && image.getWidth() <= 2 * 640);
        return image.getPixel(0, 0);
    }

    @Test
    public void openingASurveyDownloadsTheMapAndDrawsItUnderTheElectrodes() throws Exception {
        File survey = onDevice("survey.kml", example());
        MainActivity main = mapOn(survey);
        List<File> tiles = Host.tiles(survey);
        assertEquals(1, tiles.size());
        // The single tile is stored under the zoom-level folder named 20.
        assertEquals("20", tiles.get(0).getParentFile().getName());
        int colour = tileColour(tiles.get(0));
        Bitmap frame = Host.surface(main);
        // More than a quarter of the surface in the tile's colour shows the map fills the view;
        // over 20 orange pixels show electrodes drawn on top of it.
        assertTrue(count(frame, colour) > frame.getWidth() * frame.getHeight() / 4);
        assertTrue(count(frame, main.getResources().getColor(R.color.orange)) > 20);

        // Zeroing the timestamp first means a nonzero one afterwards proves the manual download
        // rewrote the tile.
        assertTrue(tiles.get(0).setLastModified(0));
        Host.drawer(main, R.id.nav_download_map);
        assertTrue(Host.waitForMap(main));
        assertNotEquals(0, Host.tiles(survey).get(0).lastModified());

        // The drawer item flips SHOW_MAP from on to off; then no pixel may keep the tile colour,
        // and the download item leaves the menu.
        Host.drawer(main, R.id.nav_show_map);
        assertTrue(Host.waitForMap(main));
        assertFalse(preference(MainActivity.SHOW_MAP));
        assertEquals(0, count(Host.surface(main), colour));
        assertFalse(((NavigationView) main.findViewById(R.id.nvView)).getMenu().findItem(R.id.nav_download_map).isVisible());
    }

    @Test
    public void aSurveyWithoutGridLinesIsDrawnAroundTheFix() throws Exception {
        // The reluctant .*? ends each match at the nearest closing Document tag, so only the
        // grid-line and electrode folders are removed and the rest of the survey stays.
        String bare = example().replaceAll("<Document><name>(Surface Grid [XY]|Fullwaver electrodes|Current electrodes)</name>.*?</Document>", "");
        // With nothing left to frame the view, the last fix gives it a position; the assert only
        // needs some pixel to differ from the background colour.
        Host.lastFix(LAT, LON);
        MainActivity main = view(onDevice("bare.kml", bare));
        Bitmap frame = Host.surface(main);
        assertTrue(count(frame, main.getResources().getColor(R.color.background_map)) < frame.getWidth() * frame.getHeight());
    }

    @Test
    public void theFirstNetworkConnectionDownloadsAMissingMap() throws Exception {
        ConnectivityManager network = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept for restoring; a null active network makes the device
        // look offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        File survey = onDevice("offline.kml", example());
        MainActivity main = mapOn(survey);
        // No download can start, so waitForMap returns once its 5 s wait for the progress view
        // runs out, leaving no tile.
        assertTrue(Host.tiles(survey).isEmpty());

        shadowOf(network).setActiveNetworkInfo(online);
        // The app learns of the restored connection through this broadcast, and the download it
        // then starts is awaited next.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.waitForMap(main));
        assertEquals(1, Host.tiles(survey).size());
        assertTrue(count(Host.surface(main), tileColour(Host.tiles(survey).get(0))) > 0);
    }

    @Test
    public void distanceMeasurementFromALockedStart() {
        MainActivity main = survey();
        moveTo(0, 0);
        Host.drawer(main, R.id.nav_mode_measurement_distance);
        assertTrue(drawerSwitch(main, R.id.nav_mode_measurement_distance).isChecked());
        assertTrue(visible(main, R.id.lockStartPosition));
        assertEquals(main.getString(R.string.app_name) + " - " + main.getString(R.string.distance_measurement_mode), text(main, R.id.barTitle));
        assertFalse(main.findViewById(R.id.vTab).isEnabled());
        Host.click(main, R.id.lockStartPosition);
        // From the locked start at (0, 0), a move to (3, 4) gives the 3-4-5 triangle's 5.00m; the
        // accuracy line shows the 2 m accuracy every Host.location fix carries.
        moveTo(3, 4);
        assertEquals("5.00m", text(main, R.id.coordinateResearch));
        assertEquals(main.getString(R.string.accuracy) + " : 2.00m", text(main, R.id.coordinateResearchXY));

        // Turning the mode off by its switch hides the lock button and enables the list again.
        drawerSwitch(main, R.id.nav_mode_measurement_distance).performClick();
        Host.idle();
        assertFalse(visible(main, R.id.lockStartPosition));
        assertTrue(main.findViewById(R.id.vTab).isEnabled());
    }

    private static void heading(float degrees) {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Rotation-vector values are x, y, z, w of a unit quaternion, and a turn by θ about the z
        // axis is (0, 0, sin θ/2, cos θ/2); negating the angle makes the app's heading come out as
        // degrees, as the loop checks against MainActivity.deg. For 90 this sends (0, 0, -0.707,
        // 0.707).
        double half = Math.toRadians(-degrees) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
        Host.idle();
    }

    /**
     * The angle a view is drawn at, in degrees clockwise: its rotation plus where its turn ends.
     */
    private static float arrowDegrees(View arrow) {
        Animation turn = arrow.getAnimation();
        // Without a turn animation the view's own rotation is the drawn angle.
        if (turn == null)
            return arrow.getRotation();
        Transformation end = new Transformation();
        // Unit sizes are enough because the pivot moves only the translation, not the angle read
        // below; asking for the transformation at a time equal to the duration gives the turn's
        // final state.
        turn.initialize(1, 1, 1, 1);
        turn.setStartTime(0);
        turn.getTransformation(turn.getDuration(), end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        // In a rotation matrix MSCALE_X holds the cosine and MSKEW_Y the sine, so atan2 returns
        // the angle: a 90° turn gives atan2(1, 0) = 90.
        return arrow.getRotation() + (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    @Test
    public void compassTurnsTheNorthNeedleAndTheTargetArrow() {
        MainActivity main = survey();
        select(main, R.id.vTab, 2);
        View needle = main.findViewById(R.id.northCompass);
        View arrow = main.findViewById(R.id.navigate);
        // the fix stays where survey() added its last electrode
        Location fix = new Location(LocationManager.GPS_PROVIDER), target = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(point(20, 30).getLatitude());
        fix.setLongitude(point(20, 30).getLongitude());
        // The target is the electrode in the row selected above.
        target.setLatitude(MainActivity.vRows.get(2).getLatitude());
        target.setLongitude(MainActivity.vRows.get(2).getLongitude());
        // The target lies 21.9° east of north from the fix. The needle jumps across north from 20
        // to 350 and back to 10, the arrow from 11.9° to 351.9° as the heading goes from 10 to 30,
        // then both make a small turn.
        for (float heading : new float[]{0, 10, 20, 350, 10, 30, 40}) {
            heading(heading);
            assertEquals(heading, MainActivity.deg, 0.01);
            // Folds the difference into -180 to 180 before the 1° tolerance; Java's % keeps a
            // negative sign, which the +540 removes. Arrow 351.9, bearing 21.9, heading 30 give
            // 360 % 360 = 0, then 540 % 360 = 180, minus 180 = 0.
            assertEquals(0, ((arrowDegrees(arrow) - fix.bearingTo(target) + heading) % 360 + 540) % 360 - 180, 1);
            // The needle must sit at minus the heading, pointing to north.
            assertEquals(0, ((arrowDegrees(needle) + heading) % 360 + 540) % 360 - 180, 1);
        }
    }

    private static void touch(View view, long down, int action, float... xy) {
        // xy holds one x, y pair per finger, and pointer ids follow their order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The shared down time ties the events into one gesture; the remaining arguments give no
        // meta or button state, precision 1, and zero device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void dragPansPinchZoomsAndResetRecentres() {
        MainActivity main = survey();
        View map = Host.mapView(main);
        long down = SystemClock.uptimeMillis();
        // A 120-pixel drag down the view must move the app's X negative and leave Y at 0.
        touch(map, down, MotionEvent.ACTION_DOWN, 150, 100);
        touch(map, down, MotionEvent.ACTION_MOVE, 150, 160);
        touch(map, down, MotionEvent.ACTION_MOVE, 150, 220);
        touch(map, down, MotionEvent.ACTION_UP, 150, 220);
        assertTrue(main.getX() < 0);
        assertEquals(0, main.getY(), 0);

        float zoom = main.getZoom();
        down = SystemClock.uptimeMillis();
        touch(map, down, MotionEvent.ACTION_DOWN, 60, 200);
        // The second finger's index goes in the action's pointer-index bits; the fingers then
        // spread from 200 to 300 pixels apart.
        touch(map, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        touch(map, down, MotionEvent.ACTION_MOVE, 30, 200, 290, 200);
        touch(map, down, MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
        touch(map, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
        touch(map, down, MotionEvent.ACTION_UP, 10, 200);
        assertTrue(main.getZoom() > zoom);

        Host.click(main, R.id.resetPos);
        assertEquals(0, main.getX(), 0);
        assertEquals(0, main.getY(), 0);
    }

    private static float weight(MainActivity main, int id) {
        return ((LinearLayout.LayoutParams) main.findViewById(id).getLayoutParams()).weight;
    }

    @Test
    public void tabButtonsShowAndHideTheLists() {
        MainActivity main = survey();
        Host.click(main, R.id.inButton);
        assertTrue(visible(main, R.id.inScrollView));
        // The middle pane's layout weight is 0.5 with the in list shown, 0 with the fw list, and 1
        // with neither.
        assertEquals(0.5f, weight(main, R.id.middle), 0);
        assertFalse(visible(main, R.id.resetPos));
        Host.click(main, R.id.fwButton);
        assertTrue(visible(main, R.id.vScrollView));
        assertEquals(0f, weight(main, R.id.middle), 0);
        Host.click(main, R.id.inButton);
        Host.click(main, R.id.fwButton);
        assertFalse(visible(main, R.id.inScrollView) || visible(main, R.id.vScrollView));
        assertEquals(1f, weight(main, R.id.middle), 0);
        assertTrue(visible(main, R.id.resetPos));
    }

    @Test
    public void rotationKeepsFileListsSelectionAndTabs() throws Exception {
        File survey = onDevice("survey.kml", example());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(survey), Host.app(), MainActivity.class)).setup();
        // Robolectric never answers the permission request, so it is answered here, and again for
        // the instance recreate() builds.
        Host.answerPermissions(controller.get());
        Host.waitLoaded(controller.get());
        String fw = rows(controller.get(), R.id.vTab);
        String in = rows(controller.get(), R.id.inTab);
        select(controller.get(), R.id.vTab, 1);
        Host.click(controller.get(), R.id.fwButton);

        // recreate() destroys the instance and builds a new one from its saved state, as a
        // configuration change does.
        controller.recreate();
        Host.answerPermissions(controller.get());
        MainActivity main = controller.get();
        assertEquals(survey.getPath(), main.getFile().getPath());
        assertTrue(visible(main, R.id.fileOpen));
        assertEquals(fw, rows(main, R.id.vTab));
        assertEquals(in, rows(main, R.id.inTab));
        assertTrue(visible(main, R.id.vScrollView));
        assertTrue(visible(main, R.id.direction));
        ListView list = main.findViewById(R.id.vTab);
        int accent = main.getResources().getColor(R.color.colorAccent);
        // Only the selected row carries the accent background; row 0 has none.
        assertEquals(accent, ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        assertNull(list.getAdapter().getView(0, null, list).getBackground());
    }

    @Test
    public void screensStopListeningToTheGpsWhenDestroyed() throws Exception {
        ShadowLocationManager gps = shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(onDevice("survey.kml", example())), Host.app(), MainActivity.class)).setup();
        Host.answerPermissions(main.get());
        Host.waitLoaded(main.get());
        select(main.get(), R.id.vTab, 0);
        Host.click(main.get(), R.id.viewElectrodButton);
        ActivityController<ViewElectrodeActivity> screen = Robolectric.buildActivity(ViewElectrodeActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ActivityController<NewFileActivity> form = Robolectric.buildActivity(NewFileActivity.class, new Intent(Host.app(), NewFileActivity.class)).setup();
        List<Object> screens = Arrays.asList(main.get(), screen.get(), form.get());
        // All three screens must be location listeners while created; MainActivity's GpsStatus
        // listener registers because GpsStatusShadow accepts it for targets of Android 11 or
        // lower.
        assertTrue(gps.getLocationUpdateListeners().containsAll(screens));
        assertTrue(gps.getGpsStatusListeners().contains(main.get()));
        // Torn down in reverse order of creation, through pause and stop as the system does.
        for (ActivityController<?> controller : Arrays.asList(form, screen, main))
            controller.pause().stop().destroy();
        for (Object destroyed : screens)
            assertFalse(gps.getLocationUpdateListeners().contains(destroyed));
        assertFalse(gps.getGpsStatusListeners().contains(main.get()));
    }
}
