/*
 * Collects the settings for a new data file (a name, x and y spacing, and an origin coordinate)
 * and hands them back to the calling activity as result extras. While the screen is open it
 * listens for location updates and keeps the best fix so far in location. That fix seeds the
 * origin on a first launch and feeds the fill button of the coordinate dialog. The origin is held
 * in latitude and longitude and shown in originCoordinatesText, in the format chosen by the GPS
 * preference, decimal or UTM. onSaveInstanceState and onCreate carry the fields across recreation,
 * and onDestroy stops the updates.
 */
package com.quavelor.iris.fullwave.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quavelor.iris.fullwave.R;
import com.quavelor.iris.fullwave.activity.MainActivity.GPSPref;
import com.quavelor.iris.fullwave.modele.Coordinate;
import com.quavelor.iris.fullwave.modele.MinMaxFilter;
import com.quavelor.iris.fullwave.modele.Utils;

import java.util.Locale;

/**
 * Implements LocationListener so it can pass itself to requestLocationUpdates; only
 * onLocationChanged does any work.
 */
public class NewFileActivity extends AppCompatActivity implements LocationListener {

    /**
     * These keys are used both for the saved instance state and for the result extras; the file
     * name goes under MainActivity.FILE_PATH instead.
     */
    public static final String LAT_ORIGIN = "lat origin";
    public static final String LON_ORIGIN = "lon origin";
    public static final String X_SPACING = "x spacing";
    public static final String Y_SPACING = "y spacing";

    private EditText xSpacing;
    private EditText ySpacing;
    private EditText name;

