/*
 * Shows and edits the position of one electrode held in MainActivity's shared lists, either a
 * current electrode (inRows and the current placemark document) or a Fullwaver one (vRows and the
 * Fullwaver document). onCreate reads the selected index, the electrode type and the coordinate
 * format from the intent, starts location updates, then calls getElectrods, initButtons and
 * initView in that order to gather the electrodes sharing the selected number, build one radio
 * button per electrode and show the checked one. Edits made in the coordinate dialog, or
 * electrodes added from the last location fix, are written straight into the shared rows and
 * placemarks, and RESULT_OK is set with the type. The search dialog changes the type and index and
 * reruns the same three setup calls.
 */
package com.quavelor.iris.fullwave.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quavelor.iris.fullwave.R;
import com.quavelor.iris.fullwave.modele.Coordinate;
import com.quavelor.iris.fullwave.modele.Document;
import com.quavelor.iris.fullwave.modele.MinMaxFilter;
import com.quavelor.iris.fullwave.modele.Placemark;

import java.util.ArrayList;
import java.util.List;

import static com.quavelor.iris.fullwave.activity.MainActivity.addRow;
import static com.quavelor.iris.fullwave.activity.MainActivity.inRows;
import static com.quavelor.iris.fullwave.activity.MainActivity.position;
import static com.quavelor.iris.fullwave.activity.MainActivity.updateX;
import static com.quavelor.iris.fullwave.activity.MainActivity.updateY;
import static com.quavelor.iris.fullwave.activity.MainActivity.vRows;
import static com.quavelor.iris.fullwave.modele.Utils.UTM2Dec;
import static com.quavelor.iris.fullwave.modele.Utils.dec2UTM;
import static com.quavelor.iris.fullwave.modele.Utils.isBetterLocation;

/**
 * Listens to location updates itself so that the best fix so far is at hand when the dialog fills
 * coordinates from GPS or an electrode is added.
 */
public class ViewElectrodeActivity extends AppCompatActivity implements LocationListener {

