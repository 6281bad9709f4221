package com.quavelor.iris.fullwave;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelor.iris.fullwave.activity.FileDialogActivity;
import com.quavelor.iris.fullwave.activity.MainActivity;
import com.quavelor.iris.fullwave.activity.NewFileActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and the user give the app under Robolectric: granted permissions, GPS fixes, a
 * rotation-vector sensor, the satellite map stand-in, time passing on the main looper, and what
 * the screen shows.
 */
public class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device: the permissions a user grants at the prompt, and a rotation-vector sensor.
     */
    public static void device() {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(100);
        location.setAccuracy(2);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The fix the GPS had before the app started.
     */
    public static void lastFix(double latitude, double longitude) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
    }

    /**
     * A new fix delivered to the listening app.
     */
    public static void newFix(double latitude, double longitude) {
        shadowOf(locationManager()).simulateLocation(location(latitude, longitude));
        idle();
    }

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Lets the main looper and background tasks run until done holds, at most timeoutMs.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        return done.getAsBoolean();
    }

    /**
     * Waits for the survey MainActivity loads to be shown: loading progress hidden, file path set.
     */
    public static boolean waitLoaded(MainActivity main) {
        return idleUntil(() -> main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
                && ((TextView) main.findViewById(R.id.filePath)).getText().length() > 0, 10000);
    }

    /**
     * Waits for the map download, if one starts after the load: its progress shown, then hidden.
     * False when a started download has not ended in 30 s.
     */
    public static boolean waitForMap(Activity activity) {
        View download = activity.findViewById(R.id.download_image_layout);
        idleUntil(() -> download.getVisibility() == View.VISIBLE, 5000);
        return idleUntil(() -> download.getVisibility() != View.VISIBLE, 30000);
    }

    /**
     * MainActivity started as the launcher (or another app's intent) starts it, its permission
     * request answered.
     */
    public static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        answerPermissions(activity);
        return activity;
    }

    /**
     * The system's answer to the activity's pending permission request: what the user granted
     * (device()). A device's permission controller answers each request; Robolectric never does,
     * which leaves the request pending, and a recreated activity then gets an empty answer at once.
     */
    public static void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++)
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                    ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                    ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                    ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                    ReflectionHelpers.ClassParameter.from(Intent.class, answer),
                    ReflectionHelpers.ClassParameter.from(String.class, "permissions answered"));
        }
        idle();
    }

    public static MainActivity launch() {
        return launch(new Intent(app(), MainActivity.class));
    }

    /**
     * The screen that from started last, created and shown.
     */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Hands the result child finished with back to the screen that started it.
     */
    public static void returnResult(Activity from, Activity child) {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    public static void drawer(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The dialog shown last, as a support AlertDialog.
     */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A new survey made through NewFileActivity, its origin the current fix.
     */
    public static void newSurvey(MainActivity main, String name, int xSpacing, int ySpacing) {
        click(main, R.id.newFileButton);
        NewFileActivity form = started(main, NewFileActivity.class);
        type(form, R.id.name, name);
        type(form, R.id.xSpacing, String.valueOf(xSpacing));
        type(form, R.id.ySpacing, String.valueOf(ySpacing));
        click(form, R.id.createNewFile);
        returnResult(main, form);
    }

    /**
     * Saves the open survey through the save dialog under name; returns the file written.
     */
    public static File save(MainActivity main, String name) {
        drawer(main, R.id.nav_save);
        FileDialogActivity dialog = started(main, FileDialogActivity.class);
        type(dialog, R.id.fileName, name);
        click(dialog, R.id.saveButton);
        returnResult(main, dialog);
        return new File(shadowOf(dialog).getResultIntent().getStringExtra(FileDialogActivity.RESULT_PATH));
    }

    /**
     * Each row of a list as RowAdapter renders it: number, label, X, Y, Z, coordinates.
     */
    public static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            for (int id : new int[]{R.id.num, R.id.el, R.id.x, R.id.y, R.id.z, R.id.gps})
                text.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.gps ? "\n" : " | ");
        }
        return text.toString();
    }

    /**
     * The map's SurfaceView, once a survey is shown.
     */
    public static SurfaceView mapView(Activity activity) {
        ViewGroup map = activity.findViewById(R.id.map);
        return map.getChildCount() == 0 ? null : (SurfaceView) map.getChildAt(0);
    }

    public static Bitmap surface(Activity activity) {
        SurfaceView view = mapView(activity);
        return view == null ? null : ((SurfaceShadow) Shadow.extract(view)).getBitmap();
    }

    /**
     * The window as drawn, the map's surface in it (SurfaceShadow).
     */
    public static void screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The satellite tiles cached for a survey file, by zoom level folder.
     */
    public static List<File> tiles(File survey) {
        String name = survey.getPath().replaceAll("/", "-");
        File cache = app().getDir(name.substring(0, name.lastIndexOf('.')), Context.MODE_PRIVATE);
        List<File> tiles = new ArrayList<>();
        for (File zoom : cache.listFiles())
            tiles.addAll(Arrays.asList(zoom.listFiles()));
        return tiles;
    }

    /**
     * Starts stubs/MapServer.java on the proxy port unless something already listens there.
     * Returns the process to stop, or null.
     */
    public static Process startMapServer() throws IOException, InterruptedException {
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        if (listening(port))
            return null;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/MapServer.java", String.valueOf(port)).inheritIO().start();
        long end = System.currentTimeMillis() + 30000;
        while (!listening(port) && System.currentTimeMillis() < end)
            Thread.sleep(100);
        return server;
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