    private TextView originCoordinatesText;
    private ImageButton originCoordinateButton;
    /**
     * Display format for coordinates, read from preferences in onCreate; it decides which dialog
     * layout and which text format are used.
     */
    private GPSPref gpsPref;
    private LocationManager locationManager;
    /**
     * Best fix seen so far; it stays null while there is no cached fix and no update has arrived.
     */
    private Location location;
    /**
     * Origin returned to the caller; both stay 0 until a fix, saved state or the edit dialog sets
     * them.
     */
    private double latitude = 0;
    private double longitude = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_file);
        // Keeps the soft keyboard from opening when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Toolbar settings
        Toolbar toolbar = findViewById(R.id.toolbarNewFile);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // GPS settings
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // Only prompts the user; setup goes on whether or not the settings screen is opened.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            askActivateGPS();
        Criteria crta = new Criteria();
        crta.setAccuracy(Criteria.ACCURACY_FINE);
        crta.setAltitudeRequired(false);
        crta.setBearingRequired(false);
        crta.setCostAllowed(true);
        crta.setPowerRequirement(Criteria.POWER_LOW); // Chose your desired power consumption level.
        // With enabledOnly true, only providers that are currently turned on are considered.
        String provider = locationManager.getBestProvider(crta, true); // Choose the provider that fits the best the Criteria.
        // Everything below, including finding the fields and wiring both buttons, happens only
        // when fine or coarse location permission is already granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A minimum time and distance of 0 ask for every update the provider delivers; each
            // one arrives in onLocationChanged.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
            // Seeds location with a cached fix so the screen has one before the first update
            // arrives.
            Location lastLoc = getLocation();
            if (lastLoc != null)
                location = lastLoc;

            // Fields filling
            xSpacing = findViewById(R.id.xSpacing);
            ySpacing = findViewById(R.id.ySpacing);
            name = findViewById(R.id.name);
            originCoordinatesText = findViewById(R.id.coordinateOriginText);

            // Get Preferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The stored int is used as an ordinal of GPSPref, with 0 as the default.
            gpsPref = GPSPref.values()[preferences.getInt(MainActivity.GPS_PREF, 0)];

            // From orientation changes
            if (savedInstanceState != null) {
                latitude = savedInstanceState.getDouble(LAT_ORIGIN);
                longitude = savedInstanceState.getDouble(LON_ORIGIN);
                name.setText(savedInstanceState.getString(MainActivity.FILE_PATH));
                xSpacing.setText(savedInstanceState.getString(X_SPACING));
                ySpacing.setText(savedInstanceState.getString(Y_SPACING));
            }
            // When starting activity
            else if (location != null) {
                latitude = location.getLongitude();
                longitude = location.getLatitude();
            }

            // Set coordinates text
            if (gpsPref == GPSPref.LAT_LONG_DECIMAL)
                originCoordinatesText.setText(String.format(Locale.US, "%1.5f %2.5f", longitude, latitude));
            else if (gpsPref == GPSPref.UTM)
                originCoordinatesText.setText(Utils.dec2UTM(longitude, latitude));

            // Button origin coordinates
            originCoordinateButton = findViewById(R.id.setOriginCoordinateButton);
            originCoordinateButton.setOnClickListener(v -> setOriginCoordinate());

            // Button new file
            findViewById(R.id.createNewFile).setOnClickListener(v -> {
                // Only checks that the four texts are non-empty; newFile then parses both spacings
                // with Integer.parseInt.
                if (!xSpacing.getText().toString().equals("") && !ySpacing.getText().toString().equals("") && !name.getText().toString().equals("") && !originCoordinatesText.getText().equals("")) {
                    newFile();
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.fill_all_fields, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back from savedInstanceState. Without a
        // location permission the fields were never looked up and keep only their view state.
        outState.putDouble(LAT_ORIGIN, latitude);
        outState.putDouble(LON_ORIGIN, longitude);
        if (name == null)
            return;
        outState.putString(MainActivity.FILE_PATH, name.getText().toString());
        outState.putString(X_SPACING, xSpacing.getText().toString());
        outState.putString(Y_SPACING, ySpacing.getText().toString());
    }

    @Override
    protected void onDestroy() {
        // Stops the location updates requested in onCreate or onRequestPermissionsResult.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Opens a dialog to edit the origin in the current GPS format. The inputs are prefilled from
     * originCoordinatesText, or from the current fix when that text is empty. The dialog's fill
     * button copies the current fix into the inputs, and the positive button parses them, stores
     * them as the origin and rewrites originCoordinatesText.
     */
    private void setOriginCoordinate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        View view;
        // Select the correct view
        if (gpsPref == GPSPref.LAT_LONG_DECIMAL) {
            view = inflater.inflate(R.layout.edit_coordinates, null);
            if (originCoordinatesText.getText().toString().equals("")) {
                ((TextView) view.findViewById(R.id.lonCoord)).setText(String.format(Locale.US, "%1.5f", location.getLongitude()));
                ((TextView) view.findViewById(R.id.latCoord)).setText(String.format(Locale.US, "%1.5f", location.getLatitude()));
            } else {
                // The decimal text is two numbers joined by a single space, e.g. "2.35222
                // 48.85661" from the %1.5f %2.5f format, so the split yields two parts.
                String[] latLon = originCoordinatesText.getText().toString().split(" ");
                ((TextView) view.findViewById(R.id.lonCoord)).setText(latLon[1]);
                ((TextView) view.findViewById(R.id.latCoord)).setText(latLon[0]);
            }
        } else {
            view = inflater.inflate(R.layout.edit_coordinates_utm, null);
            String utm;
            if (originCoordinatesText.getText().toString().equals(""))
                utm = Utils.dec2UTM(location.getLatitude(), location.getLongitude());
            else
                utm = originCoordinatesText.getText().toString();
            // The UTM text is read as three space-separated parts: the zone number ending in the
            // band letter, then easting, then northing.
            String[] utmTab = utm.split(" ");
            Spinner spinnerLetter = view.findViewById(R.id.utmLetters);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.utm_letters, R.layout.support_simple_spinner_dropdown_item);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            spinnerLetter.setAdapter(adapter);
            // The last character of the first part is the band letter; for "31U" the spinner is
            // set to "U" and the zone field below gets "31".
            spinnerLetter.setSelection(adapter.getPosition(utmTab[0].substring(utmTab[0].length() - 1)));
            ((TextView) view.findViewById(R.id.utmZone)).setText(utmTab[0].substring(0, utmTab[0].length() - 1));
            ((TextView) view.findViewById(R.id.utmZone)).setFilters(new InputFilter[]{new MinMaxFilter("1", "60")});
            ((TextView) view.findViewById(R.id.utmEasting)).setText(utmTab[1]);
            ((TextView) view.findViewById(R.id.utmNorthing)).setText(utmTab[2]);
        }

        // Set listener on the fill button
        view.findViewById(R.id.fillCoordinates).setOnClickListener(v -> {
            // Without a fix, the inputs are left as they are.
            if (location == null) {
                Toast.makeText(NewFileActivity.this, R.string.need_geolocated, Toast.LENGTH_SHORT).show();
            } else {
                // Decimal mode writes the full-precision values with String.valueOf, unlike the
                // five-decimal prefill.
                if (gpsPref == GPSPref.LAT_LONG_DECIMAL) {
                    ((TextView) view.findViewById(R.id.lonCoord)).setText(String.valueOf(location.getLongitude()));
                    ((TextView) view.findViewById(R.id.latCoord)).setText(String.valueOf(location.getLatitude()));
                } else {
                    String[] utmTabFill = Utils.dec2UTM(location.getLatitude(), location.getLongitude()).split(" ");
                    // This fresh adapter, built from the same array resource, is used only to look
                    // up the letter's position in the spinner.
                    ArrayAdapter<CharSequence> adapterFill = ArrayAdapter.createFromResource(NewFileActivity.this, R.array.utm_letters, R.layout.support_simple_spinner_dropdown_item);
                    ((Spinner) view.findViewById(R.id.utmLetters)).setSelection(adapterFill.getPosition(utmTabFill[0].substring(utmTabFill[0].length() - 1)));
                    ((TextView) view.findViewById(R.id.utmZone)).setText(utmTabFill[0].substring(0, utmTabFill[0].length() - 1));
                    ((TextView) view.findViewById(R.id.utmEasting)).setText(utmTabFill[1]);
                    ((TextView) view.findViewById(R.id.utmNorthing)).setText(utmTabFill[2]);
                }
            }
        });

        builder.setView(view)
                .setTitle(R.string.edit_coordinates)
                .setPositiveButton(R.string.edit, (dialogInterface, which) -> {
                    double locLon;
                    double locLat;
                    if (gpsPref == GPSPref.LAT_LONG_DECIMAL) {
                        try {
                            locLon = Double.parseDouble(((TextView) view.findViewById(R.id.latCoord)).getText().toString());
                            locLat = Double.parseDouble(((TextView) view.findViewById(R.id.lonCoord)).getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, R.string.invalid_coordinates, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // Any parse or conversion failure, here or in decimal mode, shows a toast
                        // and returns, leaving the origin unchanged.
                        try {
                            int zone = Integer.parseInt(((TextView) view.findViewById(R.id.utmZone)).getText().toString());
                            String letter = ((Spinner) view.findViewById(R.id.utmLetters)).getSelectedItem().toString();
                            // UTM2Dec turns the zone, letter, easting and northing into a
                            // Coordinate, whose longitude and latitude become the candidate
                            // origin.
                            Coordinate c = Utils.UTM2Dec(zone, letter, Double.parseDouble(((TextView) view.findViewById(R.id.utmEasting)).getText().toString()), Double.parseDouble(((TextView) view.findViewById(R.id.utmNorthing)).getText().toString()));
                            locLon = c.getLongitude();
                            locLat = c.getLatitude();
                        } catch (Exception e) {
                            Toast.makeText(this, R.string.invalid_coordinates, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // These are the values that newFile returns and onSaveInstanceState keeps.
                    longitude = locLon;
                    latitude = locLat;

                    // Put coordinates in text
                    if (gpsPref == GPSPref.LAT_LONG_DECIMAL)
                        originCoordinatesText.setText(String.format(Locale.US, "%1.5f %2.5f", locLon, locLat));
                    else if (gpsPref == GPSPref.UTM)
                        originCoordinatesText.setText(Utils.dec2UTM(locLon, locLat));
                }).setNegativeButton(R.string.cancel, (dialogInterface, which) -> {
        });
        builder.create();
        builder.show();

    }

    /**
     * Offers to open the system location settings; startActivityForResult tags that request with
     * MainActivity.ASK_ACTIVATE_GPS, and cancel just closes the dialog.
     */
    private void askActivateGPS() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.activate_gps);
        dialog.setMessage(R.string.gps_not_enabled);
        dialog.setPositiveButton(R.string.settings, (dialogInterface, which) -> {
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(myIntent, MainActivity.ASK_ACTIVATE_GPS);
        });
        dialog.setNegativeButton(R.string.cancel, (dialogInterface, which) -> dialogInterface.cancel());
        dialog.show();
    }

    /**
     * Runs after the user answers a permission request: it repeats the provider choice from
     * onCreate and starts updates if either location permission is now granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Criteria crta = new Criteria();
        crta.setAccuracy(Criteria.ACCURACY_FINE);
        crta.setAltitudeRequired(false);
        crta.setBearingRequired(false);
        crta.setCostAllowed(true);
        crta.setPowerRequirement(Criteria.POWER_LOW); // Chose your desired power consumption level.
        String provider = locationManager.getBestProvider(crta, true); // Choose the provider that fits the best the Criteria.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(provider, 0, 0, this);
            Location lastLoc = getLocation();
            if (lastLoc != null)
                location = lastLoc;
        }
    }

    /**
     * Get the location
     *
     * @return The last known location
     */
    private Location getLocation() {
        // Last known GPS location, or the passive one if there is none
        Location lastKnownLocationGPS = null;
        // Returns null when there is no manager, no location permission, or no cached fix from
        // either provider.
        if (locationManager != null) {
            // Get GPS location
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The GPS provider's cached fix is tried first; the passive provider is asked only
                // when GPS has none.
                lastKnownLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocationGPS == null)
                    lastKnownLocationGPS = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }
        return lastKnownLocationGPS;
    }

    /**
     * Return the new file settings to the calling activity
     */
    private void newFile() {
        // Writes the result into the Intent that started this activity and returns it with
        // RESULT_OK.
        getIntent().putExtra(MainActivity.FILE_PATH, name.getText().toString());
        // The spacing texts are parsed as integers, so these extras are ints while the origin
        // extras are doubles.
        getIntent().putExtra(X_SPACING, Integer.parseInt(xSpacing.getText().toString()));
        getIntent().putExtra(Y_SPACING, Integer.parseInt(ySpacing.getText().toString()));
        getIntent().putExtra(LAT_ORIGIN, latitude);
        getIntent().putExtra(LON_ORIGIN, longitude);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * On the Toolbar back button clicked.
     * Has same action as back key.
     *
     * @see AppCompatActivity#onBackPressed()
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Drops null fixes and any fix with a latitude or longitude of exactly 0; otherwise
     * Utils.isBetterLocation decides whether the new fix replaces the stored one.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Get the most precise location information
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            if (Utils.isBetterLocation(location, this.location))
                this.location = location;
        }
    }

    /**
     * The status and provider callbacks are required by LocationListener and do nothing here.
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