    /**
     * Chooses whether inRows with the current placemark document (IN) or vRows with the Fullwaver
     * document (FW) is read and written; the search dialog can change it.
     */
    private MainActivity.Electrode typeElectrode;
    private LinearLayout positionLinearLayout;
    private RadioGroup electrodeButtonsLayout;
    private RadioButton electrode1;
    private RadioButton electrode2;
    private RadioButton electrode3;
    /**
     * Rows sharing the selected electrode's number, keyed by their index in inRows or vRows;
     * getElectrods fills it with at most three FW rows or two IN rows, and showP and showIn search
     * it.
     */
    private SparseArray<Row> rows = new SparseArray<Row>();
    /**
     * Index into inRows or vRows of the electrode on screen; showP and showIn move it to the key
     * of the row they find, so later edits go to that row.
     */
    private int posSelect;
    private LocationManager locationManager;
    private Button editCoordinateButton;
    private MainActivity.GPSPref defaultGPSSelected;
    private SharedPreferences preferences;
    /**
     * Best fix received so far, null until one arrives; the fill button and addElectrode refuse to
     * work without it.
     */
    private Location location;
    /**
     * Maps a row index to its number as text for the first row of each number, filled by
     * getListElectrod and read back by the search spinner to turn a chosen number into an index.
     */
    private SparseArray<String> pos = new SparseArray<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_electrode);

        Bundle datas = getIntent().getExtras();
        // Bundle.getInt returns 0 for an absent key, so a missing type or format falls back to the
        // first enum constant.
        posSelect = datas.getInt(MainActivity.POSITION);
        typeElectrode = MainActivity.Electrode.values()[datas.getInt(MainActivity.TYPE_ELECTROD)];
        defaultGPSSelected = MainActivity.GPSPref.values()[datas.getInt(MainActivity.GPS_PREF)];

        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbarViewElectrod);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        electrodeButtonsLayout = findViewById(R.id.electrodButtonsLayout);
        positionLinearLayout = findViewById(R.id.position);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The dialog does not block, so setup continues whether or not the user opens the location
        // settings.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            askActivateGPS();

        // Fine accuracy, low power, cost allowed; getBestProvider with true picks only among
        // enabled providers and can return null when none is enabled.
        Criteria crta = new Criteria();
        crta.setAccuracy(Criteria.ACCURACY_FINE);
        crta.setAltitudeRequired(false);
        crta.setBearingRequired(false);
        crta.setCostAllowed(true);
        crta.setPowerRequirement(Criteria.POWER_LOW);
        String provider = locationManager.getBestProvider(crta, true);

        // With neither location permission granted, no updates are requested and the electrode
        // views and buttons are never set up; onRequestPermissionsResult later repeats only the
        // location part.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Zero minimum time and distance deliver every fix to onLocationChanged, which keeps
            // the better one.
            locationManager.requestLocationUpdates(provider, 0, 0, this);

            Location lastLoc = getLocation();

            if(lastLoc != null)
                location = lastLoc;

            editCoordinateButton = findViewById(R.id.editCoordinateButton);
            editCoordinateButton.setOnClickListener(v -> {
                editCoordinate();
            });
            // Order matters: getElectrods fills rows before showP and showIn search it, and
            // initButtons adds the radio buttons that initView checks by child index.
            getElectrods();
            initButtons();
            initView();
        }
    }

    /**
     * Builds the edit dialog from one of two layouts, latitude and longitude or UTM zone, letter,
     * easting and northing, prefilled from the row at posSelect. Focus-lost listeners keep the X
     * and Y fields and the geographic fields in step in both directions, the fill button copies
     * the last fix, and the positive button parses the fields and writes the new coordinate into
     * the placemark, the shared row and the screen.
     */
    private void editCoordinate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        EditText lonCoord = null, latCoord = null, utmZone = null, utmEasting = null, utmNorthing = null;
        View view;
        EditText xCoord;
        EditText yCoord;
        EditText altitude;

        // The spacing accuracy stored in preferences, metres by default; in metres X and Y accept
        // signed integers only, in centimetres they also accept a decimal point.
        MainActivity.AccuracySpacing accuracy = MainActivity.AccuracySpacing.values()[preferences.getInt(MainActivity.ACCURACY_SPACING, MainActivity.AccuracySpacing.M.ordinal())];

        if(defaultGPSSelected == MainActivity.GPSPref.LAT_LONG_DECIMAL) {
            view = inflater.inflate(R.layout.edit_coordinates_x_y, null);

            lonCoord = view.findViewById(R.id.lonCoord);
            latCoord = view.findViewById(R.id.latCoord);
            xCoord = view.findViewById(R.id.xCoord);
            yCoord = view.findViewById(R.id.yCoord);

            if(accuracy == MainActivity.AccuracySpacing.M) {
                xCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                yCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            else if(accuracy == MainActivity.AccuracySpacing.CM) {
                xCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                yCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            altitude = view.findViewById(R.id.altitude);

            // Any type other than IN reads from vRows here.
            if(typeElectrode == MainActivity.Electrode.IN) {
                lonCoord.setText(String.valueOf(inRows.get(posSelect).getLongitude()));
                latCoord.setText(String.valueOf(inRows.get(posSelect).getLatitude()));
            }
            else {
                lonCoord.setText(String.valueOf(vRows.get(posSelect).getLongitude()));
                latCoord.setText(String.valueOf(vRows.get(posSelect).getLatitude()));
            }

            // Lambdas may capture only effectively final locals, and lonCoord and latCoord were
            // assigned twice, so final copies are taken.
            EditText finalLonCoord = lonCoord;
            EditText finalLatCoord = latCoord;
            // Leaving either field recomputes X and Y from both only when both are non-empty; text
            // that is not a number makes Double.valueOf throw NumberFormatException.
            latCoord.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus == false) {
                    if (!finalLonCoord.getText().toString().equals("") && !finalLatCoord.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(Double.valueOf(finalLonCoord.getText().toString()), Double.valueOf(finalLatCoord.getText().toString()))));
                        yCoord.setText(setAccurancySpacing(updateY(Double.valueOf(finalLonCoord.getText().toString()), Double.valueOf(finalLatCoord.getText().toString()))));
                    }
                }
            });

            lonCoord.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus == false) {
                    if (!finalLonCoord.getText().toString().equals("") && !finalLatCoord.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(Double.valueOf(finalLonCoord.getText().toString()), Double.valueOf(finalLatCoord.getText().toString()))));
                        yCoord.setText(setAccurancySpacing(updateY(Double.valueOf(finalLonCoord.getText().toString()), Double.valueOf(finalLatCoord.getText().toString()))));
                    }
                }
            });
        }
        else {
            view = inflater.inflate(R.layout.edit_coordinates_utm_x_y, null);

            utmZone = view.findViewById(R.id.utmZone);
            // UTM zones are numbered 1 to 60, so the zone field is limited to that range.
            utmZone.setFilters(new InputFilter[]{new MinMaxFilter("1", "60") });
            utmEasting = view.findViewById(R.id.utmEasting);
            utmNorthing = view.findViewById(R.id.utmNorthing);

            xCoord = view.findViewById(R.id.xCoord);
            yCoord = view.findViewById(R.id.yCoord);

            if(accuracy == MainActivity.AccuracySpacing.M) {
                xCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                yCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            else if(accuracy == MainActivity.AccuracySpacing.CM) {
                xCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                yCoord.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            altitude = view.findViewById(R.id.altitude);

            double lon, lat;

            if(typeElectrode == MainActivity.Electrode.IN) {
                lon = inRows.get(posSelect).getLongitude();
                lat = inRows.get(posSelect).getLatitude();
            }
            else {
                lon = vRows.get(posSelect).getLongitude();
                lat = vRows.get(posSelect).getLatitude();
            }

            // The UTM text is split on spaces into zone with its letter, easting and northing; for
            // example "31U 448251 5411932" gives zone "31", letter "U", easting "448251" and
            // northing "5411932".
            String utm = dec2UTM(lat, lon);
            String[] utmTab = utm.split(" ");

            Spinner spinnerLetter = view.findViewById(R.id.utmLetters);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this,
                    R.array.utm_letters,
                    R.layout.support_simple_spinner_dropdown_item);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            spinnerLetter.setAdapter(adapter);

            // set position of the actual letter in the spinner
            spinnerLetter.setSelection(adapter.getPosition(utmTab[0].substring(utmTab[0].length() - 1)));

            utmZone.setText(utmTab[0].substring(0, utmTab[0].length() - 1));
            utmEasting.setText(utmTab[1]);
            utmNorthing.setText(utmTab[2]);

            EditText finalUtmZone = utmZone;
            EditText finalUtmEasting = utmEasting;
            EditText finalUtmNorthing = utmNorthing;

            // Each of the three UTM fields refreshes X and Y on losing focus, but only once all
            // three are non-empty.
            utmZone.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus == false) {
                    if (!finalUtmZone.getText().toString().equals("") && !finalUtmEasting.getText().toString().equals("") && !finalUtmNorthing.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(lon, lat)));
                        yCoord.setText(setAccurancySpacing(updateY(lon, lat)));
                    }
                }
            });

            utmEasting.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus == false) {
                    if (!finalUtmZone.getText().toString().equals("") && !finalUtmEasting.getText().toString().equals("") && !finalUtmNorthing.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(lon, lat)));
                        yCoord.setText(setAccurancySpacing(updateY(lon, lat)));
                    }
                }
            });

            utmNorthing.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus == false) {
                    if (!finalUtmZone.getText().toString().equals("") && !finalUtmEasting.getText().toString().equals("") && !finalUtmNorthing.getText().toString().equals("")) {
                        xCoord.setText(setAccurancySpacing(updateX(lon, lat)));
                        yCoord.setText(setAccurancySpacing(updateY(lon, lat)));
                    }
                }
            });
        }

        // Altitude goes through MainActivity's rounding with 100 rather than the spacing
        // preference used for X and Y.
        if(typeElectrode == MainActivity.Electrode.IN) {
            xCoord.setText(setAccurancySpacing(inRows.get(posSelect).getX()));
            yCoord.setText(setAccurancySpacing(inRows.get(posSelect).getY()));
            altitude.setText(MainActivity.setAccurancySpacing(inRows.get(posSelect).getZ(), 100d));
        }
        else if(typeElectrode == MainActivity.Electrode.FW) {
            xCoord.setText(setAccurancySpacing(vRows.get(posSelect).getX()));
            yCoord.setText(setAccurancySpacing(vRows.get(posSelect).getY()));
            altitude.setText(MainActivity.setAccurancySpacing(vRows.get(posSelect).getZ(), 100d));
        }

        // The fields of the format not in use stay null; updateLatLon only writes the fields of
        // the selected format, so those nulls are not touched.
        EditText latField = latCoord;
        EditText lonField = lonCoord;
        EditText utmZoneField = utmZone;
        EditText utmEastingField = utmEasting;
        EditText utmNorthingField = utmNorthing;
        Spinner spinnerLetter = view.findViewById(R.id.utmLetters);
        // Leaving X or Y with text in it converts X and Y back to geographic coordinates and
        // rewrites the fields of the selected format.
        xCoord.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus == false) {
                if (!xCoord.getText().toString().equals("")) {
                    updateLatLon(xCoord, yCoord, latField, lonField, utmZoneField, utmEastingField, utmNorthingField, spinnerLetter);
                }
            }
        });

        yCoord.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus == false) {
                if (!yCoord.getText().toString().equals("")) {
                    updateLatLon(xCoord, yCoord, latField, lonField, utmZoneField, utmEastingField, utmNorthingField, spinnerLetter);
                }
            }
        });

        // Copies the last fix into the dialog: altitude, then either the latitude and longitude
        // fields or the UTM fields and spinner letter, and recomputes X and Y from it; with no fix
        // yet only a message is shown.
        view.findViewById(R.id.fillCoordinates).setOnClickListener(v -> {
            if(location == null)
                Toast.makeText(this, R.string.need_geolocated, Toast.LENGTH_SHORT).show();
            else {
                altitude.setText(MainActivity.setAccurancySpacing(location.getAltitude(), 100d));

                if (defaultGPSSelected == MainActivity.GPSPref.LAT_LONG_DECIMAL) {
                    ((TextView) view.findViewById(R.id.lonCoord)).setText(String.valueOf(location.getLongitude()));
                    ((TextView) view.findViewById(R.id.latCoord)).setText(String.valueOf(location.getLatitude()));

                    // X and Y are computed from the text just written into the fields, so they
                    // match what the dialog shows.
                    yCoord.setText(setAccurancySpacing(updateY(Double.valueOf(((TextView) view.findViewById(R.id.lonCoord)).getText().toString()), Double.valueOf(((TextView) view.findViewById(R.id.latCoord)).getText().toString()))));
                    xCoord.setText(setAccurancySpacing(updateX(Double.valueOf(((TextView) view.findViewById(R.id.lonCoord)).getText().toString()), Double.valueOf(((TextView) view.findViewById(R.id.latCoord)).getText().toString()))));
                } else {
                    String[] utmTab1 = dec2UTM(location.getLatitude(), location.getLongitude()).split(" ");

                    ArrayAdapter<CharSequence> letterAdapter = ArrayAdapter.createFromResource(
                            this,
                            R.array.utm_letters,
                            R.layout.support_simple_spinner_dropdown_item);

                    // set position of the actual letter in the spinner
                    ((Spinner) view.findViewById(R.id.utmLetters)).setSelection(letterAdapter.getPosition(utmTab1[0].substring(utmTab1[0].length() - 1)));

                    ((TextView) view.findViewById(R.id.utmZone)).setText(utmTab1[0].substring(0, utmTab1[0].length() - 1));
                    ((TextView) view.findViewById(R.id.utmEasting)).setText(utmTab1[1]);
                    ((TextView) view.findViewById(R.id.utmNorthing)).setText(utmTab1[2]);

                    yCoord.setText(setAccurancySpacing(updateY(location.getLongitude(), location.getLatitude())));
                    xCoord.setText(setAccurancySpacing(updateX(location.getLongitude(), location.getLatitude())));
                }
            }
        });

        builder.setView(view).setTitle(R.string.edit_coordinates)
                // Add action buttons
                .setPositiveButton(R.string.edit, (dialog, which) -> {
                    // A field that still has focus has not fired its focus-lost listener, so the
                    // geographic fields are synced from X and Y here before they are read.
                    if (xCoord.hasFocus() || yCoord.hasFocus())
                        updateLatLon(xCoord, yCoord, latField, lonField, utmZoneField, utmEastingField, utmNorthingField, spinnerLetter);

                    double locLon, locLat, locAlt;

                    // On any parse failure the handler returns after a message, leaving the
                    // placemark, the shared row and the screen unchanged.
                    if(defaultGPSSelected == MainActivity.GPSPref.LAT_LONG_DECIMAL) {
                        try {
                            locLon = Double.parseDouble(((TextView) view.findViewById(R.id.latCoord)).getText().toString());
                            locLat = Double.parseDouble(((TextView) view.findViewById(R.id.lonCoord)).getText().toString());
                            locAlt = Double.parseDouble(altitude.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, R.string.invalid_coordinates, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    else {
                        // A bad zone, easting, northing or altitude shows a message and leaves the
                        // electrode unchanged, as a bad number does in decimal mode.
                        try {
                            locAlt = Double.parseDouble(altitude.getText().toString());
                            int zone = Integer.parseInt(((TextView) view.findViewById(R.id.utmZone)).getText().toString());
                            String letter = ((Spinner) view.findViewById(R.id.utmLetters)).getSelectedItem().toString();
                            double easting = Double.parseDouble(((TextView) view.findViewById(R.id.utmEasting)).getText().toString());
                            double northing = Double.parseDouble(((TextView) view.findViewById(R.id.utmNorthing)).getText().toString());
                            Coordinate c = UTM2Dec(zone, letter, easting, northing);
                            locLon = c.getLongitude();
                            locLat = c.getLatitude();
                        } catch (Exception e) {
                            Toast.makeText(this, R.string.invalid_coordinates, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // p stays null for a type other than FW or IN.
                    Placemark p = null;

                    if(typeElectrode == MainActivity.Electrode.FW)
                        p = position.getFullwaverElectrodes().getPlacemarks().get(posSelect);
                    else if(typeElectrode == MainActivity.Electrode.IN)
                        p = position.getCurrentElectrodes().getPlacemarks().get(posSelect);

                    // Any earlier coordinates are dropped so the placemark keeps exactly the one
                    // just entered.
                    p.setCoordinates(new ArrayList<>());
                    p.addCoordinate(new Coordinate(locLat, locLon, locAlt));

                    double x = updateX(locLat, locLon);
                    double y = updateY(locLat, locLon);

                    // The spacing part of the description is replaced in place: text from "X: " up
                    // to the "m" before "<br />Coordinates" is rebuilt, so "...X: 12m   Y: 5m<br
                    // />Coordinates: ..." becomes "...X: 13m   Y: 7m<br />Coordinates: ..." for x
                    // 13 and y 7. If either marker is missing, indexOf gives -1 and substring
                    // throws StringIndexOutOfBoundsException.
                    String desc = p.getDescription();
                    int indexStart = desc.indexOf("X: ");
                    int indexEnd = desc.indexOf("m<br />Coordinates");

                    desc = desc.substring(0, indexStart) + "X: " + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + desc.substring(indexEnd);

                    p.setDescription(desc);

                    // The shared row in MainActivity's list is updated in place and the placemark
                    // is stored back at the same index, since posSelect indexes both.
                    if(typeElectrode == MainActivity.Electrode.FW) {
                        vRows.get(posSelect).setX(x);
                        vRows.get(posSelect).setY(y);
                        vRows.get(posSelect).setZ(locAlt);
                        vRows.get(posSelect).setLatitude(locLon);
                        vRows.get(posSelect).setLongitude(locLat);

                        position.getFullwaverElectrodes().getPlacemarks().set(posSelect, p);
                    }
                    else if(typeElectrode == MainActivity.Electrode.IN) {
                        inRows.get(posSelect).setX(x);
                        inRows.get(posSelect).setY(y);
                        inRows.get(posSelect).setZ(locAlt);
                        inRows.get(posSelect).setLatitude(locLon);
                        inRows.get(posSelect).setLongitude(locLat);

                        position.getCurrentElectrodes().getPlacemarks().set(posSelect, p);
                    }

                    ((TextView) findViewById(R.id.x)).setText(setAccurancySpacing(x));
                    ((TextView) findViewById(R.id.y)).setText(setAccurancySpacing(y));
                    ((TextView) findViewById(R.id.z)).setText(setAccurancySpacing(locAlt));

                    if(defaultGPSSelected == MainActivity.GPSPref.LAT_LONG_DECIMAL) {
                        ((TextView) findViewById(R.id.lat)).setText(String.valueOf(locLon));
                        ((TextView) findViewById(R.id.lon)).setText(String.valueOf(locLat));
                    }
                    else {
                        ((TextView) findViewById(R.id.utm)).setText(dec2UTM(locLon, locLat));
                    }

                    // Only sets the result for the caller; the screen stays open for further
                    // edits.
                    Intent intent = new Intent();
                    intent.putExtra(MainActivity.TYPE_ELECTROD, typeElectrode.ordinal());
                    setResult(RESULT_OK, intent);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {

                });

        builder.create();
        builder.show();
    }

    /**
     * Converts X and Y through MainActivity.updateLatLon and writes the result into the fields of
     * the selected format; a null result leaves every field unchanged.
     */
    private void updateLatLon(EditText xCoord, EditText yCoord, EditText latCoord, EditText lonCoord, EditText utmZone, EditText utmEasting, EditText utmNorthing, Spinner utmLetters) {
        Coordinate c = MainActivity.updateLatLon(xCoord, yCoord);

        if(c != null) {
            switch (defaultGPSSelected) {
                case LAT_LONG_DECIMAL:
                    latCoord.setText(String.valueOf(c.getLatitude()));
                    lonCoord.setText(String.valueOf(c.getLongitude()));
                    break;
                case UTM:
                    String[] utmTab = dec2UTM(c.getLatitude(), c.getLongitude()).split(" ");

                    // The adapter is only used to find the letter's position; it is built from the
                    // same array as the spinner's adapter, so the positions match.
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                            this,
                            R.array.utm_letters,
                            R.layout.support_simple_spinner_dropdown_item);

                    // set position of the actual letter in the spinner
                    utmLetters.setSelection(adapter.getPosition(utmTab[0].substring(utmTab[0].length() - 1)));

                    utmZone.setText(utmTab[0].substring(0, utmTab[0].length() - 1));
                    utmEasting.setText(utmTab[1]);
                    utmNorthing.setText(utmTab[2]);

                    break;
            }
        }
    }

    /**
     * Sets the toolbar title from the selected row's number and shows the electrode the row names.
     */
    private void initView() {
        if(typeElectrode == MainActivity.Electrode.FW) {
            ((TextView) findViewById(R.id.toolbar_title)).setText("FW n°" + vRows.get(posSelect).getNum());
            // The electrode name is "P" followed by a digit, so "P2" gives showP(2).
            showP(Integer.parseInt(vRows.get(posSelect).getEl().substring(1)));
        }
        else if(typeElectrode == MainActivity.Electrode.IN) {
            ((TextView) findViewById(R.id.toolbar_title)).setText("In n°" + inRows.get(posSelect).getNum());

            // Only the first two characters are compared; "CA" checks the first button, anything
            // else checks the second and shows CB.
            if (inRows.get(posSelect).getEl().substring(0, 2).equals("CA")) {
                electrodeButtonsLayout.check(electrodeButtonsLayout.getChildAt(0).getId());
                showIn("CA");
            } else {
                electrodeButtonsLayout.check(electrodeButtonsLayout.getChildAt(1).getId());
                showIn("CB");
            }
        }
    }

    /**
     * Repeats the location setup from onCreate once the permission answer arrives; the electrode
     * views are not built here.
     */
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

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(provider, 0, 0, this);

            Location lastLoc = getLocation();

            if(lastLoc != null)
                location = lastLoc;
        }
    }

    /**
     * Offers to open the system location settings when GPS is off; cancelling only closes the
     * dialog.
     */
    private void askActivateGPS() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.activate_gps);
        dialog.setMessage(R.string.gps_not_enabled);
        dialog.setPositiveButton(R.string.settings, (dialogInterface, which) -> {
            Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
            // ASK_ACTIVATE_GPS is the request code onActivityResult checks after the settings
            // screen closes.
            startActivityForResult(myIntent, MainActivity.ASK_ACTIVATE_GPS);
        });
        dialog.setNegativeButton(R.string.cancel, (dialogInterface, which) -> {
            dialogInterface.cancel();
        });
        dialog.show();
    }

    /**
     * When the settings screen returns, GPS is checked again; if now enabled and a permission is
     * held, updates come straight from the GPS provider, otherwise a message is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainActivity.ASK_ACTIVATE_GPS:
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    }
                }
                else
                    Toast.makeText(this, R.string.gps_disabled, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Returns the last known GPS fix, falling back to the passive provider's; null without a
     * location manager or permission, or when neither provider has a fix.
     */
    private Location getLocation() {
        Location lastKnownLocationGPS = null;

        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                lastKnownLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lastKnownLocationGPS != null)
                    return lastKnownLocationGPS;
                else
                    return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }
        return lastKnownLocationGPS;
    }

    /**
     * Rebuilds rows from the selected row's number. For FW, vRows is scanned in order and matching
     * rows are kept until three are held: with numbers [4,4,5,4,4] and posSelect 0 the keys are 0,
     * 1 and 3. For IN, up to two matching rows are kept, unless the selected placemark is marked
     * infinite, in which case only the selected row is kept. posSelect indexes both inRows and the
     * current placemark list.
     */
    private void getElectrods() {
        rows.clear();

        if(typeElectrode == MainActivity.Electrode.FW) {
            for(int i = 0 ; i < vRows.size() ; i++) {
                Row row = vRows.get(i);

                if(rows.size() == 3)
                    break;

                if(vRows.get(posSelect).getNum() == row.getNum())
                    rows.put(i, row);
            }
        }
        else if(typeElectrode == MainActivity.Electrode.IN) {
            if (!position.getCurrentElectrodes().getPlacemarks().get(posSelect).isInf()) {
                for (int i = 0; i < inRows.size(); i++) {
                    Row row = inRows.get(i);

                    if (rows.size() == 2)
                        break;

                    if (inRows.get(posSelect).getNum() == row.getNum()) {
                        rows.put(i, row);
                    }
                }
            } else
                rows.put(posSelect, inRows.get(posSelect));
        }
    }

    /**
     * Creates fresh radio buttons on each call; removeAllViews drops the previous ones, so reruns
     * from the search dialog do not add duplicates. FW gets P1 to P3 and IN gets CA and CB, each
     * with equal weight.
     */
    private void initButtons() {
        electrode1 = new RadioButton(this);
        electrode2 = new RadioButton(this);
        electrode3 = new RadioButton(this);

        electrode1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        electrode2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        electrode3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        if(typeElectrode == MainActivity.Electrode.FW) {
            electrodeButtonsLayout.setWeightSum(3f);

            electrode1.setText("P1");
            electrode1.setOnClickListener(v -> showP(1));
            electrode2.setText("P2");
            electrode2.setOnClickListener(v -> showP(2));
            electrode3.setText("P3");
            electrode3.setOnClickListener(v -> showP(3));

            electrodeButtonsLayout.removeAllViews();
            electrodeButtonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            electrodeButtonsLayout.addView(electrode1);
            electrodeButtonsLayout.addView(electrode2);
            electrodeButtonsLayout.addView(electrode3);

            // Button index is the digit after "P" minus one, so "P3" checks the third child.
            electrodeButtonsLayout.check(electrodeButtonsLayout.getChildAt(Integer.parseInt(vRows.get(posSelect).getEl().substring(1)) - 1).getId());
        }
        else if(typeElectrode == MainActivity.Electrode.IN) {
            electrodeButtonsLayout.setWeightSum(2f);

            electrode1.setText("CA");
            electrode1.setOnClickListener(v -> showIn("CA"));
            electrode2.setText("CB");
            electrode2.setOnClickListener(v -> showIn("CB"));

            electrodeButtonsLayout.removeAllViews();
            electrodeButtonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            electrodeButtonsLayout.addView(electrode1);
            electrodeButtonsLayout.addView(electrode2);

            if (inRows.get(posSelect).getEl().substring(0, 2).equals("CA"))
                electrodeButtonsLayout.check(electrodeButtonsLayout.getChildAt(0).getId());
            else
                electrodeButtonsLayout.check(electrodeButtonsLayout.getChildAt(1).getId());
        }
    }

    /**
     * Shows electrode P num if rows holds it, moving posSelect to that row's index; otherwise
     * shows an empty view whose button adds one from the current fix.
     */
    private void showP(int num) {
        boolean ok = false;
        Row row = null;

        for(int i = 0 ; i < rows.size() ; i++) {
            row = rows.get(rows.keyAt(i));
            if(row.getEl().equals("P" + num)) {
                ok = true;
                posSelect = rows.keyAt(i);
                break;
            }
        }

        View view;

        if(ok) {
            showElectrode(row);
        }
        else {
            view = getLayoutInflater().inflate(R.layout.coordinate_electrode_empty, null);
            // Every row in rows shares the selected number, so the last row examined supplies the
            // number for the new electrode.
            Row finalRow = row;
            view.findViewById(R.id.addElectrod).setOnClickListener(v -> {
                addElectrode(MainActivity.Electrode.FW, finalRow.getNum(), "P" + num);
                // addElectrode has already refreshed rows through getElectrods, so this second
                // call finds the new row when one was added.
                showP(num);
            });

            // The layout's first child is kept and only the detail view after it is replaced, so
            // at most one detail view follows.
            if(positionLinearLayout.getChildCount() > 1)
                positionLinearLayout.removeViewAt(positionLinearLayout.getChildCount() - 1);
            positionLinearLayout.addView(view);
        }
    }

    /**
     * Same as showP for the two current electrodes CA and CB, with one more case: when rows holds
     * only CA and its placemark is infinite, CB is shown as being at infinity instead of offering
     * to add it.
     */
    private void showIn(String in) {
        boolean ok = false;
        Row row = null;

        for(int i = 0 ; i < rows.size() ; i++) {
            row = rows.get(rows.keyAt(i));
            if(row.getEl().equals(in)) {
                ok = true;
                posSelect = rows.keyAt(i);
                break;
            }
        }

        View view;

        if(ok) {
            showElectrode(row);
        }
        else {
            view = getLayoutInflater().inflate(R.layout.coordinate_electrode_empty, null);

            // the only row is keyed by its index in inRows, so look at the first entry rather than key 0
            if(rows.size() == 1 && in.equals("CB") && rows.valueAt(0) != null && rows.valueAt(0).getEl().equals("CA") && position.getCurrentElectrodes().getPlacemarks().get(posSelect).isInf()) {
                switch(defaultGPSSelected) {
                    case LAT_LONG_DECIMAL:
                        view = getLayoutInflater().inflate(R.layout.coordinate_electrode, null);
                        ((TextView) view.findViewById(R.id.lat)).setText(R.string.inf);
                        ((TextView) view.findViewById(R.id.lon)).setText(R.string.inf);
                        break;
                    case UTM:
                        view = getLayoutInflater().inflate(R.layout.coordinate_electrode_utm, null);
                        ((TextView) view.findViewById(R.id.utm)).setText(R.string.inf);
                        break;
                }

                ((TextView) view.findViewById(R.id.x)).setText(R.string.inf);
                ((TextView) view.findViewById(R.id.y)).setText(R.string.inf);
                ((TextView) view.findViewById(R.id.z)).setText("-");
            }
            else {
                // Inflates the empty layout again, replacing the one inflated above, and gives its
                // button the add action.
                view = getLayoutInflater().inflate(R.layout.coordinate_electrode_empty, null);
                Row finalRow = row;
                view.findViewById(R.id.addElectrod).setOnClickListener(v -> {
                    addElectrode(MainActivity.Electrode.IN, finalRow.getNum(), in);
                    showIn(in);
                });
            }

            if(positionLinearLayout.getChildCount() > 1)
                positionLinearLayout.removeViewAt(positionLinearLayout.getChildCount() - 1);
            positionLinearLayout.addView(view);
        }
    }

    /**
     * Fills the layout of the selected format with the row's geographic coordinates, or its UTM
     * text, plus X, Y and Z, then puts it in place of the previous detail view.
     */
    private void showElectrode(Row row) {
        View view = null;

        switch(defaultGPSSelected) {
            case LAT_LONG_DECIMAL:
                view = getLayoutInflater().inflate(R.layout.coordinate_electrode, null);
                ((TextView) view.findViewById(R.id.lat)).setText(String.valueOf(row.getLatitude()));
                ((TextView) view.findViewById(R.id.lon)).setText(String.valueOf(row.getLongitude()));
                break;
            case UTM:
                view = getLayoutInflater().inflate(R.layout.coordinate_electrode_utm, null);
                ((TextView) view.findViewById(R.id.utm)).setText(dec2UTM(row.getLatitude(), row.getLongitude()));
                break;
        }

        ((TextView) view.findViewById(R.id.x)).setText(setAccurancySpacing(row.getX()));
        ((TextView) view.findViewById(R.id.y)).setText(setAccurancySpacing(row.getY()));
        ((TextView) view.findViewById(R.id.z)).setText(setAccurancySpacing(row.getZ()));

        if(positionLinearLayout.getChildCount() > 1)
            positionLinearLayout.removeViewAt(positionLinearLayout.getChildCount() - 1);
        positionLinearLayout.addView(view);
    }

    @Override
    protected void onDestroy() {
        // Stops the location updates requested in onCreate or onRequestPermissionsResult.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow acts as back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_electrode_menu, menu);
        return true;
    }

    /**
     * Only the search item is handled here; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_search:
                searchElectrodes();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns each distinct number once, in first-seen order, and records the index of its first
     * row in pos; numbers [3,3,7] give ["3","7"] and put 0 to "3" and 2 to "7".
     */
    private List<String> getListElectrod(List<Row> rows) {
        List<String> list = new ArrayList<>();

        for(int i = 0 ; i < rows.size() ; i++) {
            String s = String.valueOf(rows.get(i).getNum());
            if(!list.contains(s)) {
                list.add(s);
                pos.put(i, s);
            }
        }
        return list;
    }

    /**
     * Rounds a value to the spacing preference: with accuracy 1 it becomes a whole number through
     * Math.round, so 12.6 gives "13"; otherwise it is scaled, rounded and divided back, so with
     * accuracy 100, 12.345 becomes round(1234.5) / 100 = 12.35.
     */
    private String setAccurancySpacing(double value) {
        String s;

        double around = MainActivity.AccuracySpacing.values()[preferences.getInt(MainActivity.ACCURACY_SPACING, MainActivity.AccuracySpacing.M.ordinal())].getAccuracy();

        if(around == 1d) {
            s = String.valueOf(Math.round(value));
        } else {
            s = String.valueOf(Math.round(value * around) / around);
        }

        return s;
    }

    /**
     * Dialog to jump to another electrode: a radio pair picks FW or IN, the spinner lists the
     * distinct numbers of that list, and OK makes the choice the shown electrode.
     */
    private void searchElectrodes() {
        View view = getLayoutInflater().inflate(R.layout.search_electrode, null);

        RadioGroup rg = view.findViewById(R.id.radioGroupTypeElectrode);
        Spinner spinner = view.findViewById(R.id.list_electrod);

        List<String> list;

        switch(typeElectrode) {
            case FW:
                rg.check(R.id.fwRadioButton);
                list = getListElectrod(MainActivity.vRows);
                break;
            case IN:
                rg.check(R.id.inRadioButton);
                list = getListElectrod(MainActivity.inRows);
                break;
            default:
                list = new ArrayList<>();
                break;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, list);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Starts the spinner on the number of the electrode now shown.
        switch(typeElectrode) {
            case FW:
                spinner.setSelection(adapter.getPosition(String.valueOf(vRows.get(posSelect).getNum())));
                break;
            case IN:
                spinner.setSelection(adapter.getPosition(String.valueOf(inRows.get(posSelect).getNum())));
                break;
        }

        // The choice is kept apart and only taken as posSelect when the dialog is confirmed.
        int[] chosen = {posSelect};
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns the chosen number back into the index of the first row with that number
                // through pos.
                chosen[0] = pos.keyAt(pos.indexOfValue(parent.getItemAtPosition(position).toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Switching type reloads the spinner with the other list's numbers.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.fwRadioButton:
                    adapter.clear();
                    adapter.addAll(getListElectrod(MainActivity.vRows));
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.inRadioButton:
                    adapter.clear();
                    adapter.addAll(getListElectrod(MainActivity.inRows));
                    adapter.notifyDataSetChanged();
                    break;
            }
        });

        new AlertDialog.Builder(this)
                        .setTitle(R.string.search_electrode)
                        .setView(view)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // The three setup calls rerun in the same order as in onCreate so
                            // rows, buttons and detail view all follow the new type and index.
                            if (rg.getCheckedRadioButtonId() == R.id.fwRadioButton)
                                typeElectrode = MainActivity.Electrode.FW;
                            else if (rg.getCheckedRadioButtonId() == R.id.inRadioButton)
                                typeElectrode = MainActivity.Electrode.IN;
                            posSelect = chosen[0];

                            getElectrods();
                            initButtons();
                            initView();
                        })
                        .create().show();
    }

    /**
     * Adds an electrode with the given name and number at the last fix, as a placemark with a
     * description and a new shared row, then refreshes rows so the caller's showP or showIn finds
     * it. Without a fix only a message is shown.
     */
    private void addElectrode(MainActivity.Electrode electrode, int numElectrod, String name) {
        if(location == null)
            Toast.makeText(this, R.string.need_geolocated_added_electrodes, Toast.LENGTH_SHORT).show();
        else {
            double locLat = location.getLongitude();
            double locLon = location.getLatitude();
            double locAlt = location.getAltitude();

            double x = MainActivity.updateX(locLat, locLon);
            double y = MainActivity.updateY(locLat, locLon);

            if (electrode == MainActivity.Electrode.IN) {
                Placemark p = new Placemark();
                List<Coordinate> list = new ArrayList<>();
                list.add(new Coordinate(locLat, locLon, locAlt));
                // The description holds the "X: ...m<br />Coordinates" markers that editCoordinate
                // later rewrites.
                String desc = "<hr />Dipole Injection " + numElectrod + "<br />Current electrode " + name + "<br />Spacing:<br />  X: " + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + "m" +
                        "<br />Coordinates: " + dec2UTM(locLon, locLat);

                // The placemark name joins the electrode name and number, so CB with number 7
                // becomes "CB7".
                p.setName(name + numElectrod);
                p.setDescription(desc);
                p.setCoordinates(list);

                addRow(p, inRows);

                getElectrods();

                // The current placemark document is created on first use before the placemark is
                // added.
                if(position.getCurrentElectrodes() == null)
                    position.setCurrentElectrodes(new Document());

                position.getCurrentElectrodes().addPlacemark(p);
            }
            else if(electrode == MainActivity.Electrode.FW) {
                List<Coordinate> list = new ArrayList<>();
                list.add(new Coordinate(locLat, locLon, locAlt));

                Placemark fw = new Placemark();
                fw.setCoordinates(list);
                fw.setName("Fw" + numElectrod);
                fw.setDescription("<hr />Fullwaver #" + numElectrod + "Electrode " + name + "<br />Spacing:<br />  X: "
                        + setAccurancySpacing(x) + "m   Y: " + setAccurancySpacing(y) + "m" +
                        "<br />Coordinates: " + dec2UTM(locLon, locLat));

                // The Fullwaver document is created on first use; its placemark is added before
                // the row, unlike the IN branch.
                if(position.getFullwaverElectrodes() == null)
                    position.setFullwaverElectrodes(new Document());

                position.getFullwaverElectrodes().getPlacemarks().add(fw);

                addRow(fw, vRows);

                getElectrods();
            }

            // Tells the caller that the lists of the shown type changed.
            Intent intent = new Intent();
            intent.putExtra(MainActivity.TYPE_ELECTROD, typeElectrode.ordinal());
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Ignores null fixes and those with a latitude or longitude of exactly zero; otherwise
     * isBetterLocation decides whether the new fix replaces the stored one.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location != null && location.getLatitude() != 0d && location.getLongitude() != 0d) {
            if(isBetterLocation(location, this.location))
                this.location = location;
        }
    }

    /**
     * The remaining LocationListener callbacks have nothing to do here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
