/*
 * Runs the main screen of a survey app. It loads a KML survey from a file or creates a new one and
 * keeps it in the static Position. Its current-injection and Fullwaver electrodes are mirrored as
 * two Row lists, shown in ListViews and drawn by a MapSurfaceView. Grid X and Y are signed
 * distances in metres from the two surface grid lines of the Position, computed by updateX and
 * updateY; updateLatLon maps them back to a point by rotating through angleGrid and walking from
 * the grid origin. Location fixes, the rotation-vector sensor and a connectivity receiver feed the
 * map, the compass and the text panels, while the selection is held as two indexes, posSelectIn
 * and posSelectV, used on a Row list and its placemark list at once.
 */
package com.quavelor.iris.fullwave.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quavelor.iris.fullwave.R;
import com.quavelor.iris.fullwave.modele.Coordinate;
import com.quavelor.iris.fullwave.modele.Document;
import com.quavelor.iris.fullwave.modele.ExportTxtFile;
import com.quavelor.iris.fullwave.modele.MinMaxFilter;
import com.quavelor.iris.fullwave.modele.ParserXML;
import com.quavelor.iris.fullwave.modele.Placemark;
import com.quavelor.iris.fullwave.modele.Position;
import com.quavelor.iris.fullwave.modele.ResultIPC;
import com.quavelor.iris.fullwave.modele.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own location, sensor and GPS-status listener. Location updates are requested in
 * onRequestPermissionsResult, fileOpen, onGpsStatusChanged and onActivityResult and removed in
 * onDestroy; the rotation sensor is registered in onResume and unregistered in onPause.
 */
public class MainActivity extends AppCompatActivity implements LocationListener, SensorEventListener, GpsStatus.Listener {

    /**
     * Keys for saved state and intent extras. FILE_PATH also carries the new file name back from
     * NewFileActivity; POSITION, TYPE_ELECTROD and GPS_PREF are sent to ViewElectrodeActivity;
     * GPS_PREF, ACCURACY_SPACING, ACTIVATE_DIRECTION, ACTIVATE_COMPASS and SHOW_MAP are also
     * SharedPreferences keys.
     */
    public static final String FILE_PATH = "file path";
    public static final String POSITION = "position";
    public static final String ACCURACY_SPACING = "accuracy spacing";
    public static final String GPS_PREF = "gps pref";
    public static final String TYPE_ELECTROD = "type electrod";
    public static final String ACTIVATE_DIRECTION = "activate direction";
    public static final String ACTIVATE_COMPASS = "activate compass";
    public static final String SHOW_MAP = "show map";
    /**
     * Request codes for startActivityForResult. onActivityResult switches on these together with
     * NEW_FILE, FILE_SAVE and VIEW_ELECTRODE, so the five values must stay distinct.
     */
    public static final int REQUEST_DIRECTORY_OPENFILE = 4;
    public static final int ASK_ACTIVATE_GPS = 101;
    /**
     * Keys read only by the restore branch of init and written only by onSaveInstanceState.
     */
    private static final String SELECT_IN = "select in";
    private static final String SELECT_V = "select v";
    private static final String SHOW_TAB_IN = "show tab in";
    private static final String SHOW_TAB_V = "show tab v";
    private static final String LOCATION = "location";
    /**
     * Phone heading in degrees clockwise from north, kept in the range 0 to under 360 by
     * onSensorChanged and static so other classes can read the latest value.
     */
    public static float deg = 0;
    /**
     * Static row lists, one Row per placemark at the same index in the Position's current or
     * Fullwaver electrode list. fillRows and the NEW_FILE result replace them with new list
     * objects, so any adapter built on an old list must be rebuilt, which resetAll does.
     */
    public static List<Row> inRows = new ArrayList<>();
    public static List<Row> vRows = new ArrayList<>();
    /**
     * Copies of each Row taken in fillRows right after a file is parsed, made with the Row copy
     * constructor so later edits to the live rows leave them unchanged.
     */
    public static List<Row> originVRows = new ArrayList<>();
    public static List<Row> originInRows = new ArrayList<>();
    /**
     * The open survey, static so that the static helpers updateX, updateY, updateLatLon, angleGrid
     * and addRow can read its grid lines. It is null until a file is parsed or created, and set
     * back to null when a new file is chosen or parsing rows fails.
     */
    public static Position position;
    /**
     * Set in onCreate before anything else reads it. The AccuracySpacing and GPSPref constants
     * build their labels through it when the enum is first used, so neither enum may be touched
     * before onCreate has run.
     */
    private static Context context;
    /**
     * Downloaded map images and their bounds, copied out of the MapSurfaceView in onPause and
     * handed to the new view built in onResume, so a re-created view does not start without them.
     */
    private static Map<String, Bitmap> mapSatellite = null;
    private static Map<String, Coordinate> topLeft;
    private static Map<String, Coordinate> bottomRight;
    private static Map<Integer, List<String>> listFileMap;
    /**
     * Request code for askPermission; onRequestPermissionsResult does not check it and starts
     * location updates for any result.
     */
    private static final int ALL_PERMISSIONS = 100;
    /**
     * Saved-state keys for the map offset, zoom and unsaved-changes flag.
     */
    private static final String X = "x";
    private static final String Y = "y";
    private static final String ZOOM = "zoom";
    private static final String EDITED = "edited";
    /**
     * Request codes for the new-file screen, the save dialog and the electrode viewer, handled in
     * onActivityResult.
     */
    private static final int NEW_FILE = 102;
    private static final int FILE_SAVE = 103;
    private static final int VIEW_ELECTRODE = 104;
    /**
     * Built when a file is opened (resetAll), restored (init) or resumed (onResume); null before
     * any file is open.
     */
    private MapSurfaceView mapSurfaceView = null;
    /**
     * Index of the selected row in vRows and in the Fullwaver placemark list, or -1 when none.
     * posSelect sets one index and resets the other to -1.
     */
    private int posSelectV = -1;
    /**
     * Index of the selected row in inRows and in the current-electrode placemark list, or -1 when
     * none.
     */
    private int posSelectIn = -1;
    private ImageView image = null;
    private ImageView northCompass = null;
    private TextView distance = null;
    private TextView coordinateResearch = null;
    private TextView coordinatePos = null;
    private TextView precisionText = null;
    private TextView xYResearch = null;
    private LinearLayout directionLinearLayout = null;
    private RelativeLayout arrowAndDistance = null;
    /**
     * Rotation last given to the north arrow, stored as -deg; it is the start angle of the next
     * animation and the reference for the wrap test in onSensorChanged.
     */
    private float currentDegreeNorth = 0f;
    private RelativeLayout map;
    private DrawerLayout drawerLayout;
    private NavigationView nvDrawer;
    private ImageButton inButton, fwButton;
    private FloatingActionButton resetPosButton;
    private RelativeLayout inScrollView;
    private RelativeLayout vScrollView;
    private TextView filePath;
    /**
     * Display format for coordinates, loaded by ordinal from the GPS_PREF preference, so
     * reordering the GPSPref constants changes which format a stored value selects.
     */
    GPSPref defaultGPSSelected;
    private Button editCoordinateFW, editCoordinateIn, lockStartPositionButton;
    private Button deleteFw, deleteIn;
    private Button viewElectrodButton;
    private ListView inTab, vTab;
    /**
     * The survey file. dirBrowser and saveXML set it to FileDialogActivity.ROOT when it is null,
     * so the browser has a start path.
     */
    private File file;
    private ProgressBar progressBar;
    private LinearLayout downloadImageLayout;
    private ProgressBar downloadImageProgress;
    /**
     * True after an electrode is added or its coordinates are edited, false again after the save
     * dialog returns RESULT_OK; it is kept across re-creation through EDITED.
     */
    private boolean edited = false;
    /**
     * Map view zoom and offset, exposed through getters and setters, saved in onSaveInstanceState
     * and reset to 1 and 0 by posSelect and resetAll.
     */
    private float zoom = 1f;
    private float x = 0.0f;
    private float y = 0.0f;
    /**
     * Drawer switch for distance-measurement mode; null until setMenu runs, so readers check for
     * null before isChecked.
     */
    public SwitchCompat switchMeasureDistance;
    /**
     * Cleared to null each time the mode is switched on, so a new start has to be locked with
     * lockStartPosition.
     */
    public Location posLock; // position de départ quand on active le mode mesure de distance, qui reste fixe
    private SensorManager sensorManager;
    private Sensor rotationVector;
    /**
     * Last connection state seen by NetworkChangeReceiver, used so the map is only downloaded on a
     * change from disconnected to connected.
     */
    private boolean isConnected = false;
    SharedPreferences preferences;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NetworkChangeReceiver receiver;
    // gps
    private LocationManager locationManager;
    /**
     * Best fix so far. onLocationChanged replaces it only when Utils.isBetterLocation accepts the
     * new fix, while the permission, GPS-status and file-open paths overwrite it with any non-null
     * last known fix.
     */
    private Location location;
    /**
     * Empty until setCountryCode finds a country; onLocationChanged retries the lookup on each
     * accepted fix while it stays empty.
     */
    public String countryCode = "";
    /**
     * Built by the field initializer on the thread that creates the activity, so fillRows can post
     * to it from the background parser and the callback runs on the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 == 1 is the only code used; it shows the unreadable-file message and restarts
            // MainActivity afresh, finishing the current one so the broken survey is not kept.
            if (msg.arg1 == 1) {
                Toast.makeText(context, R.string.file_cannot_be_read, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keep the screen turned on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        // Must come before init: the first GPSPref.values() call inside init initialises the enum,
        // whose constants read their labels through this static field.
        context = this;

        // Connectivity changes go to NetworkChangeReceiver, which starts the map download when a
        // network first becomes connected.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();
        registerReceiver(receiver, filter);

        // init looks up views, wires listeners, restores state and asks for permissions; it needs
        // context and the receiver already set.
        init(savedInstanceState);
    }

    /**
     * Méthode d'initialisation des préférences et du drawerview
     *
     * @param savedInstanceState
     */
    private void init(Bundle savedInstanceState) {
        // on récupère les préférences de l'application
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // on récupère les préférences de GPS
        defaultGPSSelected = GPSPref.values()[preferences.getInt(GPS_PREF, GPSPref.LAT_LONG_DECIMAL.ordinal())];

        //on cache le middle
        findViewById(R.id.middle).setVisibility(View.INVISIBLE);

        //image qui montre la direction vers le rémote.
        image = findViewById(R.id.navigate);
        // The direction arrow, its panel and the distance layout stay hidden until an electrode is
        // selected; directionVisibility shows them.
        image.setVisibility(View.INVISIBLE);
        //flèche qui pointe le nord
        northCompass = findViewById(R.id.northCompass);

        //on récupère le champ de la distance
        distance = findViewById(R.id.distanceText);

        //on récupère la précision du gps
        precisionText = findViewById(R.id.precisionText);

        //on récupère le champ des coordonnées projetées
        coordinateResearch = findViewById(R.id.coordinateResearch);
        xYResearch = findViewById(R.id.coordinateResearchXY);
        coordinatePos = findViewById(R.id.posCoordinate);

        // le layout de la direction et de la distance
        directionLinearLayout = findViewById(R.id.direction);
        // on le rend invisible
        directionLinearLayout.setVisibility(View.INVISIBLE);

        // le layout qui contient la distance
        arrowAndDistance = findViewById(R.id.arrowAndDistance);
        // on le rend invisible
        arrowAndDistance.setVisibility(View.INVISIBLE);


        // Compass defaults to shown; showHideCompass flips the same preference and applies the
        // same visibility rule.
        boolean activateCompass = preferences.getBoolean(ACTIVATE_COMPASS, true);
        if (activateCompass) findViewById(R.id.layoutCompass).setVisibility(View.VISIBLE);
        else findViewById(R.id.layoutCompass).setVisibility(View.INVISIBLE);

        // layout du téléchargement d'image
        downloadImageLayout = findViewById(R.id.download_image_layout);
        // The download progress layout and bar are exposed through getters and start hidden.
        downloadImageLayout.setVisibility(View.INVISIBLE);
        // la barre de progression du téléchargement d'image
        downloadImageProgress = findViewById(R.id.download_image_progress);


        // Rotation-vector sensor used for the heading; the listener is attached in onResume and
        // detached in onPause.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        //on récupère le layout de la map.
        map = findViewById(R.id.map);
        // on récupère les listes et leurs conteneurs
        inTab = findViewById(R.id.inTab);
        vTab = findViewById(R.id.vTab);
        vScrollView = findViewById(R.id.vScrollView);
        inScrollView = findViewById(R.id.inScrollView);

        //récupère le layout du path du fichier ouvert
        filePath = findViewById(R.id.filePath);

        //récupère la barre de chargement
        progressBar = findViewById(R.id.progressBar);

        //*******Drawer view*********
        //récupère le drawer layout et la navigateView
        drawerLayout = findViewById(R.id.drawerLayout);
        nvDrawer = findViewById(R.id.nvView);
        // The drawer width is set directly in layout parameters, in pixels, before the menu is
        // built.
        nvDrawer.getLayoutParams().width = 1020;
        //set le menu
        setMenu();

        // methode pour le menu
        setupDrawerContent(nvDrawer);

        inButton = findViewById(R.id.inButton);
        fwButton = findViewById(R.id.fwButton);
        ImageButton menuButton = findViewById(R.id.menuButton);
        editCoordinateFW = findViewById(R.id.editCoordinateV);
        editCoordinateIn = findViewById(R.id.editCoordinateIn);
        resetPosButton = findViewById(R.id.resetPos);
        deleteFw = findViewById(R.id.deleteFw);
        deleteIn = findViewById(R.id.deleteIn);
        viewElectrodButton = findViewById(R.id.viewElectrodButton);

        // Each tab button toggles its panel and moves layout weight between the panel and the map
        // area.
        inButton.setOnClickListener(view -> switchShowTab(inScrollView));

        fwButton.setOnClickListener(view -> switchShowTab(vScrollView));

        resetPosButton.setOnClickListener(view -> {
            // The reset button acts only when a map view exists.
            if (mapSurfaceView != null) mapSurfaceView.resetPos();
        });

        // The three add buttons map onto addElectrod: a dipole current electrode, a pole current
        // electrode (caOnly) and a single potential electrode.
        findViewById(R.id.addIn).setOnClickListener(view -> addElectrod(Electrode.IN));

        findViewById(R.id.addCaOnly).setOnClickListener(view -> addElectrod(Electrode.IN, true));

        findViewById(R.id.addPotentialElectrode).setOnClickListener(view -> addElectrod(Electrode.FW, false, true));

        // ouvre le menu
        menuButton.setOnClickListener(view -> drawerLayout.openDrawer(GravityCompat.START));

        // ouvre une dialog box avec le navigateur de fichier
        findViewById(R.id.openButton).setOnClickListener(view -> dirBrowser(1, 1, REQUEST_DIRECTORY_OPENFILE));

        findViewById(R.id.newFileButton).setOnClickListener(view -> createNewFile());

        // Both edit buttons open the same dialog, which works on whichever selection index is set.
        editCoordinateFW.setOnClickListener(view -> editCoordinate());

        editCoordinateIn.setOnClickListener(view -> editCoordinate());

        // Delete buttons are enabled only by posSelect, so deleteElectrod runs with a valid index
        // for its type.
        deleteIn.setOnClickListener(view -> deleteElectrod(Electrode.IN));

        deleteFw.setOnClickListener(view -> deleteElectrod(Electrode.FW));

        viewElectrodButton.setOnClickListener(view -> viewElectrodButton());

        lockStartPositionButton = findViewById(R.id.lockStartPosition);
        // The lock button is shown only in distance-measurement mode by modeMeasurementDistance.
        lockStartPositionButton.setOnClickListener(view -> lockStartPosition());

        // Restore order matters: the selection indexes come first, the file path triggers
        // fileOpen, then rows and Position are taken from ResultIPC by the int key saved in
        // onSaveInstanceState, because the bundle holds only that key.
        if (savedInstanceState != null) {
            posSelectIn = savedInstanceState.getInt(SELECT_IN);
            posSelectV = savedInstanceState.getInt(SELECT_V);
            // An electrode was selected before re-creation, so the direction widgets are shown
            // again.
            if (posSelectIn != -1 || posSelectV != -1) directionVisibility(View.VISIBLE);
            if (savedInstanceState.containsKey(FILE_PATH)) {
                file = new File(savedInstanceState.getString(FILE_PATH));
                filePath.setText(file.getPath());
                fileOpen();
            }
            if (savedInstanceState.containsKey(POSITION)) {
                Object[] objs = ResultIPC.get().getData(savedInstanceState.getInt(POSITION));
                // When getData returns null the lists and map are left as they are.
                if (objs != null) {
                    vRows = (List<Row>) objs[0];
                    inRows = (List<Row>) objs[1];
                    position = (Position) objs[2];

                    RowAdapter adapter = new RowAdapter(getApplicationContext(), vRows, posSelectV, defaultGPSSelected);
                    vTab.setAdapter(adapter);

                    RowAdapter inAdapter = new RowAdapter(getApplicationContext(), inRows, posSelectIn, defaultGPSSelected);
                    inTab.setAdapter(inAdapter);
                    if (file != null) {
                        // onResume, which runs after onCreate, builds another view with the cached
                        // map images and replaces this one.
                        mapSurfaceView = new MapSurfaceView(getApplicationContext(), position, image, distance, precisionText, MainActivity.this);
                        map.removeAllViews();
                        map.addView(mapSurfaceView);
                    }
                }
            }
            // switchShowTab toggles, so it is called only for a panel that was visible when the
            // state was saved.
            if (savedInstanceState.getBoolean(SHOW_TAB_IN)) switchShowTab(inScrollView);
            if (savedInstanceState.getBoolean(SHOW_TAB_V)) switchShowTab(vScrollView);
            if(savedInstanceState.containsKey(EDITED)) edited = savedInstanceState.getBoolean(EDITED);
            // The saved fix may be null; the map is only positioned when file, fix and map view
            // all exist.
            location = savedInstanceState.getParcelable(LOCATION);

            // Offset and zoom are restored after the map view is created; a later posSelect or
            // resetAll resets them.
            x = savedInstanceState.getFloat(X, 0.0f);
            y = savedInstanceState.getFloat(Y, 0.0f);
            zoom = savedInstanceState.getFloat(ZOOM, 1f);
            if (file != null && location != null && mapSurfaceView != null) {
                mapSurfaceView.setPosition(position);
                mapSurfaceView.setPos(location);
            }
        } else {
            // A fresh start opened from a content: or file: URI loads the file directly. The URI
            // path becomes the File path and only a path ending in .kml, case-insensitively, is
            // parsed; other files are ignored without a message.
            String scheme = getIntent().getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
                Uri s = getIntent().getData();
                file = new File(s.getPath());
                if (getExtentionFile(file.getPath()).toLowerCase().equals(".kml")) {
                    readKml();
                }
            }
        }

