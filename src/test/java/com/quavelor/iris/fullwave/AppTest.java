package com.quavelor.iris.fullwave;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelor.iris.fullwave.activity.FileDialogActivity;
import com.quavelor.iris.fullwave.activity.MainActivity;
import com.quavelor.iris.fullwave.modele.Coordinate;
import com.quavelor.iris.fullwave.modele.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The app on a device with a GPS fix at the grid origin, the map switched off unless a test turns
 * it on; static survey state left by an earlier test is cleared, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected static final double LAT = 48.8584;
    protected static final double LON = 2.2945;
    /**
     * Ordinals of GPSPref.UTM and AccuracySpacing.CM: those enums read their labels through the
     * context MainActivity sets, so they can't be touched before it starts.
     */
    protected static final int UTM = 1;
    protected static final int CM = 1;

    @Before
    public void freshDevice() {
        MainActivity.position = null;
        MainActivity.inRows = new ArrayList<>();
        MainActivity.vRows = new ArrayList<>();
        MainActivity.originInRows = new ArrayList<>();
        MainActivity.originVRows = new ArrayList<>();
        new File(FileDialogActivity.ROOT).mkdirs();
        Host.device();
        preference(MainActivity.SHOW_MAP, false);
    }

    protected static void preference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean(key, value).commit();
    }

    protected static void preference(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt(key, value).commit();
    }

    /**
     * The point east and south of the grid origin, in metres: (latitude, longitude).
     */
    protected static Coordinate point(double east, double south) {
        return new Coordinate(Utils.calcultateCoordinate(LAT, LON, south, 180).getLatitude(),
                Utils.calcultateCoordinate(LAT, LON, east, 90).getLongitude());
    }

    protected static void moveTo(double east, double south) {
        Host.newFix(point(east, south).getLatitude(), point(east, south).getLongitude());
    }

    /**
     * A 5 m x 5 m survey made in the app at the fix, with the electrodes of the example: P1..P3, a
     * CA/CB dipole and a pole CA.
     */
    protected static MainActivity survey() {
        Host.lastFix(LAT, LON);
        MainActivity main = Host.launch();
        Host.newSurvey(main, "survey", 5, 5);
        addAt(main, R.id.addPotentialElectrode, 10, 5);
        addAt(main, R.id.addPotentialElectrode, 20, 5);
        addAt(main, R.id.addPotentialElectrode, 30, 5);
        addAt(main, R.id.addIn, 5, 20);
        addAt(main, R.id.addIn, 35, 20);
        addAt(main, R.id.addCaOnly, 20, 30);
        return main;
    }

    /**
     * The fix moved to (east, south) of the origin, then the add button pressed.
     */
    protected static void addAt(MainActivity main, int button, double east, double south) {
        moveTo(east, south);
        Host.click(main, button);
    }

    /**
     * examples/survey.kml copied to the device's storage under name.
     */
    protected static File onDevice(String name, String kml) throws IOException {
        File file = new File(FileDialogActivity.ROOT, name);
        Files.write(file.toPath(), kml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static String example() throws IOException {
        return new String(Files.readAllBytes(new File("examples/survey.kml").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * MainActivity started by another app's VIEW intent on file, once the survey is loaded.
     */
    protected static MainActivity view(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), Host.app(), MainActivity.class);
        MainActivity main = Host.launch(intent);
        Host.waitLoaded(main);
        return main;
    }

    /**
     * A tap on row pos of a list.
     */
    protected static void select(MainActivity main, int list, int pos) {
        ListView view = main.findViewById(list);
        view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
        Host.idle();
    }

    /**
     * The selected electrode's coordinate dialog, opened by its edit button, with new grid X and Y
     * typed (each converted as its field loses focus) and confirmed.
     */
    protected static AlertDialog editGrid(MainActivity main, int editButton, String x, String y) {
        Host.click(main, editButton);
        AlertDialog dialog = Host.dialog();
        EditText xField = dialog.findViewById(R.id.xCoord);
        EditText yField = dialog.findViewById(R.id.yCoord);
        xField.requestFocus();
        xField.setText(x);
        yField.requestFocus();
        yField.setText(y);
        xField.requestFocus();
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String rows(MainActivity main, int list) {
        return Host.rows((ListView) main.findViewById(list));
    }

    protected static boolean visible(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