        // Item clicks go to posSelect, which ignores them in distance-measurement mode.
        inTab.setOnItemClickListener((parent, view, pos, id) -> posSelect(Electrode.IN, pos));

        vTab.setOnItemClickListener((parent, view, pos, id) -> posSelect(Electrode.FW, pos));

        // The result arrives in onRequestPermissionsResult, which starts location updates.
        askPermission();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The GPS status listener is added only if fine location is already granted at this point;
        // a grant given later in onRequestPermissionsResult does not add it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.addGpsStatusListener(this);
        }
    }

    /**
     * Records the current fix as the start for distance measurement and refreshes the distance
     * readout and map; without a fix it only shows a message.
     */
    private void lockStartPosition(){
        // Si la position est valide, on lock le départ en mode mesure distance
        if (location != null) {
            updateCurrentPosText();// postion actuelle
            // The Location copy constructor is used so later fixes cannot change the locked start.
            posLock = new Location(location); // position de départ
            // Si la carte est visible
            if (mapSurfaceView != null)
                mapSurfaceView.updateCanvas();
            // On met à jour l'affichage en mode mesure de distance
            updateMeasurementModeInfo();
        }else{
            Toast.makeText(this, R.string.need_geolocated, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mise a jour de l'écran en mode measure distance
     */
    private void updateMeasurementModeInfo(){
        // Si on a bien une position de départ et une position futur
        if(posLock != null && position != null) {
            xYResearch.setText(context.getString(R.string.accuracy) + " : " + String.format(Locale.UK, "%1.2f", location.getAccuracy()) + "m");
            // On calcule la distance entre la position actuelle et celle de départ
            double dist = Utils.calculateDistance(new Coordinate(location.getLatitude(), location.getLongitude()), new Coordinate(posLock.getLatitude(), posLock.getLongitude()));
            // A NaN distance from Utils.calculateDistance is shown as 0.00m.
            if(Double.isNaN(dist)) dist = 0;
            coordinateResearch.setText(String.format(Locale.UK, "%1.2f", dist) + "m");
        }
    }

    /**
     * Visualisation des électrodes
     */
    private void viewElectrodButton(){
        Intent intent = new Intent(this, ViewElectrodeActivity.class);
        if(posSelectIn != -1){
            intent.putExtra(POSITION, posSelectIn);
            intent.putExtra(TYPE_ELECTROD, Electrode.IN.ordinal());
        } else if(posSelectV != -1){
            intent.putExtra(POSITION, posSelectV);
            intent.putExtra(TYPE_ELECTROD, Electrode.FW.ordinal());
        }
        intent.putExtra(GPS_PREF, defaultGPSSelected.ordinal());
        startActivityForResult(intent, VIEW_ELECTRODE);
    }


    /**
     * Ask if user wants to activate the Gps
     */
    private void askActivateGPS() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.activate_gps);
        dialog.setMessage(R.string.gps_not_enabled);
        dialog.setPositiveButton(R.string.settings, (dlg, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, ASK_ACTIVATE_GPS);
        });
        dialog.setNegativeButton(R.string.cancel, (dlg, which) -> dlg.cancel());
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Criteria crta = new Criteria();
        crta.setAccuracy(Criteria.ACCURACY_FINE);
        crta.setAltitudeRequired(false);
        crta.setBearingRequired(false);
        crta.setCostAllowed(true);
        crta.setPowerRequirement(Criteria.POWER_LOW);

        String provider = locationManager.getBestProvider(crta, true);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager.requestLocationUpdates(provider, 0, 0, this);
            Location lastLoc = getLocation();
            if (lastLoc != null) location = lastLoc;
        }
    }


    @Override
    protected void onDestroy() {
        // Removes the keep-screen-on flag that onCreate added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterReceiver(receiver);
        // Stops the location updates and the GPS status listener this activity registered.
        locationManager.removeUpdates(this);
        locationManager.removeGpsStatusListener(this);
        super.onDestroy();
    }

    /**
     * Suppression d'une électrode
     *
     * @param electrode type d'électrodes telles que In et FW
     */
    private void deleteElectrod(Electrode electrode) {
        switch (electrode) {
            case IN:
                deleteIn.setEnabled(false);
                editCoordinateIn.setEnabled(false);
                ((RowAdapter) inTab.getAdapter()).remove(inRows.get(posSelectIn));
                position.getCurrentElectrodes().getPlacemarks().remove(posSelectIn);
                posSelectIn = -1;
                break;
            case FW:
                deleteFw.setEnabled(false);
                editCoordinateFW.setEnabled(false);
                ((RowAdapter) vTab.getAdapter()).remove(vRows.get(posSelectV));
                position.getFullwaverElectrodes().getPlacemarks().remove(posSelectV);
                posSelectV = -1;
                break;
        }
        // The map gets the changed Position; the rotation is reset and the direction widgets
        // hidden because nothing is selected any more.
        mapSurfaceView.setPosition(position);
        mapSurfaceView.setRotate(0);
        directionVisibility(View.INVISIBLE);
    }

    /**
     * @param value valeur de la coordonnée
     * @return une string arrondie suivant la précision choisie, par defaut au mètre près
     */
    private String setAccurancySpacing(double value) {
        double around = AccuracySpacing.values()[preferences.getInt(ACCURACY_SPACING, AccuracySpacing.M.ordinal())].getAccuracy();
        return setAccurancySpacing(value, around);
    }

    /**
     * With a factor of 1 the value is rounded to a whole number and printed without decimals: 12.6
     * gives "13". Otherwise it is rounded to 1/factor: 12.345 with 100 gives round(1234.5) = 1235,
     * then 1235 / 100.0 = 12.35, printed "12.35"; 12 with 100 prints "12.0".
     */
    public static String setAccurancySpacing(double value, double around) {
        String s;
        if (around == 1) s = String.valueOf(Math.round(value));
        else s = String.valueOf(Math.round(value * around) / around);
        return s;
    }

    /**
     * dialog qui permet de modifier la valeur de la coordonnée X et Y, ainsi que les coordonnées GPS correspondantes
     */
    private void editCoordinate() {

        //On initialise tous les elements

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view;
        EditText lonCoord = null, xCoord, latCoord = null, yCoord, utmZone = null, utmEasting = null, utmNorthing = null, altitude;

        // The X and Y fields accept signed integers for metre precision and signed decimals for
        // centimetre precision.
        final AccuracySpacing accuracy = AccuracySpacing.values()[preferences.getInt(ACCURACY_SPACING, AccuracySpacing.M.ordinal())];

        //suivants les préférences, on modifie l'affichage
        if (defaultGPSSelected == GPSPref.LAT_LONG_DECIMAL) {
            view = inflater.inflate(R.layout.edit_coordinates_x_y, null);
            lonCoord = view.findViewById(R.id.lonCoord);
            latCoord = view.findViewById(R.id.latCoord);
            xCoord = view.findViewById(R.id.xCoord);
            yCoord = view.findViewById(R.id.yCoord);

            // Same input-type rule as the UTM branch below.
            if (accuracy == AccuracySpacing.M) {
                xCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                yCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (accuracy == AccuracySpacing.CM) {
                xCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                yCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }

            altitude = view.findViewById(R.id.altitude);

            // Fields are prefilled from the selected row, current electrodes first; altitude is
            // always shown to two decimals regardless of the precision preference.
            if (posSelectIn != -1) {
                lonCoord.setText(String.valueOf(inRows.get(posSelectIn).getLongitude()));
                latCoord.setText(String.valueOf(inRows.get(posSelectIn).getLatitude()));
                altitude.setText(setAccurancySpacing(inRows.get(posSelectIn).getZ(), 100));
            } else if (posSelectV != -1) {
                lonCoord.setText(String.valueOf(vRows.get(posSelectV).getLongitude()));
                latCoord.setText(String.valueOf(vRows.get(posSelectV).getLatitude()));
                altitude.setText(setAccurancySpacing(vRows.get(posSelectV).getZ(), 100));
            }
            // Final copies so the focus listeners can capture the fields.
            final EditText finalLonCoord = lonCoord;
            final EditText finalLatCoord = latCoord;
            // When a latitude or longitude field loses focus and both hold text, X and Y are
            // recomputed from them with updateX and updateY and rounded to the stored precision.
            latCoord.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    if (!finalLonCoord.getText().toString().equals("") && !finalLatCoord.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(Double.valueOf(finalLonCoord.getText().toString()), Double.valueOf(finalLatCoord.getText().toString()))));
                        yCoord.setText(setAccurancySpacing(updateY(Double.valueOf(finalLonCoord.getText().toString()), Double.valueOf(finalLatCoord.getText().toString()))));
                    }
                }
            });
            lonCoord.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    if (!finalLonCoord.getText().toString().equals("") && !finalLatCoord.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(Double.valueOf(finalLonCoord.getText().toString()), Double.valueOf(finalLatCoord.getText().toString()))));
                        yCoord.setText(setAccurancySpacing(updateY(Double.valueOf(finalLonCoord.getText().toString()), Double.valueOf(finalLatCoord.getText().toString()))));
                    }
                }
            });
        } else {
            // UTM layout. Latitude and longitude of the selected row (0 when none) are converted
            // with Utils.dec2UTM, whose space-separated result is read as zone-and-letter, easting
            // and northing.
            view = inflater.inflate(R.layout.edit_coordinates_utm_x_y, null);

            double lon = 0;
            double lat = 0;

            utmZone = view.findViewById(R.id.utmZone);
            // Zone entry is restricted with MinMaxFilter between "1" and "60", the range of UTM
            // zone numbers.
            utmZone.setFilters(new InputFilter[]{new MinMaxFilter("1", "60")});
            utmEasting = view.findViewById(R.id.utmEasting);
            utmNorthing = view.findViewById(R.id.utmNorthing);
            xCoord = view.findViewById(R.id.xCoord);
            yCoord = view.findViewById(R.id.yCoord);

            if (accuracy == AccuracySpacing.M) {
                xCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                yCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (accuracy == AccuracySpacing.CM) {
                xCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                yCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }

            altitude = view.findViewById(R.id.altitude);

            if (posSelectIn != -1) {
                lon = inRows.get(posSelectIn).getLongitude();
                altitude.setText(setAccurancySpacing(inRows.get(posSelectIn).getZ(), 100));
                lat = inRows.get(posSelectIn).getLatitude();
            } else if (posSelectV != -1) {
                lon = vRows.get(posSelectV).getLongitude();
                altitude.setText(setAccurancySpacing(vRows.get(posSelectV).getZ(), 100));
                lat = vRows.get(posSelectV).getLatitude();
            }
            // For example "31U 448251 5411932" splits into "31U", "448251" and "5411932"; the last
            // character of the first part selects the spinner letter and the rest fills the zone
            // field.
            String utm = Utils.dec2UTM(lat, lon);
            String[] utmTab = utm.split(" ");

            Spinner spinnerLetter = view.findViewById(R.id.utmLetters);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.utm_letters, R.layout.support_simple_spinner_dropdown_item);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            spinnerLetter.setAdapter(adapter);
            spinnerLetter.setSelection(adapter.getPosition(utmTab[0].substring(utmTab[0].length() - 1)));

            utmZone.setText(utmTab[0].substring(0, utmTab[0].length() - 1));
            utmEasting.setText(utmTab[1]);
            utmNorthing.setText(utmTab[2]);

            // Final copies of the row's latitude and longitude captured for the listeners below.
            final double finalLat = lat;
            final double finalLon = lon;

            final EditText finalUtmZone = utmZone;
            final EditText finalUtmEasting = utmEasting;
            final EditText finalUtmNorthing = utmNorthing;
            // When a UTM field loses focus and all three hold text, X and Y are recomputed from
            // the latitude and longitude captured when the dialog opened; the UTM text itself is
            // only checked for being non-empty.
            utmZone.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    if (!finalUtmZone.getText().toString().equals("") && !finalUtmEasting.getText().toString().equals("") && !finalUtmNorthing.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(finalLon, finalLat)));
                        yCoord.setText(setAccurancySpacing(updateY(finalLon, finalLat)));
                    }
                }
            });
            utmEasting.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    if (!finalUtmZone.getText().toString().equals("") && !finalUtmEasting.getText().toString().equals("") && !finalUtmNorthing.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(finalLon, finalLat)));
                        yCoord.setText(setAccurancySpacing(updateY(finalLon, finalLat)));
                    }
                }
            });
            utmNorthing.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    if (!finalUtmZone.getText().toString().equals("") && !finalUtmEasting.getText().toString().equals("") && !finalUtmNorthing.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(finalLon, finalLat)));
                        yCoord.setText(setAccurancySpacing(updateY(finalLon, finalLat)));
                    }
                }
            });
        }

        // X and Y are prefilled from the selected row, rounded to the stored precision.
        if (posSelectIn != -1) {
            xCoord.setText(setAccurancySpacing(inRows.get(posSelectIn).getX()));
            yCoord.setText(setAccurancySpacing(inRows.get(posSelectIn).getY()));
        } else if (posSelectV != -1) {
            xCoord.setText(setAccurancySpacing(vRows.get(posSelectV).getX()));
            yCoord.setText(setAccurancySpacing(vRows.get(posSelectV).getY()));
        }


        // In UTM mode the latitude and longitude fields are null, and in decimal mode the UTM
        // fields are null; updateLatLon writes only the set that matches defaultGPSSelected.
        final EditText latField = latCoord;
        final EditText lonField = lonCoord;
        final EditText utmZoneField = utmZone;
        final EditText utmEastingField = utmEasting;
        final EditText utmNorthingField = utmNorthing;
        final Spinner spinnerLetter = view.findViewById(R.id.utmLetters);
        // Leaving X or Y with text converts the grid values back into latitude/longitude or UTM
        // fields.
        xCoord.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!xCoord.getText().toString().equals(""))
                    updateLatLon(xCoord, yCoord, latField, lonField, utmZoneField, utmEastingField, utmNorthingField, spinnerLetter);
            }
        });
        yCoord.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!yCoord.getText().toString().equals(""))
                    updateLatLon(xCoord, yCoord, latField, lonField, utmZoneField, utmEastingField, utmNorthingField, spinnerLetter);
            }
        });

        // Fills every field from the current fix: altitude, then either the latitude/longitude
        // fields or the UTM fields and spinner, and finally X and Y computed from the fix.
        view.findViewById(R.id.fillCoordinates).setOnClickListener(v -> {
            if (location == null) {
                Toast.makeText(MainActivity.this, R.string.need_geolocated, Toast.LENGTH_SHORT).show();
            } else {
                altitude.setText(setAccurancySpacing(location.getAltitude(), 100));
                if (defaultGPSSelected == GPSPref.LAT_LONG_DECIMAL) {
                    ((TextView) view.findViewById(R.id.lonCoord)).setText(String.valueOf(location.getLongitude()));
                    ((TextView) view.findViewById(R.id.latCoord)).setText(String.valueOf(location.getLatitude()));
                    yCoord.setText(setAccurancySpacing(updateY(Double.valueOf(((TextView) view.findViewById(R.id.lonCoord)).getText().toString()), Double.valueOf(((TextView) view.findViewById(R.id.latCoord)).getText().toString()))));
                    xCoord.setText(setAccurancySpacing(updateX(Double.valueOf(((TextView) view.findViewById(R.id.lonCoord)).getText().toString()), Double.valueOf(((TextView) view.findViewById(R.id.latCoord)).getText().toString()))));

                } else {
                    // Same split of the dec2UTM result as above; a new adapter from the same
                    // letters array gives the spinner position for the letter.
                    String[] utmTab1 = Utils.dec2UTM(location.getLatitude(), location.getLongitude()).split(" ");

                    ArrayAdapter<CharSequence> letterAdapter = ArrayAdapter.createFromResource(this, R.array.utm_letters, R.layout.support_simple_spinner_dropdown_item);
                    ((Spinner) view.findViewById(R.id.utmLetters)).setSelection(letterAdapter.getPosition(utmTab1[0].substring(utmTab1[0].length() - 1)));
                    ((TextView) view.findViewById(R.id.utmZone)).setText(utmTab1[0].substring(0, utmTab1[0].length() - 1));
                    ((TextView) view.findViewById(R.id.utmEasting)).setText(utmTab1[1]);
                    ((TextView) view.findViewById(R.id.utmNorthing)).setText(utmTab1[2]);
                    yCoord.setText(setAccurancySpacing(updateY(location.getLongitude(), location.getLatitude())));
                    xCoord.setText(setAccurancySpacing(updateX(location.getLongitude(), location.getLatitude())));
                }
            }
        });

        // Nothing is saved until the positive button; cancel just closes the dialog.
        builder.setView(view)
                .setTitle(R.string.edit_coordinates)
                .setPositiveButton(R.string.edit, (dialog, which) -> {
                    double locLon, locLat, locAlt;

                    // A field that still has focus has not fired its focus-loss listener, so the
                    // conversion from X and Y is run here first.
                    if (xCoord.hasFocus() || yCoord.hasFocus())
                        updateLatLon(xCoord, yCoord, latField, lonField, utmZoneField, utmEastingField, utmNorthingField, spinnerLetter);

                    // edited is set before parsing, so it stays true even when invalid input makes
                    // the handler return.
                    edited = true;
                    if (defaultGPSSelected == GPSPref.LAT_LONG_DECIMAL) {
                        // Empty or non-numeric text in decimal mode shows a message and closes the
                        // dialog with nothing changed.
                        try {
                            locLon = Double.parseDouble(((TextView) view.findViewById(R.id.latCoord)).getText().toString());
                            locLat = Double.parseDouble(((TextView) view.findViewById(R.id.lonCoord)).getText().toString());
                            locAlt = Double.parseDouble(altitude.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, R.string.invalid_coordinates, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // An empty zone, an empty or non-numeric easting, northing or altitude, or
                        // a failing conversion shows a message, as an empty or non-numeric field
                        // does in decimal mode. The dialog then closes with nothing changed.
                        try {
                            locAlt = Double.parseDouble(altitude.getText().toString());
                            int zone = Integer.parseInt(((TextView) view.findViewById(R.id.utmZone)).getText().toString());
                            String letter = ((Spinner) view.findViewById(R.id.utmLetters)).getSelectedItem().toString();
                            Coordinate c = Utils.UTM2Dec(zone, letter, Double.parseDouble(((TextView) view.findViewById(R.id.utmEasting)).getText().toString()), Double.parseDouble(((TextView) view.findViewById(R.id.utmNorthing)).getText().toString()));
                            locLon = c.getLongitude();
                            locLat = c.getLatitude();
                        } catch (Exception e) {
                            Toast.makeText(this, R.string.invalid_coordinates, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // on actualise les coordonnées si l'utilisateur ne les a pas modifié directement
                    if (!xCoord.hasFocus() || !yCoord.hasFocus()) {
                        xCoord.setText(setAccurancySpacing(updateX(locLat, locLon)));
                        yCoord.setText(setAccurancySpacing(updateY(locLat, locLon)));
                    }

                    // Changes are applied only when an electrode is selected; the Fullwaver index
                    // is checked first.
                    Placemark p = null;
                    if (posSelectV != -1 || posSelectIn != -1) {
                        if (posSelectV != -1) {
                            p = position.getFullwaverElectrodes().getPlacemarks().get(posSelectV);
                        } else if (posSelectIn != -1) {
                            p = position.getCurrentElectrodes().getPlacemarks().get(posSelectIn);
                        }
                        // The placemark keeps a single coordinate, now including altitude.
                        p.setCoordinates(new ArrayList<>());
                        p.addCoordinate(new Coordinate(locLat, locLon, locAlt));

                        // X and Y are taken from the fields after any recomputation above, so they
                        // hold the rounded values.
                        double x = Double.valueOf(xCoord.getText().toString());
                        double y = Double.valueOf(yCoord.getText().toString());

                        // The description must contain both "X: " and "m<br />Coordinates", the
                        // format addElectrod writes. Only the xCoord between them is replaced. For
                        // example "…  X: 5m   Y: 3m<br />Coordinates: …" becomes "…  X: 7m   Y:
                        // 3m<br />Coordinates: …" when X is edited to 7.
                        String desc = p.getDescription();
                        int indexStart = desc.indexOf("X: ");
                        int indexEnd = desc.indexOf("m<br />Coordinates");
                        desc = desc.substring(0, indexStart) + "X: " + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + desc.substring(indexEnd);

                        p.setDescription(desc);
                        // The target readout uses the format chosen in the preferences.
                        if (defaultGPSSelected == GPSPref.LAT_LONG_DECIMAL) {
                            coordinateResearch.setText(String.format(Locale.US, "%1.6f %2.6f", locLon, locLat));
                        } else if (defaultGPSSelected == GPSPref.UTM) {
                            coordinateResearch.setText(Utils.dec2UTM(locLon, locLat));
                        }

                        xYResearch.setText("X: " + setAccurancySpacing(x) + " Y: " + setAccurancySpacing(y));

                        // The Row is updated field by field and the placemark stored back at the
                        // same index, then the list adapter is told to redraw.
                        if (posSelectV != -1) {
                            vRows.get(posSelectV).setX(x);
                            vRows.get(posSelectV).setY(y);
                            vRows.get(posSelectV).setZ(locAlt);
                            vRows.get(posSelectV).setLatitude(locLon);
                            vRows.get(posSelectV).setLongitude(locLat);
                            position.getFullwaverElectrodes().getPlacemarks().set(posSelectV, p);
                            ((RowAdapter) vTab.getAdapter()).notifyDataSetChanged();
                        } else if (posSelectIn != -1) {
                            inRows.get(posSelectIn).setX(x);
                            inRows.get(posSelectIn).setY(y);
                            inRows.get(posSelectIn).setZ(locAlt);
                            inRows.get(posSelectIn).setLatitude(locLon);
                            inRows.get(posSelectIn).setLongitude(locLat);
                            position.getCurrentElectrodes().getPlacemarks().set(posSelectIn, p);
                            ((RowAdapter) inTab.getAdapter()).notifyDataSetChanged();
                        }

                        // The map is redrawn with the changed Position and current fix.
                        mapSurfaceView.setPosition(position);
                        mapSurfaceView.setPos(location);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    // suppression de la dialog box
                });
        builder.create();
        builder.show();
    }

    /**
     * Converts the text of two grid fields to a point; returns null when either field is empty.
     * Non-numeric text makes Double.parseDouble throw NumberFormatException.
     */
    public static Coordinate updateLatLon(EditText xCoord, EditText yCoord) {
        Coordinate c = null;
        if (!yCoord.getText().toString().equals("") && !xCoord.getText().toString().equals("")) {

            double xCoordNum = Double.parseDouble(xCoord.getText().toString());
            double yCoordNum = Double.parseDouble(yCoord.getText().toString());
            c = updateLatLon(xCoordNum, yCoordNum);
        }
        return c;
    }

    /**
     * Rotates (X, Y) by the grid angle, then walks newYCoord metres at bearing 180 and newXCoord
     * metres at bearing 90 from the first point of the grid X line, taking latitude from the first
     * walk and longitude from the second. With a grid angle of 90, X = 10 and Y = 0 give newX ≈ 0
     * and newY = 10. Throws if position or its grid X line is missing.
     */
    public static Coordinate updateLatLon(double xCoord, double yCoord) {
        Coordinate c;

        double a = Math.toRadians(angleGrid());

        double newXCoord = xCoord * Math.cos(a) - yCoord * Math.sin(a);
        double newYCoord = xCoord * Math.sin(a) + yCoord * Math.cos(a);

        c = Utils.calcultateCoordinate(position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0).getLongitude(), position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0).getLatitude(), newYCoord, 180);
        Coordinate c1 = Utils.calcultateCoordinate(position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0).getLongitude(), position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0).getLatitude(), newXCoord, 90);

        // Either walk returning null gives a null result.
        if (c != null && c1 != null) {
            return new Coordinate(c.getLatitude(), c1.getLongitude());
        }
        return null;
    }

    /**
     * Writes a point converted from X and Y into the latitude/longitude fields or the UTM fields
     * and spinner, depending on defaultGPSSelected; nothing changes when the conversion returns
     * null.
     */
    private void updateLatLon(EditText xCoord, EditText yCoord, EditText latCoord, EditText lonCoord, EditText utmZone, EditText utmEasting, EditText utmNorthing, Spinner utmLetters) {
        Coordinate c = updateLatLon(xCoord, yCoord);
        if (c != null) {
            switch (defaultGPSSelected) {
                case LAT_LONG_DECIMAL:
                    latCoord.setText(String.valueOf(c.getLatitude()));
                    lonCoord.setText(String.valueOf(c.getLongitude()));
                    break;
                case UTM:
                    String[] utmTab = Utils.dec2UTM(c.getLatitude(), c.getLongitude()).split(" ");

                    // A new adapter over the same letters array as the dialog's spinner gives the
                    // matching position for the letter.
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.utm_letters, R.layout.support_simple_spinner_dropdown_item);
                    utmLetters.setSelection(adapter.getPosition(utmTab[0].substring(utmTab[0].length() - 1)));
                    utmZone.setText(utmTab[0].substring(0, utmTab[0].length() - 1));
                    utmEasting.setText(utmTab[1]);
                    utmNorthing.setText(utmTab[2]);

                    break;
            }
        }
    }


    // Return true if point is on the left of l1-l2
    public static boolean onLeft(Coordinate l1, Coordinate l2, Coordinate point) {
        return (((l2.getLongitude() - l1.getLongitude()) * (point.getLatitude() - l1.getLatitude()) - (point.getLongitude() - l1.getLongitude()) * (l2.getLatitude() - l1.getLatitude())) > 0);
    }

    // Return the distance between point and l1-l2
    public static double pointToLineDistance(Coordinate l1, Coordinate l2, Coordinate point) {
        double lat1 = Math.toRadians(l1.getLatitude());
        double lon1 = Math.toRadians(l1.getLongitude());
        double lat2 = Math.toRadians(l2.getLatitude());
        double lon2 = Math.toRadians(l2.getLongitude());
        double lat3 = Math.toRadians(point.getLatitude());
        double lon3 = Math.toRadians(point.getLongitude());


        double y = Math.sin(lon3 - lon1) * Math.cos(lat3);
        double x = Math.cos(lat1) * Math.sin(lat3) - Math.sin(lat1) * Math.cos(lat3) * Math.cos(lon3 - lon1);
        double bearing1 = Math.toDegrees(Math.atan2(y, x));
        // The same normalisation is applied to both bearings, so only the sign of their difference
        // changes, and the abs below removes it.
        bearing1 = 360 - ((bearing1 + 360) % 360);

        y = Math.sin(lon2 - lon1) * Math.cos(lat2);
        x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
        double bearing2 = Math.toDegrees(Math.atan2(y, x));
        bearing2 = 360 - ((bearing2 + 360) % 360);

        // 6.371E06 : rayon moyen de la Terre en mètres
        return Math.abs(Math.asin(Math.sin(Utils.calculateDistance(l1, point) / 6.371E06) * Math.sin(Math.toRadians(bearing1) - Math.toRadians(bearing2))) * 6.371E06);
    }

    /**
     * Grid X of a point: its distance from the line through the first and last points of the grid
     * X placemark, positive on the left of that line and negative otherwise. The point is built in
     * the same argument order as the two line ends; a distance of exactly 0 keeps its sign so it
     * never prints as -0.0.
     */
    public static double updateX(double latitude, double longitude) {
        Coordinate a = new Coordinate(position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0).getLongitude(), position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0).getLatitude());
        Coordinate b = new Coordinate(position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().size() - 1).getLongitude(), position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().size() - 1).getLatitude());
        Coordinate p = new Coordinate(longitude, latitude);
        double x = pointToLineDistance(a, b, p);
        if (!onLeft(a, b, p) && x != 0) {
            x = -x;
        }
        return x;
    }

    /**
     * Grid Y of a point: the distance from the grid Y line, with the opposite sign rule to
     * updateX, negative on the left and positive otherwise.
     */
    public static double updateY(double latitude, double longitude) {
        Coordinate a = new Coordinate(position.getSurfaceGridY().getPlacemarks().get(0).getCoordinates().get(0).getLongitude(), position.getSurfaceGridY().getPlacemarks().get(0).getCoordinates().get(0).getLatitude());
        Coordinate b = new Coordinate(position.getSurfaceGridY().getPlacemarks().get(0).getCoordinates().get(position.getSurfaceGridY().getPlacemarks().get(0).getCoordinates().size() - 1).getLongitude(), position.getSurfaceGridY().getPlacemarks().get(0).getCoordinates().get(position.getSurfaceGridY().getPlacemarks().get(0).getCoordinates().size() - 1).getLatitude());
        Coordinate p = new Coordinate(longitude, latitude);
        double y = pointToLineDistance(a, b, p);
        if (onLeft(a, b, p) && y != 0) {
            y = -y;
        }
        return y;
    }

    /**
     * @return l'angle de la grille telle que 0 soit le nord
     */
    public static double angleGrid() {
        double angle;
        if (position != null && position.getSurfaceGridX() != null) {
            double lat1 = position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().size() - 1).getLongitude();
            double lat2 = position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0).getLongitude();

            double lon1 = position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().size() - 1).getLatitude();
            double lon2 = position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().get(0).getLatitude();

            angle = Utils.angle(lat1, lat2, lon1, lon2);
        } else {
            angle = 0.0;
        }

        return angle;
    }


    /**
     * Ajout d'une nouvelle électrode
     *
     * @param electrode type d'electrodes correspondant à In et Fw
     */
    private void addElectrod(Electrode electrode) {
        addElectrod(electrode, false);
    }

    /**
     * Adds a current electrode, as a pole when caOnly is true.
     */
    private void addElectrod(Electrode electrode, boolean caOnly) {
        this.addElectrod(electrode, caOnly, false);
    }

    /**
     * Adds electrodes at the current fix, after computing its grid X and Y. Current electrodes
     * become a pole (caOnly) or the next dipole half; a Fullwaver position becomes either a group
     * of three placemarks P1, P2 and P3, or, with potentialElectrode, one electrode numbered from
     * the last rows. Without a fix only a message is shown.
     */
    public void addElectrod(Electrode electrode, boolean caOnly, boolean potentialElectrode) {
        double distX;
        double distY;

        if (location == null) {
            Toast.makeText(this, R.string.need_geolocated_added_electrodes, Toast.LENGTH_SHORT).show();
        } else {
            // The unsaved-changes flag is raised before any electrode is built.
            edited = true;
            double locLat, locLon, locAlt;
            locLat = location.getLongitude();
            locLon = location.getLatitude();
            locAlt = location.getAltitude();
            double x = updateX(locLat, locLon);
            double y = updateY(locLat, locLon);
            if (electrode == Electrode.IN) {
                Placemark p = new Placemark();
                int num = 1;
                String name = "CA";
                String desc;
                if (caOnly) {
                    if (position.getCurrentElectrodes() != null && !position.getCurrentElectrodes().getPlacemarks().isEmpty()) {
                        // The number is the digits after the first two characters of the last
                        // current electrode's name, plus one: "CA3" gives 4. A name whose
                        // remainder is not numeric makes parseInt throw.
                        num = Integer.parseInt(position.getCurrentElectrodes().getPlacemarks().get(position.getCurrentElectrodes().getPlacemarks().size() - 1).getName().substring(2)) + 1;
                    }
                    name = "CA";
                    // addRow reads the label between "Current electrode " and "<br />Spacing:" and
                    // the X and Y between "X: " and "m   Y:" and between "Y: " and "m<br />", so
                    // this layout must be kept.
                    desc = "<hr />pole Injection " + num + "<br />Current electrode " + "CA" + "<br />Spacing:<br />  X: " + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + "m<br />Coordinates: " + Utils.dec2UTM(locLon, locLat) + "<br /><hr /><font color=\"red\">Associated to remote electrode</font>";
                    p.setInf(true);
                } else {
                    // Scans from the newest current electrode for the latest dipole entry. If it
                    // is a CA the new one is its CB with the same number; if it is a CB a new pair
                    // starts with CA numbered from the last name plus one. For [CA1, CB1, CA2] the
                    // result is CB2; for [CA1, CB1] it is CA2. Pole entries are skipped because
                    // their text reads "pole Injection".
                    if (position.getCurrentElectrodes() != null && !position.getCurrentElectrodes().getPlacemarks().isEmpty()) {
                        for (int i = position.getCurrentElectrodes().getPlacemarks().size() - 1; i >= 0; i--) {
                            Placemark placemark = position.getCurrentElectrodes().getPlacemarks().get(i);
                            if (placemark.getDescription().contains("Dipole Injection") && placemark.getDescription().contains("CA")) {
                                name = "CB";
                                num = Integer.parseInt(placemark.getName().substring(2));
                                break;
                            } else if (placemark.getDescription().contains("Dipole Injection") && placemark.getDescription().contains("CB")) {
                                num = Integer.parseInt(position.getCurrentElectrodes().getPlacemarks().get(position.getCurrentElectrodes().getPlacemarks().size() - 1).getName().substring(2)) + 1;
                                name = "CA";
                                break;
                            }
                        }
                        if (name.equals("")) {
                            num = Integer.parseInt(position.getCurrentElectrodes().getPlacemarks().get(position.getCurrentElectrodes().getPlacemarks().size() - 1).getName().substring(2));
                            name = "CA";
                        }
                    }
                    desc = "<hr />Dipole Injection " + num + "<br />Current electrode " + name + "<br />Spacing:<br />  X: " + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + "m<br />Coordinates: " + Utils.dec2UTM(locLon, locLat);
                }
                // The name becomes, for example, "CB2".
                p.setName(name + num);
                p.setDescription(desc);
                p.setCoordinates(new ArrayList<>());
                p.addCoordinate(new Coordinate(locLat, locLon, locAlt));


                // addRow parses X and Y back out of the description just written and rewrites the
                // placemark coordinate from them with updateLatLon, so the stored point follows
                // the rounded grid values. Row and placemark are both appended, so their indexes
                // stay equal.
                addRow(p, inRows);
                if (position.getCurrentElectrodes() == null) {
                    position.setCurrentElectrodes(new Document());
                }
                position.getCurrentElectrodes().addPlacemark(p);
                // The adapter is created on the first add, otherwise only notified.
                if (inTab.getAdapter() == null) {
                    RowAdapter adapter = new RowAdapter(getApplicationContext(), inRows, posSelectIn, defaultGPSSelected);
                    inTab.setAdapter(adapter);
                } else {
                    ((RowAdapter) inTab.getAdapter()).notifyDataSetChanged();
                }

                mapSurfaceView.setPosition(position);
            }
            else if(electrode == Electrode.FW){
                // A Fullwaver group: P2 at the fix, P1 placed xSpacing metres at bearing 90 and P3
                // ySpacing metres at bearing 0 from it, all named "Fw" plus the group number and
                // carrying the fix's X and Y.
                if (!potentialElectrode) {
                    distX = position.getxSpacing();
                    distY = position.getySpacing();


                    Placemark p2 = new Placemark();

                    p2.setCoordinates(new ArrayList<>());
                    p2.addCoordinate(new Coordinate(locLat, locLon));

                    int num = 1;
                    // The group number is the last Fullwaver name's digits plus one: "Fw12" gives
                    // 13, or 1 for an empty list.
                    if (position.getFullwaverElectrodes() != null && position.getFullwaverElectrodes().getPlacemarks() != null && !position.getFullwaverElectrodes().getPlacemarks().isEmpty())
                        num = Integer.parseInt(position.getFullwaverElectrodes().getPlacemarks().get(position.getFullwaverElectrodes().getPlacemarks().size() - 1).getName().substring(2)) + 1;
                    p2.setName("Fw" + num);
                    p2.setDescription("<hr />Fullwaver #" + (num) + "Electrode P2<br />Spacing:<br />" +
                            "  X: " + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + "m<br />" +
                            "Coordinates: " + Utils.dec2UTM(locLon, locLat));

                    Placemark p1 = new Placemark();
                    p1.setName("Fw" + num);

                    Coordinate c = Utils.calcultateCoordinate(locLat, locLon, distX, 90);

                    p1.setCoordinates(new ArrayList<>());
                    p1.addCoordinate(c);
                    p1.setDescription("<hr />Fullwaver #" + (num) + "Electrode P1<br />" +
                            "Spacing:<br />  X: " + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + "m<br />" +
                            "Coordinates: " + Utils.dec2UTM(c.getLongitude(), c.getLatitude()));
                    // Rows are added in the order P1, P2, P3 and the placemarks below in the same
                    // order, keeping the row and placemark indexes aligned; addRow also rewrites
                    // each placemark's coordinate from the X and Y in its description.
                    addRow(p1, vRows);
                    addRow(p2, vRows);


                    Placemark p3 = new Placemark();
                    p3.setName("Fw" + num);

                    c = Utils.calcultateCoordinate(locLat, locLon, distY, 0);

                    p3.setCoordinates(new ArrayList<>());
                    p3.addCoordinate(c);
                    p3.setDescription("<hr />Fullwaver #" + (num) + "Electrode P3<br />" +
                            "Spacing:<br />" +
                            "  X: " + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + "m<br />" +
                            "Coordinates: " + Utils.dec2UTM(c.getLongitude(), c.getLatitude()));
                    addRow(p3, vRows);

                    if (position.getFullwaverElectrodes() == null) {
                        position.setFullwaverElectrodes(new Document());
                    }
                    position.getFullwaverElectrodes().addPlacemark(p1);
                    position.getFullwaverElectrodes().addPlacemark(p2);
                    position.getFullwaverElectrodes().addPlacemark(p3);
                    if (vTab.getAdapter() == null) {
                        RowAdapter adapter = new RowAdapter(getApplicationContext(), vRows, posSelectV, defaultGPSSelected);
                        vTab.setAdapter(adapter);
                    } else {
                        ((RowAdapter) vTab.getAdapter()).notifyDataSetChanged();
                    }
                    mapSurfaceView.setPosition(position);
                }else{
                    // A single potential electrode. With three or more rows: if the last three
                    // rows share a group number a new group starts as P1 (nums 1,1,1 give Fw2 P1);
                    // if only the last two match it is P3; if the last differs from the one before
                    // it is P2. With one or two rows it is P2 or P3 of the last row's group, and
                    // an empty list gives Fw1 P1.
                    Placemark fw = new Placemark();

                    //initialisation des variables numElectrode et num
                    int num = 1, numEl = 1;

                    // si le nombre d'électrodes est supérieur ou égal à 3
                    if(vRows.size() >= 3){

                        num = vRows.get(vRows.size()-1).getNum();

                        // si le num du groupe est identique, affectation d'un nouveau numéro d'électrode
                        if(vRows.get(vRows.size()-1).getNum() == vRows.get(vRows.size()-2).getNum()) {

                            // si le num du groupe est identiques, affectation du numéro d'électrode
                            if (vRows.get(vRows.size()-1).getNum() == vRows.get(vRows.size()-3).getNum()) {

                                //incrémentation du numéro
                                num = vRows.get(vRows.size() - 1).getNum() + 1;
                            }else numEl = 3;
                        }else numEl = 2;
                    }else if(!vRows.isEmpty()){
                        numEl = vRows.size() + 1;
                        num = vRows.get(vRows.size()-1).getNum();
                    }
                    fw.setCoordinates(new ArrayList<>());
                    fw.addCoordinate(new Coordinate(locLat, locLon, locAlt));

                    fw.setName("Fw" + num);
                    fw.setDescription("<hr />Fullwaver #" + (num) + "Electrode P" + numEl + "<br />Spacing:<br />" +
                            "  X: " + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + "m<br />" +
                            "Coordinates: " + Utils.dec2UTM(locLon, locLat));
                    if (position.getFullwaverElectrodes() == null) {
                        position.setFullwaverElectrodes(new Document());
                    }
                    // The placemark is added before the row, both at the end, so their indexes
                    // match.
                    position.getFullwaverElectrodes().getPlacemarks().add(fw);
                    addRow(fw, vRows);
                    if (vTab.getAdapter() == null) {
                        RowAdapter adapter = new RowAdapter(getApplicationContext(), vRows, posSelectV, defaultGPSSelected);
                        vTab.setAdapter(adapter);
                    } else {
                        ((RowAdapter) vTab.getAdapter()).notifyDataSetChanged();
                    }
                    mapSurfaceView.setPosition(position);
                }
            }
        }
    }

    private void setMenu() {
        // Clears and re-inflates the menu so it can be rebuilt; icon tints are then applied by
        // hand.
        nvDrawer.getMenu().clear();
        nvDrawer.inflateMenu(R.menu.drawer_view);
        nvDrawer.setItemIconTintList(null);


        // The primary colour is used for the general items; the brown colour below tints the
        // remaining items.
        int color = Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)));
        setColorTitleDrawer(R.style.textTitleGeneral, R.id.nav_general);

        nvDrawer.getMenu().findItem(R.id.nav_open).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        nvDrawer.getMenu().findItem(R.id.nav_save).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        nvDrawer.getMenu().findItem(R.id.nav_export_position).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        nvDrawer.getMenu().findItem(R.id.nav_export_position_fullwave_viewer).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        nvDrawer.getMenu().findItem(R.id.nav_export_position_modif).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        nvDrawer.getMenu().findItem(R.id.nav_new_file).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


        color = Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.brun)));
        setColorTitleDrawer(R.style.textTitleOther, R.id.nav_other);
        // The action view of the coordinates item shows the current format's abbreviation.
        nvDrawer.getMenu().findItem(R.id.nav_gps_coordinates).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        ((TextView) nvDrawer.getMenu().findItem(R.id.nav_gps_coordinates).getActionView().findViewById(R.id.drawer_text_param)).setText(defaultGPSSelected.getAbbreviation());

        nvDrawer.getMenu().findItem(R.id.nav_download_map).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        nvDrawer.getMenu().findItem(R.id.nav_show_map).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // Each switch is set from its preference; a click on the switch goes through the same
        // toggle method as the menu row, which flips the preference and re-syncs the switch.
        SwitchCompat showMapSwitch = nvDrawer.getMenu().findItem(R.id.nav_show_map).getActionView().findViewById(R.id.drawer_switch);
        showMapSwitch.setChecked(preferences.getBoolean(SHOW_MAP, true));
        nvDrawer.getMenu().findItem(R.id.nav_show_map).getActionView().findViewById(R.id.drawer_switch).setOnClickListener(view -> {
            showHideMap();
        });

        nvDrawer.getMenu().findItem(R.id.nav_accuracy_spacing).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        ((TextView) nvDrawer.getMenu().findItem(R.id.nav_accuracy_spacing).getActionView().findViewById(R.id.drawer_text_param)).setText(AccuracySpacing.values()[preferences.getInt(ACCURACY_SPACING, AccuracySpacing.M.ordinal())].toString());

        nvDrawer.getMenu().findItem(R.id.nav_activate_direction).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        SwitchCompat directionSwitch = nvDrawer.getMenu().findItem(R.id.nav_activate_direction).getActionView().findViewById(R.id.drawer_switch);
        directionSwitch.setChecked(preferences.getBoolean(ACTIVATE_DIRECTION, false));
        nvDrawer.getMenu().findItem(R.id.nav_activate_direction).getActionView().findViewById(R.id.drawer_switch).setOnClickListener(view -> {
            showHideDirection();
        });

        nvDrawer.getMenu().findItem(R.id.nav_activate_compass).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        SwitchCompat compassSwitch = nvDrawer.getMenu().findItem(R.id.nav_activate_compass).getActionView().findViewById(R.id.drawer_switch);
        compassSwitch.setChecked(preferences.getBoolean(ACTIVATE_COMPASS, true));
        nvDrawer.getMenu().findItem(R.id.nav_activate_compass).getActionView().findViewById(R.id.drawer_switch).setOnClickListener(view -> {
            showHideCompass();
        });

        nvDrawer.getMenu().findItem(R.id.nav_about).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        nvDrawer.getMenu().findItem(R.id.nav_quit).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


        nvDrawer.getMenu().findItem(R.id.nav_mode_measurement_distance).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // Kept in a field because posSelect, fileOpen, the location callbacks and selectDrawerItem
        // read its checked state.
        this.switchMeasureDistance = nvDrawer.getMenu().findItem(R.id.nav_mode_measurement_distance).getActionView().findViewById(R.id.drawer_switch);
        this.switchMeasureDistance.setOnClickListener(view -> {
            modeMeasurementDistance(switchMeasureDistance.isChecked());
        });

        // on cache certains item si aucun fichier est ouvert
        if(file == null) visibilityElemMenuFileOpen(false);
    }

    /**
     * Style pour l'en tête des catégories
     *
     * @param idStyle id style
     * @param idItem  id item
     */
    private void setColorTitleDrawer(int idStyle, int idItem) {
        // Applies the given text appearance to the whole title of a category header.
        MenuItem menuItem = nvDrawer.getMenu().findItem(idItem);
        SpannableString s = new SpannableString(menuItem.getTitle());
        s.setSpan(new TextAppearanceSpan(getApplicationContext(), idStyle), 0, s.length(), 0);
        menuItem.setTitle(s);
    }

    /**
     * Definit les actions pour les menus items
     *
     * @param menuItem item du menu
     */
    public void selectDrawerItem(MenuItem menuItem) {
        // Dispatches drawer items. Several handlers close the drawer themselves; the toggle items
        // leave it open.
        switch (menuItem.getItemId()) {
            case R.id.nav_activate_compass:
                showHideCompass();
                break;
            case R.id.nav_activate_direction:
                showHideDirection();
                break;
            case R.id.nav_accuracy_spacing:
                accuracySpacing();
                break;
            case R.id.nav_gps_coordinates:
                settingsMenu();
                break;
            case R.id.nav_about:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_new_file:
                createNewFile();
                break;
            case R.id.nav_open:
                dirBrowser(1, 1, REQUEST_DIRECTORY_OPENFILE);
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_save:
                saveXML();
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_show_map:
                showHideMap();
                break;
            case R.id.nav_download_map:
                if (mapSurfaceView != null) mapSurfaceView.downloadMap(true);
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_quit:
                // Map background tasks are stopped before finishAffinity closes this task's
                // activities.
                if (mapSurfaceView != null) mapSurfaceView.finishAllTask();
                finishAffinity();
                break;
            case R.id.nav_export_position:
                exportPosition(ExportTxtFile.TypeFileExport.POSITION);
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_export_position_fullwave_viewer:
                exportPosition(ExportTxtFile.TypeFileExport.POSITION_FULLWAVE_VIEWER);
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_export_position_modif:
                exportPosition(ExportTxtFile.TypeFileExport.MODIF_NODE_POSITION);
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_mode_measurement_distance:
                // Tapping the row, not the switch, leaves the switch as it was, so it is flipped
                // here before the mode is applied.
                switchMeasureDistance.setChecked(!switchMeasureDistance.isChecked());
                modeMeasurementDistance(switchMeasureDistance.isChecked());
                break;
        }
    }

    /**
     * Flips the stored compass flag, then reads it back to set the switch and the compass layout.
     */
    private void showHideCompass() {
        // Show/Hide compass
        preferences.edit().putBoolean(ACTIVATE_COMPASS, !preferences.getBoolean(ACTIVATE_COMPASS, true)).apply();
        boolean activateCompass = preferences.getBoolean(ACTIVATE_COMPASS, true);
        ((SwitchCompat) nvDrawer.getMenu().findItem(R.id.nav_activate_compass).getActionView().findViewById(R.id.drawer_switch)).setChecked(activateCompass);
        if (activateCompass) findViewById(R.id.layoutCompass).setVisibility(View.VISIBLE);
        else findViewById(R.id.layoutCompass).setVisibility(View.INVISIBLE);
    }

    /**
     * Flips the stored direction flag, syncs its switch and redraws the map.
     */
    private void showHideDirection() {
        // Show/Hide direction
        preferences.edit().putBoolean(ACTIVATE_DIRECTION, !preferences.getBoolean(ACTIVATE_DIRECTION, false)).apply();
        ((SwitchCompat) nvDrawer.getMenu().findItem(R.id.nav_activate_direction).getActionView().findViewById(R.id.drawer_switch)).setChecked(preferences.getBoolean(ACTIVATE_DIRECTION, false));
        if (mapSurfaceView != null) mapSurfaceView.updateCanvas();
    }

    /**
     * Flips the stored map flag. The download item is shown only when the map is on and a file is
     * set, then the map view is asked to download.
     */
    private void showHideMap() {
        preferences.edit().putBoolean(SHOW_MAP, !preferences.getBoolean(SHOW_MAP, true)).apply();
        if (preferences.getBoolean(SHOW_MAP, true) && file != null)
            nvDrawer.getMenu().findItem(R.id.nav_download_map).setVisible(true);
        else nvDrawer.getMenu().findItem(R.id.nav_download_map).setVisible(false);
        ((SwitchCompat) nvDrawer.getMenu().findItem(R.id.nav_show_map).getActionView().findViewById(R.id.drawer_switch)).setChecked(preferences.getBoolean(SHOW_MAP, true));
        if (mapSurfaceView != null) mapSurfaceView.downloadMap();
        drawerLayout.closeDrawers();
    }

    /**
     * Active le mode mesure de distance
     * en mode mesure de distance la modification des électrodes est interdit
     * seul le déplacement de la carte est possible en tenant compte du scroll
     * et du zoom
     *
     * @param checked
     */
    private void modeMeasurementDistance(boolean checked) {
        // Acts only when the requested state differs from the one shown by the lock button, so
        // repeated calls, such as the one in fileOpen on each opened file, do not clear a locked
        // start.
        if((checked && lockStartPositionButton.getVisibility() == View.INVISIBLE) || (!checked && lockStartPositionButton.getVisibility() == View.VISIBLE)) {
            lockStartPositionButton.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.lockPicture).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            viewElectrodButton.setVisibility(checked ? View.INVISIBLE : View.VISIBLE);
            ((TextView) findViewById(R.id.targetText)).setText(checked ? getString(R.string.distance) : getString(R.string.target));
            ((TextView) findViewById(R.id.currentPositionText)).setText(checked ? getString(R.string.position_locked) : getString(R.string.current_position));
            ((TextView) findViewById(R.id.barTitle)).setText(checked ? getString(R.string.app_name) + " - " + getString(R.string.distance_measurement_mode) : getString(R.string.app_name));

            // Entering the mode clears the lock and the readouts, shows the panel for the distance
            // and disables both lists so no electrode can be selected.
            if (checked) {
                posLock = null; //on supprime la position de départ
                coordinatePos.setText("");
                coordinateResearch.setText("");
                xYResearch.setText("");
                arrowAndDistance.setVisibility(View.INVISIBLE);
                directionLinearLayout.setVisibility(View.VISIBLE);
                vTab.setEnabled(false); // on désactive les listViews
                inTab.setEnabled(false);
            } else {
                // Leaving the mode hides the panel when nothing is selected, otherwise restores
                // the current position, target text and arrow.
                if (posSelectIn == -1 && posSelectV == -1) {
                    directionLinearLayout.setVisibility(View.INVISIBLE);
                } else {
                    updateCurrentPosText();
                    updateResearchCoordinateText();
                    arrowAndDistance.setVisibility(View.VISIBLE);
                }
                vTab.setEnabled(true);
                inTab.setEnabled(true);
            }
            if (mapSurfaceView != null) mapSurfaceView.updateCanvas();
        }
    }

    /**
     * Dialog box du menu pour changer la précision en mètre ou en centimètre
     */
    private void accuracySpacing() {
        View view = getLayoutInflater().inflate(R.layout.pref_accurancy_spacing, null);
        Spinner spinner = view.findViewById(R.id.listAccuracy);
        List<String> list = new ArrayList<>();
        for (AccuracySpacing accuracySpacing : AccuracySpacing.values()) {
            list.add(accuracySpacing.toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, list);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(preferences.getInt(ACCURACY_SPACING, AccuracySpacing.M.ordinal()));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(R.string.accuracy_spacing_x_y_and_z);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            preferences.edit().putInt(ACCURACY_SPACING, spinner.getSelectedItemPosition()).apply();
            ((TextView) nvDrawer.getMenu().findItem(R.id.nav_accuracy_spacing).getActionView().findViewById(R.id.drawer_text_param)).setText(AccuracySpacing.values()[preferences.getInt(ACCURACY_SPACING, AccuracySpacing.M.ordinal())].toString());
            // New adapters are set on both lists so the rows are redrawn, and each list scrolls
            // back to its selection.
            updateResearchCoordinateText();
            RowAdapter inAdapter = new RowAdapter(getApplicationContext(), inRows, posSelectIn, defaultGPSSelected);
            inTab.setAdapter(inAdapter);
            if (posSelectIn != -1) inTab.setSelection(posSelectIn);

            RowAdapter vAdapter = new RowAdapter(getApplicationContext(), vRows, posSelectV, defaultGPSSelected);
            vTab.setAdapter(vAdapter);
            if (posSelectV != -1) vTab.setSelection(posSelectV);
        });
        builder.create();
        builder.show();
    }

    /**
     * Exportation de la position suivant le type de fichier
     *
     * @param typeFileExport type de fichier à exporter
     */
    private void exportPosition(ExportTxtFile.TypeFileExport typeFileExport) {

        // Runs ExportTxtFile for the current file in the chosen format.
        new ExportTxtFile(this, this.file, typeFileExport).execute();
    }

    /**
     * Ouvre un nouveau fichier
     */
    private void createNewFile() {
        // The new-file screen returns under NEW_FILE.
        Intent intent = new Intent(this, NewFileActivity.class);
        startActivityForResult(intent, NEW_FILE);
    }

    /**
     * Ouvre une fenêtre de dialogue pour enregistrer le fichier
     */
    private void saveXML() {

        Intent openDialogFile = new Intent(this, FileDialogActivity.class);

        Bundle bundle = new Bundle();

        if (file == null) file = new File(FileDialogActivity.ROOT);

        bundle.putString(FileDialogActivity.START_PATH, file.getPath());

        //ne montre que les ".kml" dans la recherche
        ArrayList<String> filterFileExtension = new ArrayList<>();
        filterFileExtension.add(".kml");

        bundle.putStringArrayList(FileDialogActivity.FILTER_FILE_EXTENSION, filterFileExtension);
        bundle.putInt(FileDialogActivity.FILTER_FILE_EXTENSION_ONLY, 0);
        bundle.putInt(FileDialogActivity.SELECTION_MODE, 0);

        openDialogFile.putExtras(bundle);

        startActivityForResult(openDialogFile, FILE_SAVE);
    }

    /**
     * Sets a listener used to receive callbacks when a menu item is selected
     *
     * @param navigationView
     */
    private void setupDrawerContent(NavigationView navigationView) {
        // Every item selection is consumed after selectDrawerItem runs.
        navigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    selectDrawerItem(menuItem);
                    return true;
                });
    }

    /**
     * Ouvre Boite de dialogue pour choisir les types de coordonnées GPS
     */
    private void settingsMenu() {
        // One-element array so the choice lambda can write the chosen index that the OK lambda
        // reads.
        final int[] selected = {defaultGPSSelected.ordinal()};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        String[] listItems = new String[GPSPref.values().length];
        for (int i = 0; i < GPSPref.values().length; i++) {
            listItems[i] = GPSPref.values()[i].toString();
        }
        builder.setTitle(R.string.gps_coordinates)
                .setSingleChoiceItems(listItems, defaultGPSSelected.ordinal(), (dialog, which) -> {
                    selected[0] = which;
                })
                .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                    // The ordinal is stored and the drawer label updated; the lists and readouts
                    // change format only when a file is open and both lists have adapters.
                    defaultGPSSelected = GPSPref.values()[selected[0]];
                    preferences.edit().putInt(GPS_PREF, selected[0]).apply();

                    ((TextView) nvDrawer.getMenu().findItem(R.id.nav_gps_coordinates).getActionView().findViewById(R.id.drawer_text_param)).setText(defaultGPSSelected.getAbbreviation());

                    if (file != null && inTab != null && inTab.getAdapter() != null && vTab != null && vTab.getAdapter() != null) {
                        ((RowAdapter) inTab.getAdapter()).setGpsPref(defaultGPSSelected);
                        ((RowAdapter) vTab.getAdapter()).setGpsPref(defaultGPSSelected);

                        updateResearchCoordinateText();
                        updateCurrentPosText();
                    }
                    dialog.cancel();
                })
                .setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel())
                .create();
        builder.show();
    }

    /**
     * Actualise les coordonnées affichées en fonction du type de coordonnées choisies
     */
    private void updateResearchCoordinateText() {
        if (posSelectIn != -1) {
            if (defaultGPSSelected == GPSPref.LAT_LONG_DECIMAL) {
                String s = String.format(Locale.US, "%1.6f %2.6f", ((Row) inTab.getItemAtPosition(posSelectIn)).getLatitude(), ((Row) inTab.getItemAtPosition(posSelectIn)).getLongitude());
                coordinateResearch.setText(s);
            } else if (defaultGPSSelected == GPSPref.UTM) {
                coordinateResearch.setText(Utils.dec2UTM(((Row) inTab.getItemAtPosition(posSelectIn)).getLatitude(), ((Row) inTab.getItemAtPosition(posSelectIn)).getLongitude()));
            }
            xYResearch.setText("X: " + setAccurancySpacing(((Row) inTab.getItemAtPosition(posSelectIn)).getX()) + " Y: " + setAccurancySpacing(((Row) inTab.getItemAtPosition(posSelectIn)).getY()));
        } else if (posSelectV != -1) {

            if (defaultGPSSelected == GPSPref.LAT_LONG_DECIMAL) {
                String s = String.format(Locale.US, "%1.6f %2.6f", ((Row) vTab.getItemAtPosition(posSelectV)).getLatitude(), ((Row) vTab.getItemAtPosition(posSelectV)).getLongitude());
                coordinateResearch.setText(s);
            } else if (defaultGPSSelected == GPSPref.UTM) {
                coordinateResearch.setText(Utils.dec2UTM(((Row) vTab.getItemAtPosition(posSelectV)).getLatitude(), ((Row) vTab.getItemAtPosition(posSelectV)).getLongitude()));
            }
            xYResearch.setText("X: " + setAccurancySpacing(((Row) vTab.getItemAtPosition(posSelectV)).getX()) + " Y: " + setAccurancySpacing(((Row) vTab.getItemAtPosition(posSelectV)).getY()));
        }
    }

    /**
     * Shows the current fix in the chosen format; nothing is written without a fix.
     */
    private void updateCurrentPosText() {
        if (location != null) {
            if (defaultGPSSelected == GPSPref.LAT_LONG_DECIMAL) {
                String s = String.format(Locale.US, "%1.6f %2.6f", location.getLatitude(), location.getLongitude());
                coordinatePos.setText(s);
            } else if (defaultGPSSelected == GPSPref.UTM) {
                coordinatePos.setText(Utils.dec2UTM(location.getLatitude(), location.getLongitude()));
            }
        }
    }

    /**
     * Gère la visibilité du layout direction
     *
     * @param visibility visibilité de direction
     */
    private void directionVisibility(int visibility) {
        directionLinearLayout.setVisibility(visibility);
        arrowAndDistance.setVisibility(visibility);
        image.setVisibility(visibility);

        // le bouton n'est visible que si aucune tab n'est ouverte
        if (inScrollView.getVisibility() == View.VISIBLE || vScrollView.getVisibility() == View.VISIBLE)
            viewElectrodButton.setVisibility(View.INVISIBLE);
        else viewElectrodButton.setVisibility(visibility);
    }

    /**
     * Méthode de recherche des coordonnées Gps de l'élement selectionné dans l'un des tableaux quand
     * touché
     *
     * @param elec type d'électrode
     * @param pos  position de l'électrode dans le tableaux
     */
    public void posSelect(Electrode elec, int pos) {
        if (switchMeasureDistance == null || !switchMeasureDistance.isChecked()) {
            x = y = 0.0f;
            zoom = 1f;

            // si nous avon sélectionner une electrode In ou Fw dans un de nos tableaux
            if (elec == Electrode.IN) {
                editCoordinateIn.setEnabled(true);
                deleteIn.setEnabled(true);
                editCoordinateFW.setEnabled(false);
                deleteFw.setEnabled(false);
                // The placemark flag of the old selection is cleared before the index is replaced.
                if (posSelectIn != -1)
                    position.getCurrentElectrodes().getPlacemarks().get(posSelectIn).setSelected(false);
                posSelectIn = pos;

                // si nous avons deja sélectionner une électrode
                if (posSelectV != -1) {
                    // The other list loses its selection and gets a new adapter built with -1.
                    position.getFullwaverElectrodes().getPlacemarks().get(posSelectV).setSelected(false);
                    posSelectV = -1;
                    RowAdapter adapter = new RowAdapter(getApplicationContext(), vRows, posSelectV, defaultGPSSelected);
                    vTab.setAdapter(adapter);
                }

                // The placemark flag marks the new selection, and a new adapter is built with the
                // new index.
                position.getCurrentElectrodes().getPlacemarks().get(pos).setSelected(true);
                RowAdapter adapter = new RowAdapter(getApplicationContext(), inRows, posSelectIn, defaultGPSSelected);
                inTab.setAdapter(adapter);

                mapSurfaceView.setPosition(position);
                directionVisibility(View.VISIBLE);

                if (location != null) {
                    mapSurfaceView.setPos(location);
                    updateCurrentPosText();
                }

                // Scrolls to the selection; the readout below reads the Row through the list at
                // that index.
                inTab.setSelection(posSelectIn);
                if (defaultGPSSelected == GPSPref.LAT_LONG_DECIMAL) {
                    String s = String.format(Locale.US, "%1.6f %2.6f", ((Row) inTab.getItemAtPosition(posSelectIn)).getLatitude(), ((Row) inTab.getItemAtPosition(posSelectIn)).getLongitude());
                    coordinateResearch.setText(s);
                } else if (defaultGPSSelected == GPSPref.UTM) {
                    coordinateResearch.setText(Utils.dec2UTM(((Row) inTab.getItemAtPosition(posSelectIn)).getLatitude(), ((Row) inTab.getItemAtPosition(posSelectIn)).getLongitude()));
                }
                xYResearch.setText("X: " + setAccurancySpacing(((Row) inTab.getItemAtPosition(posSelectIn)).getX()) + " Y: " + setAccurancySpacing(((Row) inTab.getItemAtPosition(posSelectIn)).getY()));
            }

            else if (elec == Electrode.FW) {
                editCoordinateIn.setEnabled(false);
                deleteIn.setEnabled(false);
                editCoordinateFW.setEnabled(true);
                deleteFw.setEnabled(true);
                if (posSelectV != -1)
                    position.getFullwaverElectrodes().getPlacemarks().get(posSelectV).setSelected(false);
                posSelectV = pos;

                if (posSelectIn != -1) {
                    position.getCurrentElectrodes().getPlacemarks().get(posSelectIn).setSelected(false);
                    posSelectIn = -1;
                    RowAdapter adapter = new RowAdapter(getApplicationContext(), inRows, posSelectIn, defaultGPSSelected);
                    inTab.setAdapter(adapter);
                }
                position.getFullwaverElectrodes().getPlacemarks().get(pos).setSelected(true);

                RowAdapter adapter = new RowAdapter(getApplicationContext(), vRows, posSelectV, defaultGPSSelected);
                vTab.setAdapter(adapter);

                mapSurfaceView.setPosition(position);
                directionVisibility(View.VISIBLE);

                if (location != null) {
                    mapSurfaceView.setPos(location);
                    updateCurrentPosText();
                }

                vTab.setSelection(posSelectV);
                if (defaultGPSSelected == GPSPref.LAT_LONG_DECIMAL) {
                    String s = String.format(Locale.US, "%1.6f %2.6f", ((Row) vTab.getItemAtPosition(posSelectV)).getLatitude(), ((Row) vTab.getItemAtPosition(posSelectV)).getLongitude());
                    coordinateResearch.setText(s);
                } else if (defaultGPSSelected == GPSPref.UTM) {
                    coordinateResearch.setText(Utils.dec2UTM(((Row) vTab.getItemAtPosition(posSelectV)).getLatitude(), ((Row) vTab.getItemAtPosition(posSelectV)).getLongitude()));
                }
                xYResearch.setText("X: " + setAccurancySpacing(((Row) vTab.getItemAtPosition(posSelectV)).getX()) + " Y: " + setAccurancySpacing(((Row) vTab.getItemAtPosition(posSelectV)).getY()));
            }
        }
    }

    /**
     * Shows or hides the drawer items that need an open file. The download item is shown only when
     * the map preference is on as well.
     */
    private void visibilityElemMenuFileOpen(boolean visible) {
        // on cache à partir de là les items du menu qui nécessite l'ouverture d'un fichier
        nvDrawer.getMenu().findItem(R.id.nav_save).setVisible(visible);
        nvDrawer.getMenu().findItem(R.id.nav_export_position).setVisible(visible);
        nvDrawer.getMenu().findItem(R.id.nav_export_position_modif).setVisible(visible);
        nvDrawer.getMenu().findItem(R.id.nav_export_position_fullwave_viewer).setVisible(visible);
        nvDrawer.getMenu().findItem(R.id.nav_mode_measurement_distance).setVisible(visible);
        if (preferences.getBoolean(SHOW_MAP, true)) nvDrawer.getMenu().findItem(R.id.nav_download_map).setVisible(visible);
        else nvDrawer.getMenu().findItem(R.id.nav_download_map).setVisible(false);
    }


    /**
     * Actions effectuées après l'ouverture d'un fichier
     */
    private void fileOpen() {

        drawerLayout.setBackgroundColor(getResources().getColor(R.color.background_map));

        //on rend visible le tableaux des fullwaver, des In et les boutons qui permettent de visualiser le bon tableaux
        findViewById(R.id.menuOpen).setVisibility(View.INVISIBLE);

        findViewById(R.id.fileOpen).setVisibility(View.VISIBLE);

        inButton.setVisibility(View.VISIBLE);
        fwButton.setVisibility(View.VISIBLE);

        visibilityElemMenuFileOpen(true);

        // Si on a un fichier ouvert, on vérifie si switchMeasureDistance est actif
        if(switchMeasureDistance != null) modeMeasurementDistance(switchMeasureDistance.isChecked());

        //on demande les mises à jour de la position gps
        if (locationManager != null) {
            // The settings dialog is offered when GPS is off, and updates are still requested from
            // the best provider.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                askActivateGPS();
            }
            Criteria crta = new Criteria();
            crta.setAccuracy(Criteria.ACCURACY_FINE);
            crta.setAltitudeRequired(false);
            crta.setBearingRequired(false);
            crta.setCostAllowed(true);
            crta.setPowerRequirement(Criteria.POWER_LOW);

            String provider = locationManager.getBestProvider(crta, true);
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                locationManager.requestLocationUpdates(provider, 0, 0, this);
                Location lastLoc = getLocation();
                if (lastLoc != null) location = lastLoc;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_NORMAL);
        if (file != null) {
            mapSurfaceView = new MapSurfaceView(getApplicationContext(), position, image, distance, precisionText, MainActivity.this, mapSatellite, topLeft, bottomRight, listFileMap);
            map.removeAllViews();
            map.addView(mapSurfaceView);
            if(location != null){
                mapSurfaceView.setPos(location);
                updateCurrentPosText();
            }

        }
    }

    @Override
    protected void onPause() {
        // The sensor is detached and the map view's images and bounds cached for the view built in
        // onResume.
        super.onPause();
        sensorManager.unregisterListener(this, rotationVector);
        if (mapSurfaceView != null) {
            mapSatellite = mapSurfaceView.getMapSatellite();
            topLeft = mapSurfaceView.getTopLeft();
            bottomRight = mapSurfaceView.getBottomRight();
            listFileMap = mapSurfaceView.getListFileMap();
        }
    }

    /**
     * Get user Location
     *
     * @return user location
     */
    public Location getLocation() {
        // Last known fix from GPS, falling back to the passive provider; null without either
        // location permission or without any known fix.
        Location lastKnownLocation = null;
        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocation == null)
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }
        return lastKnownLocation;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Rows and Position are handed to ResultIPC and only the returned int key goes into the
        // bundle; init reads them back with that key.
        super.onSaveInstanceState(outState);
        outState.putInt(SELECT_IN, posSelectIn);
        outState.putInt(SELECT_V, posSelectV);
        if (file != null) outState.putString(FILE_PATH, file.getPath());

        if (position != null) {
            outState.putInt(POSITION, ResultIPC.get().setData(vRows, inRows, position));
        }

        outState.putBoolean(SHOW_TAB_IN, inScrollView.getVisibility() == View.VISIBLE);
        outState.putBoolean(SHOW_TAB_V, vScrollView.getVisibility() == View.VISIBLE);


        outState.putParcelable(LOCATION, location);
        outState.putFloat(X, x);
        outState.putFloat(Y, y);
        outState.putFloat(ZOOM, zoom);
        outState.putBoolean(EDITED, edited);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes with a latitude or longitude of exactly 0 are dropped, and a fix replaces the
        // current one only when Utils.isBetterLocation accepts it.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            // Si la nouvelle position est plus précise que l'ancienne postion
            // on actualise la nouvelle position et les affichages
            if (Utils.isBetterLocation(location, this.location)) {
                this.location = location;
                if (countryCode.isEmpty())
                    setCountryCode(location.getLatitude(), location.getLongitude());
                if (position != null && mapSurfaceView != null) {
                    // on actualise la position pour la carte
                    mapSurfaceView.setPos(location);

                    // In distance mode the distance is refreshed only once a start is locked;
                    // otherwise the current position text is.
                    if(switchMeasureDistance != null && switchMeasureDistance.isChecked()){ // En mode mesure de distance
                        if(posLock != null) updateMeasurementModeInfo(); // La position initiale doit être définie
                    }else // En mode affichage normal
                        updateCurrentPosText();
                }
            }
        }
    }

    /**
     * Recherche du code pays en fonction de la position de départ
     * @param latitude
     * @param longitude
     */
    private void setCountryCode(double latitude, double longitude){
        // Looks up the country of one address for the point. Geocoder throws IOException when the
        // lookup cannot be done; the error is printed and countryCode stays empty, so the next
        // accepted fix tries again.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude,1);
            if (addresses != null && !addresses.isEmpty()) {
                Address adr = addresses.get(0);
                // An address without a country code, as at sea, leaves the lookup to a later fix.
                if (adr.getCountryCode() != null)
                    countryCode = adr.getCountryCode();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // When the provider becomes available and a survey and fix exist, the map and position
        // text are refreshed, except in distance mode.
        if (status == LocationProvider.AVAILABLE && position != null && location != null) {
            if(switchMeasureDistance == null || !switchMeasureDistance.isChecked()) {
                mapSurfaceView.setPos(location);
                updateCurrentPosText();
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        Location lastLoc;
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                Criteria crta = new Criteria();
                crta.setAccuracy(Criteria.ACCURACY_FINE);
                crta.setAltitudeRequired(false);
                crta.setBearingRequired(false);
                crta.setCostAllowed(true);
                crta.setPowerRequirement(Criteria.POWER_LOW);

                String provider = locationManager.getBestProvider(crta, true);

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                locationManager.requestLocationUpdates(provider, 0, 0, this);
                lastLoc = getLocation();
                if (lastLoc != null) location = lastLoc;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                lastLoc = getLocation();
                if (lastLoc != null) location = lastLoc;
                break;
        }

        // Counts satellites in the latest GPS status and how many are used in the fix, with fine
        // location granted.
        int satellites = 0;
        int satellitesInFix = 0;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites()) {
                if (sat.usedInFix()) satellitesInFix++;
                satellites++;
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Demande de permission à l'utilisateur pour l'accès aux fichiers et à la localisation
     */
    private void askPermission() {
        // From Android 6 the storage and fine-location permissions are asked at run time; earlier
        // versions grant them at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, ALL_PERMISSIONS);
        }
    }

    /**
     * Gère la visibilité et l'ajout d'une poid de poids des scrollsViews
     *
     * @param hsv layout que nous voulons rendre visible
     */
    private void switchShowTab(RelativeLayout hsv) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hsv.getLayoutParams();
        LinearLayout.LayoutParams paramsMap = (LinearLayout.LayoutParams) findViewById(R.id.middle).getLayoutParams();
        if (hsv.getVisibility() == View.VISIBLE) {
            hsv.setVisibility(View.INVISIBLE);
            // on retire le poids du layout invisible et on l'ajoute au layout qui contient la map
            paramsMap.weight += params.weight;
            params.weight = 0f;
            hsv.setLayoutParams(params);
            findViewById(R.id.middle).setLayoutParams(paramsMap);
        } else {
            hsv.setVisibility(View.VISIBLE);
            // on attribue au layout visible le poids de 0,5
            params.weight = 0.5f;
            hsv.setLayoutParams(params);
            paramsMap.weight -= params.weight;
            findViewById(R.id.middle).setLayoutParams(paramsMap);
        }
        // The reset and view-electrode buttons are hidden while any table is shown; the view
        // button returns only with a selection.
        if (inScrollView.getVisibility() == View.VISIBLE || vScrollView.getVisibility() == View.VISIBLE) {
            resetPosButton.setVisibility(View.INVISIBLE);
            viewElectrodButton.setVisibility(View.INVISIBLE);
        } else {
            resetPosButton.setVisibility(View.VISIBLE);
            if (posSelectV != -1 || posSelectIn != -1) viewElectrodButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cache les deux Scrollviews
     */
    public void hideTabs() {
        // Hides whichever tables are visible by toggling each.
        if (inScrollView.getVisibility() == View.VISIBLE)
            switchShowTab(inScrollView);
        if (vScrollView.getVisibility() == View.VISIBLE)
            switchShowTab(vScrollView);
    }

    /**
     * Ouverture ou sauvegarde d'un fichier
     *
     * @param openSave           si l'on ouvre ou l'on sauvegarde le fichier
     * @param viewExtention      affichage des dossier seul ou dossier et fichiers
     * @param requestDirectoryId la requête
     */
    private void dirBrowser(int openSave, int viewExtention, int requestDirectoryId) {

        Intent openDialogFile = new Intent(this, FileDialogActivity.class);

        Bundle bundle = new Bundle();

        if (file == null) file = new File(FileDialogActivity.ROOT);

        bundle.putString(FileDialogActivity.START_PATH, file.getPath());


        //ne montre que les ".kml" dans la recherche
        ArrayList<String> filterFileExtension = new ArrayList<>();
        filterFileExtension.add(".kml");

        bundle.putStringArrayList(FileDialogActivity.FILTER_FILE_EXTENSION, filterFileExtension);
        bundle.putInt(FileDialogActivity.FILTER_FILE_EXTENSION_ONLY, viewExtention);
        bundle.putInt(FileDialogActivity.SELECTION_MODE, openSave);

        openDialogFile.putExtras(bundle);

        //Lance l'activité et attend une valeur de retour
        startActivityForResult(openDialogFile, requestDirectoryId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ASK_ACTIVATE_GPS:
                // Back from location settings: updates come from GPS if it is now on and a
                // location permission is granted, otherwise a message is shown.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                } else Toast.makeText(this, R.string.gps_disabled, Toast.LENGTH_SHORT).show();
                break;
            case REQUEST_DIRECTORY_OPENFILE:
                if (resultCode == RESULT_OK) {
                    // The open survey is dropped only once a file has been chosen; a cancelled
                    // browser leaves it open.
                    position = null;
                    if (mapSurfaceView != null) mapSurfaceView.finishAllTask();
                    // The chosen path comes from the RESULT_PATH extra; only .kml files are
                    // parsed.
                    file = new File(data.getExtras().getString(FileDialogActivity.RESULT_PATH));
                    if (getExtentionFile(file.getPath()).toLowerCase().equals(".kml")) {
                        readKml();
                    } else
                        Toast.makeText(getApplicationContext(), R.string.can_t_read_this_file, Toast.LENGTH_SHORT).show();
                }
                break;
            case NEW_FILE:
                if (resultCode == RESULT_OK) {
                    if(mapSurfaceView != null) mapSurfaceView.finishAllTask();

                    // The new file is named in the root folder with a .kml suffix; the name
                    // defaults to "file" and the spacings to 1, and the origin defaults to 0, 0
                    // when the extras are missing.
                    String name = data.getExtras().getString(FILE_PATH, "file");
                    file = new File(FileDialogActivity.ROOT + "/" + name + ".kml");
                    position = new Position();
                    position.setName(name);
                    Coordinate coord = new Coordinate(data.getExtras().getDouble(NewFileActivity.LAT_ORIGIN, 0), data.getExtras().getDouble(NewFileActivity.LON_ORIGIN, 0));
                    position.setxSpacing(data.getExtras().getInt(NewFileActivity.X_SPACING, 1), coord);
                    position.setySpacing(data.getExtras().getInt(NewFileActivity.Y_SPACING, 1), coord);
                    // New empty row lists replace the old ones before resetAll rebuilds the
                    // adapters on them.
                    vRows = new ArrayList<>();
                    inRows = new ArrayList<>();
                    fileOpen();
                    resetAll();
                }
                break;
            case FILE_SAVE:
                // A confirmed save clears the unsaved-changes flag.
                if (resultCode == RESULT_OK)
                    edited = false;
                break;
            case VIEW_ELECTRODE:
                if (resultCode == RESULT_OK) {
                    // The viewer may have changed rows of one type, so that list is redrawn, then
                    // the readout and map.
                    if (Electrode.values()[data.getExtras().getInt(TYPE_ELECTROD)] == Electrode.IN) {
                        if (inTab.getAdapter() == null) {
                            RowAdapter adapter = new RowAdapter(getApplicationContext(), inRows, posSelectIn, defaultGPSSelected);
                            inTab.setAdapter(adapter);
                        } else ((RowAdapter) inTab.getAdapter()).notifyDataSetChanged();
                    } else if (Electrode.values()[data.getExtras().getInt(TYPE_ELECTROD)] == Electrode.FW) {
                        if (vTab.getAdapter() == null) {
                            RowAdapter adapter = new RowAdapter(getApplicationContext(), vRows, posSelectV, defaultGPSSelected);
                            vTab.setAdapter(adapter);
                        } else ((RowAdapter) vTab.getAdapter()).notifyDataSetChanged();
                    }
                    updateResearchCoordinateText();
                    mapSurfaceView.setPosition(position);
                }
                break;
        }
    }

    private void readKml() {
        // The thread-pool executor runs parsing without waiting behind other AsyncTasks on the
        // serial executor.
        new LoadXML().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @param path chemin du fichier
     * @return l'éxtension du fichier
     */
    private String getExtentionFile(String path) {
        // Returns everything from the last dot: "/sdcard/survey.KML" gives ".KML". A path with no
        // dot, or a dot only at index 0, gives "".
        String ext = "";
        if (path.lastIndexOf(".") > 0) {
            ext = path.substring(path.lastIndexOf("."), path.length());
        }
        return ext;
    }

    /**
     * Ecrit  tous les électrodes dans chaque liste appropriée
     */
    private void fillRows() {

        vRows = new ArrayList<>();
        inRows = new ArrayList<>();

        try {
            if (position != null && position.getFullwaverElectrodes() != null)
                fillRow(position.getFullwaverElectrodes().getPlacemarks(), vRows);
            if (position != null && position.getCurrentElectrodes() != null)
                fillRow(position.getCurrentElectrodes().getPlacemarks(), inRows);
        } catch (Exception e) {
            position = null;
            vRows.clear();
            inRows.clear();
            Message msg = new Message();
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }

        originVRows = new ArrayList<>();
        for (Row r : vRows) {
            originVRows.add(new Row(r));
        }
        originInRows = new ArrayList<>();
        for (Row r: inRows) {
            originInRows.add(new Row(r));
        }
    }

    /**
     * Ajoute les électrodes dans chaque tableau
     *
     * @param rows tableaux
     */

    private void fillRow(List<Placemark> placemarks, List<Row> rows) {
        // Adds a row for each placemark in list order; nothing is added when the Position or list
        // is null.
        if (position != null && placemarks != null)
            for (Placemark placemark : placemarks)
                addRow(placemark, rows);
    }

    /**
     * Builds a Row from a placemark's description and rewrites the placemark coordinate from the
     * parsed X and Y. For "<hr />Fullwaver #3Electrode P2<br />Spacing:<br />  X: 12m   Y: -4m<br
     * />…" the label is "P2", X is 12 and Y is -4; a null description gives an empty label and X =
     * Y = 0.
     */
    public static void addRow(Placemark placemark, List<Row> rows) {
        // ajoute une nouvelle electrode à la liste
        String description = placemark.getDescription();
        String el = "";
        double x = 0, y = 0;
        // on va chercher dans la description les coordonnées de chaque électrode et on les ajoute à la liste
        if (description != null) {
            int indexStart = 0;
            // "Electrode" is case-sensitive, so current-electrode descriptions, which read
            // "Current electrode", use the second branch.
            if (description.contains("Electrode"))
                indexStart = description.indexOf("Electrode") + "Electrode ".length();
            else if (description.contains("Current electrode"))
                indexStart = description.indexOf("Current electrode") + "Current electrode ".length();
            // A description without "<br />Spacing:" makes substring throw, which fillRows turns
            // into the unreadable-file restart.
            int indexEnd = description.indexOf("<br />Spacing:");
            el = description.substring(indexStart, indexEnd);
            indexStart = description.indexOf("X: ") + "X: ".length();
            indexEnd = description.indexOf("m   Y:");

            try {
                x = Double.parseDouble(description.substring(indexStart, indexEnd));
            } catch (NumberFormatException e) {
                // Unparsable X or Y text becomes -1.
                x = -1;
            }

            indexStart = description.indexOf("Y: ") + "Y: ".length();
            indexEnd = description.indexOf("m<br />");

            try {
                y = Double.parseDouble(description.substring(indexStart, indexEnd));
            } catch (NumberFormatException e) {
                y = -1;
            }
        }

        // The coordinate follows the grid values: for example X = Y = 0 puts it at the first point
        // of the grid X line. A null conversion or missing grid makes this throw.
        Coordinate c = updateLatLon(x, y);
        placemark.getCoordinates().get(0).setLatitude(c.getLongitude());
        placemark.getCoordinates().get(0).setLongitude(c.getLatitude());
        // The group number is the name's digits after the first two characters: "Fw3" gives 3,
        // "CA12" gives 12.
        rows.add(new Row(Integer.parseInt(placemark.getName().substring(2)), x, y, placemark.getCoordinates().get(0).getAltitude(), el, placemark.getCoordinates().get(0).getLongitude(), placemark.getCoordinates().get(0).getLatitude()));
    }

    /**
     * Zoom and offset are kept here so they survive the map view being rebuilt; posSelect and
     * resetAll reset them.
     */
    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Download progress views, hidden by init until a download shows them.
     */
    public LinearLayout getDownloadImageLayout() {
        return downloadImageLayout;
    }

    public ProgressBar getDownloadImageProgress() {
        return downloadImageProgress;
    }

    /**
     * Turns the rotation vector into an azimuth, corrects it for screen rotation and stores it in
     * deg. An azimuth of -30 degrees gives (-30 + 360) % 360 = 330 at ROTATION_0 and (-30 + 90 +
     * 360) % 360 = 60 at ROTATION_90.
     */
    @Override

    /**
     * Met à jour l'orientation du téléphone
     */
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            final float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            final float[] orientationMatrix = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientationMatrix);
            final float rotationInRadians = orientationMatrix[0];
            int angle = 0;
            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    angle = -90;
                    break;
                case Surface.ROTATION_180:
                    angle = 180;
                    break;
                case Surface.ROTATION_270:
                    angle = 90;
                    break;
            }
            deg = (float) ((Math.toDegrees(rotationInRadians) - angle + 360f) % 360f); //degree is the phone rotation from North
            if (northCompass != null) {
                // A jump of more than 290 degrees, such as 355 to 5 (|5 − 355| = 350), means the
                // heading crossed north, so the arrow is set at once instead of being animated the
                // long way round.
                if (Math.abs(Math.abs(deg) - Math.abs(currentDegreeNorth)) > 290) {
                    northCompass.clearAnimation();
                    northCompass.setRotation(-deg);
                } else {
                    // The static rotation is cleared before animating, so the 210 ms animation
                    // from the previous angle is not added to it; fillAfter keeps the final angle.
                    northCompass.setRotation(0);
                    // create a rotation animation (reverse turn degree degrees)
                    RotateAnimation ra = new RotateAnimation(currentDegreeNorth, -deg, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(210);
                    ra.setFillAfter(true);
                    northCompass.startAnimation(ra);
                }
                currentDegreeNorth = -deg;
            }
            // The map gets the same heading for its direction arrow.
            if (mapSurfaceView != null)
                mapSurfaceView.updateDirection(deg);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Inner class so it can read the map view and isConnected of the activity.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            isNetworkAvailable(context);
        }

        /**
         * Looks for any connected network; the first one found on a change from disconnected
         * triggers a map download when the map view exists and has no map yet. Without a connected
         * network the flag is reset, so the next connection downloads again.
         */
        private boolean isNetworkAvailable(final Context context) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                //noinspection deprecation
                final NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++)
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            // Si c'est la première connexion, on télécharge la map
                            if (!isConnected) {
                                if (mapSurfaceView != null && !mapSurfaceView.mapExist())
                                    mapSurfaceView.downloadMap();
                                isConnected = true;
                            }
                            return true;
                        }

                }
            }

            isConnected = false;
            return false;
        }
    }

    /**
     * Precision choices stored by ordinal under ACCURACY_SPACING; the factor is what
     * setAccurancySpacing multiplies and divides by. Labels come from the static context when the
     * enum is first used, so that must happen after onCreate.
     */
    public enum AccuracySpacing {
        M(context.getString(R.string.meter), "m", 1), CM(context.getString(R.string.centimeter), "cm", 100);

        private String name;
        private String abbreviation;
        private double accuracy;

        AccuracySpacing(String name, String abbreviation, double accuracy) {
            this.name = name;
            this.abbreviation = abbreviation;
            this.accuracy = accuracy;
        }

        public String toString() {
            return name;
        }

        public String getAbbreviation() {
            return abbreviation;
        }

        public double getAccuracy() {
            return accuracy;
        }
    }

    /**
     * The ordinal is sent as TYPE_ELECTROD to the electrode viewer and read back from its result.
     */
    public enum Electrode {
        IN, FW
    }

    /**
     * Coordinate formats stored by ordinal under GPS_PREF, with labels read through the static
     * context when the enum is first used; the UTM constant uses the same string for name and
     * abbreviation.
     */
    public enum GPSPref {
        LAT_LONG_DECIMAL(context.getString(R.string.latitude) + " " + context.getString(R.string.longitude), context.getString(R.string.lat_long)), UTM(context.getString(R.string.utm), context.getString(R.string.utm));

        private String name = "";
        private String abbreviation = "";

        GPSPref(String name, String abbreviation) {
            this.name = name;
            this.abbreviation = abbreviation;
        }

        public String toString() {
            return name;
        }

        public String getAbbreviation() {
            return abbreviation;
        }
    }

    /**
     * Charge le fichier kml en tâche de fond
     */
    private class LoadXML extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            ParserXML parserXML = new ParserXML();
            try {
                position = parserXML.parse(new BufferedInputStream(new FileInputStream(file)));
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
                return false;
            }

            // Rows are built here, off the UI thread, before onPostExecute rebuilds the adapters
            // on the new lists.
            fillRows();
            return true;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result)
                resetAll();
            else
                Toast.makeText(context, R.string.file_cannot_be_read, Toast.LENGTH_SHORT).show();
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the selection and its buttons, sets new adapters on the current row lists, shows the
     * file path, reopens the file layout, resets offset and zoom and builds a map view without
     * cached images. The fix, if any, positions it at once.
     */
    private void resetAll() {
        posSelectV = -1;
        posSelectIn = -1;
        editCoordinateIn.setEnabled(false);
        editCoordinateFW.setEnabled(false);
        deleteFw.setEnabled(false);
        deleteIn.setEnabled(false);
        directionVisibility(View.INVISIBLE);
        RowAdapter adapter = new RowAdapter(getApplicationContext(), vRows, posSelectV, defaultGPSSelected);
        vTab.setAdapter(adapter);
        RowAdapter inAdapter = new RowAdapter(getApplicationContext(), inRows, posSelectIn, defaultGPSSelected);
        inTab.setAdapter(inAdapter);
        filePath.setText(file.getPath());
        fileOpen();
        x = y = 0.0f;
        zoom = 1f;
        mapSurfaceView = new MapSurfaceView(getApplicationContext(), position, image, distance, precisionText, MainActivity.this);
        map.removeAllViews();
        map.addView(mapSurfaceView);
        if(location != null){
            mapSurfaceView.setPos(location);
            updateCurrentPosText();
        }
    }

    /**
     * The open file, or the browser root set by dirBrowser or saveXML.
     */
    public File getFile() {
        return file;
    }
}
