/*
 * Draws electrode placemarks, the GPS fix, a locked point, the searched placemark and cached
 * satellite tiles onto a SurfaceView, in canvas units got by multiplying coordinates by scaleX and
 * by minus scaleY. setPosition picks the searched placemark and may start tile loading: per zoom
 * level a LoadUrls task builds tile URLs, then a DownloadImagesTask reads them from a private
 * folder or downloads them and computes each tile's corners. DrawingThread.run locks the surface,
 * fits the zoom, picks and decodes the visible tiles, then calls onDraw, which stores the matrix
 * that taps and the next frame invert. Pan and zoom state lives in mainActivity.
 */
package com.quavelor.iris.fullwave.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavelor.iris.fullwave.R;
import com.quavelor.iris.fullwave.modele.Coordinate;
import com.quavelor.iris.fullwave.modele.Placemark;
import com.quavelor.iris.fullwave.modele.Position;
import com.quavelor.iris.fullwave.modele.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * Classe qui dessine les positions et la ligne entre la position GPS et le point recherché.
 */
class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Sent as the key parameter of every static map URL that urls builds.
     */
    private static final String KEY_API_MAPQUEST = "YOUR_MAPQUEST_API_KEY";
    /**
     * Upper bound on the pixel side of one requested tile; setMapSatellite caps sizeMap at it and
     * covers a wider area with rings of neighbour tiles instead.
     */
    private static final int SIZE_MAX_API = 640;
    private Context context;
    private SurfaceHolder mSurfaceHolder;
    private DrawingThread mThread;
    private ScaleGestureDetector mScaleDetector;
    private Position position;
    private Placemark research;

    /**
     * Read for SHOW_MAP, which defaults to true, and ACTIVATE_DIRECTION, which defaults to false;
     * it must be set before setPosition is first called, as init does.
     */
    SharedPreferences preferences;

    /**
     * Half the side, in canvas units, of the electrode markers, and the base of the text size;
     * DrawingThread.run recomputes it every frame as 20 divided by the zoom, never below 9.
     */
    private int sizeElem = 8;

    /**
     * Multipliers from degrees to canvas units: a point's x is its horizontal value times scaleX
     * and its y is minus its vertical value times scaleY, so north is up. For a Location,
     * longitude 0.0001 gives x 130 and latitude 0.0001 gives y -200.
     */
    private float scaleX = 1.3e6f;
    private float scaleY = 2e6f;
    /**
     * Latest GPS fix, null until setPos gives one; most fitting, centring and drawing steps test
     * it first.
     */
    private Location pos = null;

    /**
     * Fill paint for markers, icons, tiles and label text; paintStroke draws the same labels first
     * as a white outline so the text stays readable over tiles.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Angle the compass image was last rotated or animated to; it is the start angle of the next
     * animation in updateDirection.
     */
    private float currentDegree = 0;
    private ImageView image = null;
    private TextView distance = null;
    private TextView precisionText = null;

    /**
     * Last fit factor computed by DrawingThread.run; the zoom actually applied is the one held by
     * mainActivity.
     */
    private float zoom = 1;

    /**
     * Map rotation in degrees applied by onDraw, set through setRotate from updateDirection.
     */
    private float rotate = 0;

    /**
     * Marker bitmaps rasterised from drawables and rescaled to sizeElem each time a frame is
     * prepared, so they keep about the same on-screen size at any zoom.
     */
    private Bitmap fwBitmap = null;
    private Bitmap cacbBitmap = null;
    private Bitmap caOnlyBitmap = null;
    private Bitmap selectedBitmap = null;
    private Bitmap positionBitmap = null;
    private Bitmap positionLockBitmap = null;

    /**
     * Holds the zoom, the pan offsets, the measure switch, the locked point and the label rows;
     * this view reads and writes them on every frame and gesture.
     */
    private MainActivity mainActivity;

    /**
     * Last canvas locked by DrawingThread.run; null until the first lock succeeds.
     */
    private Canvas canvas = null;


    /**
     * Decoded tile bitmaps keyed by tile file path, filled and pruned by DrawingThread.run so that
     * only tiles of the currently chosen level stay.
     */
    private Map<String, Bitmap> mapSatellite = null;
    /**
     * Geographic corners of each tile, keyed by file path, written by
     * DownloadImagesTask.loadInMemory and turned into canvas rectangles when a tile is decoded.
     */
    private Map<String, Coordinate> topLeft;
    private Map<String, Coordinate> bottomRight;
    /**
     * File paths of the tiles available at each zoom level; loadInMemory replaces one level's list
     * at a time and DrawingThread.run searches it.
     */
    private Map<Integer, List<String>> listFileMap;

    /**
     * True from the start of setMapSatellite until the last pending DownloadImagesTask finishes;
     * setPosition does not start another load while it is set.
     */
    private boolean updateMapRun = false;
    /**
     * Number of DownloadImagesTask instances started and not yet finished; both changes happen in
     * AsyncTask callbacks on the main thread, and the progress layout is hidden when it gets back
     * to 0.
     */
    private int counterLoadImagesTask = 0;
    /**
     * Tasks and download threads of the latest load, cleared at each setMapSatellite, so
     * finishAllTask only reaches those of the current load.
     */
    private List<LoadUrls> loadUrlsList = new ArrayList<>();
    private List<Thread> threadList = new ArrayList<>();
    /**
     * Canvas rectangle where each decoded tile is drawn, kept under the same keys as mapSatellite.
     */
    private Map<String, RectF> rectMapSatellite;

    /**
     * Turns taps into placemark selection and drags into panning; onTouchEvent feeds it every
     * event.
     */
    private final GestureDetector mGestureDetector
        = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // matrix stays null until onDraw has run once, and without it a tap cannot be mapped
            // back to coordinates.
            if (e.getAction() == MotionEvent.ACTION_UP && matrix != null) {
                if (position != null) {
                    // Tabs are hidden on any tap while a position is shown, even when both results
                    // below hold -1 and nothing gets selected.
                    mainActivity.hideTabs();
                    // Inverting the last frame's matrix maps the tap from screen pixels back to
                    // canvas units, and dividing by the scales turns those into coordinates:
                    // canvas point (130, -200) gives longitude 0.0001 and latitude 0.0001.
                    Matrix inverse = new Matrix();
                    matrix.invert(inverse);
                    float[] mappedPoints = new float[]{e.getX(), e.getY()};
                    inverse.mapPoints(mappedPoints);
                    float longitude = mappedPoints[0] / scaleX;
                    float latitude = -mappedPoints[1] / scaleY;
                    // Each call returns the placemarks of one electrode kind that
                    // position.contains matches at the tap, keyed by the number later passed to
                    // posSelect.
                    HashMap<Integer, Placemark> pIn = position.contains(longitude, latitude, MainActivity.Electrode.IN);
                    HashMap<Integer, Placemark> pFw = position.contains(longitude, latitude, MainActivity.Electrode.FW);
                    // A result holding key -1 is never selected: when either holds it, the other
                    // kind is chosen if it lacks -1, and when both hold it nothing is selected.
                    if (pFw.containsKey(-1) || pIn.containsKey(-1)) {
                        if (!pFw.containsKey(-1)) {
                            selectFw(pFw);
                        } else if (!pIn.containsKey(-1)) {
                            selectIn(pIn);
                        }
                    } else {
                        // Neither result holds -1: the kind whose matched placemark lies nearest
                        // the tap wins, measured with Utils.calculateDistance to each placemark's
                        // first coordinate. An empty result keeps Double.MAX_VALUE, and a tie goes
                        // to the fullwaver electrodes.
                        double distanceMinFw = Double.MAX_VALUE;
                        double distanceMinIn = Double.MAX_VALUE;
                        for (int key : pFw.keySet()) {
                            distanceMinFw = Math.min(distanceMinFw, Math.abs(Utils.calculateDistance(new Coordinate(longitude, latitude), pFw.get(key).getCoordinates().get(0))));
                        }
                        for (int key : pIn.keySet()) {
                            distanceMinIn = Math.min(distanceMinIn, Math.abs(Utils.calculateDistance(new Coordinate(longitude, latitude), pIn.get(key).getCoordinates().get(0))));
                        }
                        if (distanceMinFw <= distanceMinIn) {
                            selectFw(pFw);
                        } else {
                            selectIn(pIn);
                        }
                    }
                }
            }
            return true;
        }

        // Clears only the first selected fullwaver placemark, then asks mainActivity to select the
        // first key of pFw; when several placemarks match, which key comes first depends on
        // HashMap iteration order.
        private void selectFw(HashMap<Integer, Placemark> pFw) {
            for (Placemark pl : position.getFullwaverElectrodes().getPlacemarks()) {
                if (pl.isSelected()) {
                    pl.setSelected(false);
                    break;
                }
            }
            int number = pFw.keySet().iterator().next();
            mainActivity.posSelect(MainActivity.Electrode.FW, number);
        }

        // Same steps as selectFw, for the current electrodes.
        private void selectIn(HashMap<Integer, Placemark> pIn) {
            for (Placemark pl : position.getCurrentElectrodes().getPlacemarks()) {
                if (pl.isSelected()) {
                    pl.setSelected(false);
                    break;
                }
            }
            int number = pIn.keySet().iterator().next();
            mainActivity.posSelect(MainActivity.Electrode.IN, number);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Pans by the finger movement divided by the zoom, so the content follows the finger
            // at any scale; mainActivity's Y holds the horizontal offset and X the vertical one,
            // as onDraw reads them. Dragging 30 pixels left at zoom 3 lowers Y by 10.
            mainActivity.setX(mainActivity.getX() + distanceY / mainActivity.getZoom());
            mainActivity.setY(mainActivity.getY() - distanceX / mainActivity.getZoom());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    /**
     * Constructeur.
     * @param context  Contexte de l'application.
     * @param mainActivity  Activité principale.
     */
    public MapSurfaceView(Context context, Position position, ImageView image, TextView distance,
                          TextView precisionText, MainActivity mainActivity) {
        super(context);
        init(context, position, image, distance, precisionText, mainActivity);
    }

    public MapSurfaceView(Context context, Position position, ImageView image, TextView distance,
                          TextView precisionText, MainActivity mainActivity, Map<String, Bitmap> mapSatellite,
                          Map<String, Coordinate> topLeft, Map<String, Coordinate> bottomRight,
                          Map<Integer, List<String>> listFileMap) {
        super(context);
        this.mapSatellite = mapSatellite;
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
        this.listFileMap = listFileMap;
        init(context, position, image, distance, precisionText, mainActivity);
    }

    /**
     * Order matters: the holder callback, mThread, preferences and the tile maps must exist before
     * setPosition, which reads preferences, may start a load and calls mThread.run; before the
     * surface exists lockCanvas returns null, so that first call draws nothing.
     */
    private void init(Context context, Position position, ImageView image, TextView distance, TextView precisionText,
                      MainActivity mainActivity) {
        this.context = context;
        this.image = image;
        this.distance = distance;
        this.precisionText = precisionText;
        this.mainActivity = mainActivity;
        // TreeMaps keep the tiles sorted by path, so onDraw draws them in path order.
        mapSatellite = new TreeMap<>();
        topLeft = new TreeMap<>();
        bottomRight = new TreeMap<>();
        rectMapSatellite = new TreeMap<>();
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mThread = new DrawingThread();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        setPosition(position);
        paintStroke.setColor(Color.WHITE);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(1);
        // The text height sits just under sizeElem, so the number and the label, drawn at
        // baselines sizeElem - 1 and 2 * sizeElem - 1, fit inside the 2 * sizeElem marker.
        paintStroke.setTextSize(sizeElem - 0.2f);
        paint.setTextSize(sizeElem - 0.2f);
        // Markers are 2 * sizeElem square, the GPS icon 4 * sizeElem and the lock icon 3 *
        // sizeElem; with the initial sizeElem of 8 that gives 16, 32 and 24.
        fwBitmap = getBitmap(R.drawable.rect_fw);
        fwBitmap = Bitmap.createScaledBitmap(fwBitmap, sizeElem * 2, sizeElem * 2, true);
        cacbBitmap = getBitmap(R.drawable.rect_ca_cb);
        cacbBitmap = Bitmap.createScaledBitmap(cacbBitmap, sizeElem * 2, sizeElem * 2, true);
        caOnlyBitmap = getBitmap(R.drawable.rect_ca_only);
        caOnlyBitmap = Bitmap.createScaledBitmap(caOnlyBitmap, sizeElem * 2, sizeElem * 2, true);
        selectedBitmap = getBitmap(R.drawable.rect_selected);
        selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, sizeElem * 2, sizeElem * 2, true);
        positionBitmap = getBitmap(R.drawable.ic_gps_fixed_white_outline_black_24dp);
        positionBitmap = Bitmap.createScaledBitmap(positionBitmap, sizeElem * 4, sizeElem * 4, true);
        positionLockBitmap = getBitmap(R.drawable.ic_lock_white_outline_black_24dp);
        positionLockBitmap = Bitmap.createScaledBitmap(positionLockBitmap, sizeElem * 3, sizeElem * 3, true);
    }

    /**
     * Starts a load without forcing, so complete cached levels are read from disk.
     */
    private void setMapSatellite() {
        setMapSatellite(false);
    }

    /**
     * Maps a span, in the unit Utils.calculateDistance returns, to a tile zoom level from 15 to
     * 20: up to 150 gives 20, 400 gives 18, 800 gives 16, and anything over 900 gives 15.
     */
    private int zoomLevel(double distance) {

        int zoom = 15;
        if (distance <= 150) {
            zoom = 20;
        } else if (distance <= 350) {
            zoom = 19;
        } else if (distance <= 500) {
            zoom = 18;
        } else if (distance <= 700) {
            zoom = 17;
        } else if (distance <= 900) {
            zoom = 16;
        }
        return zoom;
    }

    private void setMapSatellite(boolean forceUpdate) {
        // Set before any other work, so setPosition, which checks it, does not start a second load
        // while this one runs.
        updateMapRun = true;
        int resolution = 2;
        // Tiles are cached per data file: the file path with each slash turned into a dash and the
        // extension removed names a private app folder, so a/b.kml gives a-b, and getDir creates
        // it when missing.
        File docFolder = context.getDir(setFilePathForceExtension(mainActivity.getFile().getPath().replaceAll("/", "-"), ""), Context.MODE_PRIVATE);
        if (position != null) {
            // The span used to pick the zoom is the longest of the four edges of the position's
            // bounding box, measured with Utils.calculateDistance.
            double distance = Utils.calculateDistance(new Coordinate(position.getLeft(), position.getTop()), new Coordinate(position.getRight(), position.getTop()));
            double distanceTmp = Utils.calculateDistance(new Coordinate(position.getLeft(), position.getBottom()), new Coordinate(position.getRight(), position.getBottom()));
            if (distanceTmp > distance) {
                distance = distanceTmp;
            }
            distanceTmp = Utils.calculateDistance(new Coordinate(position.getLeft(), position.getTop()), new Coordinate(position.getLeft(), position.getBottom()));
            if (distanceTmp > distance) {
                distance = distanceTmp;
            }
            distanceTmp = Utils.calculateDistance(new Coordinate(position.getRight(), position.getTop()), new Coordinate(position.getRight(), position.getBottom()));
            if (distanceTmp > distance) {
                distance = distanceTmp;
            }
            int zoom = zoomLevel(distance);

            // The centre is rounded to five decimals, the same precision as the tile keys built by
            // urls.
            double centerLat = (position.getTop() + position.getBottom()) / 2.0f;
            double centerLon = (position.getLeft() + position.getRight()) / 2.0f;
            centerLat = Math.round(100000.0 * centerLat) / 100000.0;
            centerLon = Math.round(100000.0 * centerLon) / 100000.0;
            double earthC = 40030173.59204114;
            int profondeur = 0;
            // The previous load's lists are emptied before new tasks start; tasks still running
            // are not cancelled here.
            threadList.clear();
            loadUrlsList.clear();
            downloadImagesTaskList.clear();
            // listFileMap is replaced, so tiles of the previous load are no longer chosen until
            // loadInMemory fills the new map.
            listFileMap = new TreeMap<>();
            // At most two levels are loaded: the chosen zoom and the next finer one, or only level
            // 20 when the chosen zoom is 20.
            for (int z = zoom; z <= 20 && z < zoom + 2; z++) {
                // Each finer level halves meterPerPixel, so sizeMap roughly doubles. At z 18 and
                // latitude 0, factor is 2^26 and meterPerPixel about 0.298; a span of 400 gives
                // 1341 pixels, 670 after dividing by resolution, plus 50 makes 720.
                double factor = Math.pow(2, (z + 8));
                double meterPerPixel = earthC * Math.cos(Math.PI * centerLat / 180.0) / factor / 2.0;
                int sizeMap = (int) Math.round(distance / meterPerPixel) / resolution + 50;
                // Over the cap the tile stays 640 wide and profondeur sets the neighbour rings to
                // add; 720 / 640 is integer division, so profondeur is 1. A size below 590 is
                // raised to 640, while one from 590 to 640 is kept.
                if (sizeMap > SIZE_MAX_API) {
                    profondeur = (int) Math.ceil(sizeMap / SIZE_MAX_API);
                    sizeMap = SIZE_MAX_API;
                } else if (sizeMap < SIZE_MAX_API - 50) {
                    sizeMap = SIZE_MAX_API;
                }
                // Each zoom level gets its own subfolder, whose file count DownloadImagesTask
                // compares with the URL count to decide whether the cache is complete.
                File dir = new File(docFolder, String.valueOf(z));
                if (!dir.exists()) {
                    dir.mkdir();
                }
                // resolution is passed as scale, used both for the @2x suffix of the URL and in
                // the ground width of a tile.
                LoadUrls lu = new LoadUrls(centerLat, centerLon, meterPerPixel, z, profondeur, sizeMap, resolution, forceUpdate, dir);
                loadUrlsList.add(lu);
                lu.execute();
            }
        }
    }

    /**
     * Drops everything from the last dot when that dot is not the first character, appends
     * extension and trims: a.b.jpg with an empty extension gives a.b, while .kml stays .kml.
     */
    private String setFilePathForceExtension(String str, String extension) {
        if (str.lastIndexOf(".") > 0) {
            str = str.substring(0, str.lastIndexOf("."));
        }
        return (str + extension).trim();
    }

    /**
     * Stops the current load and waits for the drawing thread: each download thread gets only a 1
     * ms join, the tasks are cancelled with interruption, and mThread.join(0) waits with no time
     * limit until that thread ends.
     */
    public void finishAllTask() {
        for (Thread th : threadList) {
            try {
                th.join(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        for (LoadUrls lu : loadUrlsList) {
            lu.cancel(true);
        }
        for (DownloadImagesTask di : downloadImagesTaskList) {
            di.cancel(true);
        }
        try {
            mThread.join(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds off the main thread the map from tile-centre key to tile URL for one zoom level, then
     * starts the DownloadImagesTask for it on the main thread.
     */
    private class LoadUrls extends AsyncTask<String, Void, TreeMap<String, String>> {
        private double centerLat;
        private double centerLon;
        private double meterPerPixel;
        private int zoom;
        private int profondeur;
        private int sizeMap;
        private int scale;
        private boolean forceUpdate;
        private File dir;

        public LoadUrls(double centerLat, double centerLon, double meterPerPixel, int zoom,
                        int profondeur, int sizeMap, int scale, boolean forceUpdate, File dir) {
            this.centerLat = centerLat;
            this.centerLon = centerLon;
            this.meterPerPixel = meterPerPixel;
            this.zoom = zoom;
            this.profondeur = profondeur;
            this.sizeMap = sizeMap;
            this.scale = scale;
            this.forceUpdate = forceUpdate;
            this.dir = dir;
        }

        @Override
        protected TreeMap<String, String> doInBackground(String... params) {
            return urls(centerLat, centerLon, meterPerPixel, zoom, profondeur, sizeMap, scale);
        }

        @Override
        protected void onPostExecute(TreeMap<String, String> tileUrls) {
            Map<String, Double> centerLatTab = new HashMap<>();
            Map<String, Double> centerLonTab = new HashMap<>();
            for (String s : tileUrls.keySet()) {
                String[] coord = s.split(",");
                centerLatTab.put(s, Double.valueOf(coord[0]));
                centerLonTab.put(s, Double.valueOf(coord[1]));
            }
            counterLoadImagesTask++;
            DownloadImagesTask di = new DownloadImagesTask(
                zoom, sizeMap, scale, centerLatTab, centerLonTab, forceUpdate, dir, tileUrls);
            downloadImagesTaskList.add(di);
            di.execute();
        }

        /**
         * Adds the tile at the given centre, then, while profondeur is above 0, recurses with
         * profondeur - 1 on the eight neighbours one tile width away, so profondeur 1 yields up to
         * 9 tiles; keys that coincide share one TreeMap entry. With sizeMap 640, scale 2 and
         * meterPerPixel 0.298 the step is about 382.
         */
        private TreeMap<String, String> urls(double centerLat, double centerLon,
                                             double meterPerPixel, int zoom, int profondeur, int sizeMap,
                                             int scale) {
            TreeMap<String, String> tileUrls = new TreeMap<>();
            // Keys use exactly five decimals and a '.' separator whatever the default locale:
            // 45.123456 becomes 45.12346, and a value below 1 loses its leading zero, 0.5 giving
            // .50000.
            DecimalFormat formatter = new DecimalFormat("#.00000");
            DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
            sym.setDecimalSeparator('.');
            formatter.setDecimalFormatSymbols(sym);
            // The URL carries the raw centre values while the key carries the formatted ones.
            tileUrls.put(formatter.format(centerLat) + "," + formatter.format(centerLon),
                "http://www.mapquestapi.com/staticmap/v5/map?" +
                 "size=" + sizeMap + "," + sizeMap + "@" + scale + "x&type=sat" +
                 "&center=" + centerLat + "," + centerLon +
                 "&zoom=" + zoom + "&format=png&key=" + KEY_API_MAPQUEST);
            if (profondeur != 0) {
                int[] rot = {
                    0, -90,
                    0, 0,
                    0, 90,
                    90, -90,
                    0, 0,
                    90, 90,
                    180, -90,
                    180, 0,
                    180, 90
                };
                // Walks the nine (latitude bearing, longitude bearing) pairs of rot as a 3x3 grid
                // around the centre. The middle pair (0, 0) sits at i == 8, where i + 1 equals
                // rot.length / 2 == 9, and is skipped because the centre is already in tileUrls.
                // Latitude is moved along rot[i] and longitude along rot[i + 1], each by one tile
                // width. So (0, -90) gives the north-west neighbour and (180, 0) the one due
                // south.
                for (int i = 0; i < rot.length; i += 2) {
                    if (i + 1 != rot.length / 2) {
                        double centerLat2 = Math.round(Utils.calcultateCoordinate(
                            centerLat, centerLon, sizeMap * scale * meterPerPixel, rot[i]).getLatitude() * 100000.0) / 100000.0;
                        double centerLon2 = Math.round(Utils.calcultateCoordinate(
                            centerLat, centerLon, sizeMap * scale * meterPerPixel, rot[i + 1]).getLongitude() * 100000.0) / 100000.0;
                        if (profondeur >= 1 && !tileUrls.containsKey(String.valueOf(centerLat2) + "," + String.valueOf(centerLon2))) {
                            tileUrls.putAll(urls(centerLat2, centerLon2,
                                meterPerPixel, zoom, profondeur - 1, sizeMap, scale));
                        }
                    }
                }
            }
            return tileUrls;
        }
    }

    private List<DownloadImagesTask> downloadImagesTaskList = new ArrayList<>();
    /**
     * Makes one zoom level's tiles available on disk, computes their corners, then redraws; the
     * constructor runs on the main thread and shows the indeterminate progress layout if it is
     * hidden.
     */
    private class DownloadImagesTask extends AsyncTask<Void, Void, Boolean> {
        private Map<String, Double> centerLat;
        private Map<String, Double> centerLon;
        private double meterPerPixel;
        private double mapWidthDistance;
        private int zoom;
        private int sizeMap;
        private int scale;
        private boolean forceUpdate;
        private TreeMap<String, String> tileUrls;
        private double earthC;
        private double factor;
        private File dir;

        public DownloadImagesTask(int zoom, int sizeMap, int scale,
            Map<String, Double> centerLat, Map<String, Double> centerLon, boolean forceUpdate, File dir,
            TreeMap<String, String> tileUrls) {
            // Built from LoadUrls.onPostExecute on the main thread, where views may be changed.
            if (mainActivity.getDownloadImageLayout().getVisibility() == View.INVISIBLE) {
                mainActivity.getDownloadImageLayout().setVisibility(View.VISIBLE);
                mainActivity.getDownloadImageProgress().setIndeterminate(true);
            }
            this.zoom = zoom;
            this.sizeMap = sizeMap;
            this.scale = scale;
            this.centerLat = centerLat;
            this.centerLon = centerLon;
            this.forceUpdate = forceUpdate;
            this.tileUrls = tileUrls;
            this.earthC = 40030173.59204114;
            // factor is 2^(zoom + 8), the same per-level divisor as in setMapSatellite; zoom 19
            // gives 134217728.
            this.factor = Math.pow(2, (this.zoom + 8));
            this.dir = dir;
        }

        /**
         * True only when an active network exists and reports itself connected.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                = (ConnectivityManager) MapSurfaceView.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean res = false;
            // The cache counts as complete when the folder holds one file per URL, and then
            // nothing is downloaded: with forceUpdate false and 9 URLs, 9 files in the folder skip
            // the network entirely.
            if (!forceUpdate && dir.exists() && dir.listFiles().length == tileUrls.size()) {
                loadInMemory(dir.getAbsolutePath());
                res = true;
            } else if (!isNetworkAvailable()) {
                loadInMemory(dir.getAbsolutePath());
                res = true;
            }
            else {
                // A forced update deletes the level's files first, so no old tile stays in the
                // folder.
                if (forceUpdate) {
                    for (File f : dir.listFiles()) {
                        f.delete();
                    }
                }
                // One thread per batch of five keys, and the latch counts batches: 9 URLs give
                // threads starting at keys 0 and 5 and a latch of 2. await blocks this background
                // thread, not the main one, until each batch ends.
                CountDownLatch latch = new CountDownLatch((int)Math.ceil(tileUrls.size() / 5.0));
                List<String> list = new ArrayList<>(tileUrls.keySet());
                for (int i = 0; i < list.size(); i += 5) {
                    // finalI copies i because the lambda may only capture effectively final
                    // locals.
                    int finalI = i;
                    Thread th = new Thread(() -> {
                        // Each thread counts down once after its whole batch, whatever failed,
                        // since every IOException is caught inside the loop. A failed URL leaves
                        // no file.
                        for (int j = finalI; j < list.size() && j < finalI + 5; j++) {
                            try {
                                String key = list.get(j);
                                String strURL = tileUrls.get(key);
                                URL url = new URL(strURL);
                                InputStream input = url.openStream();
                                FileOutputStream output = null;
                                // Each tile is saved as its key plus .jpg, which loadInMemory
                                // strips to get the key back.
                                File f = new File(dir, key + ".jpg");
                                try {
                                    output = new FileOutputStream(f);
                                    byte[] buffer = new byte[1024];
                                    int n;
                                    while ((n = input.read(buffer)) != -1) {
                                        output.write(buffer, 0, n);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A partial tile would be counted as cached and never fetched
                                    // again.
                                    f.delete();
                                } finally {
                                    try {
                                        if (output != null) {
                                            output.close();
                                        }
                                        input.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        latch.countDown();
                    });

                    // Kept in threadList so finishAllTask can reach it.
                    threadList.add(th);
                    th.start();
                }
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Corners are computed from the files now in the folder, not from the URL list.
                loadInMemory(dir.getAbsolutePath());
                res = true;
            }
            // Every branch above sets res to true, so a completed run always reports true.
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            counterLoadImagesTask--;
            if (result) {
                mThread.run();
            }
            if (counterLoadImagesTask == 0) {
                mainActivity.getDownloadImageLayout().setVisibility(View.INVISIBLE);
                mainActivity.getDownloadImageProgress().setIndeterminate(false);
                updateMapRun = false;
            }
        }

        /**
         * Fills topLeft and bottomRight for each file in sorted path order and records the paths
         * as this level's list. meterPerPixel is recomputed at each tile's own centre latitude,
         * the ground width is sizeMap * scale * meterPerPixel, and the corners are walked from the
         * centre: half a width at bearing 0, half at 90 to the top-right corner, then a full width
         * at -90 for top-left and at 180 for bottom-right.
         */
        private void loadInMemory(String dirPath) {
            File dir = new File(dirPath);
            if (dir.exists()) {
                List<String> list = new ArrayList<>();
                List<String> paths = new ArrayList<>();
                for (File f : dir.listFiles()) {
                    paths.add(f.getAbsolutePath());
                }
                Collections.sort(paths);
                for (String path : paths) {
                    try {
                        // The path is listed before its corners are computed, so a file whose key
                        // is not among this task's centres still enters the list: unboxing the
                        // missing centerLat value throws NullPointerException, which is caught,
                        // the tile gets no corners, and DrawingThread.run skips it.
                        list.add(path);
                        int indexStart = path.lastIndexOf("/");
                        String key = setFilePathForceExtension(path.substring(indexStart + 1), "");
                        meterPerPixel = earthC * Math.cos(centerLat.get(key) * Math.PI / 180.0) / factor / 2.0;
                        mapWidthDistance = sizeMap * scale * meterPerPixel;
                        Coordinate centerTop = Utils.calcultateCoordinate(centerLat.get(key), centerLon.get(key), mapWidthDistance / 2.0, 0.0);
                        Coordinate topRight = Utils.calcultateCoordinate(centerTop.getLatitude(), centerTop.getLongitude(), mapWidthDistance / 2.0, 90);
                        topLeft.put(path, Utils.calcultateCoordinate(topRight.getLatitude(), topRight.getLongitude(), mapWidthDistance, -90));
                        bottomRight.put(path, Utils.calcultateCoordinate(topRight.getLatitude(), topRight.getLongitude(), mapWidthDistance, 180));
                    }
                    catch (OutOfMemoryError|NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // Replaces any earlier list for this level; this runs on the background thread.
                listFileMap.put(zoom, list);
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            mainActivity.getDownloadImageLayout().setVisibility(View.INVISIBLE);
            mainActivity.getDownloadImageProgress().setIndeterminate(false);
            super.onCancelled(result);
        }
    }

    /**
     * Rasterises a drawable resource at its intrinsic size into a new ARGB_8888 bitmap, which
     * callers then rescale to the marker size.
     */
    private Bitmap getBitmap(int drawableRes) {
        Drawable drawable = getResources().getDrawable(drawableRes);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(
            drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Canvas matrix after all the translations in onDraw, including the zoom applied by
     * DrawingThread.run; the tap handler and the next frame's tile culling invert it to map screen
     * pixels to canvas units.
     */
    private Matrix matrix = null;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String textSearch1 = "";
        String textSearch2 = "";
        // Clears the whole frame first, as every frame is redrawn in full.
        canvas.drawColor(context.getResources().getColor(R.color.background_map));
        paint.setStyle(Paint.Style.FILL);
        // Following a target: the map turns by rotate minus the target's direction newTeta, and
        // the pan offset is rotated by the same angle before translating. With an angle of 90, a
        // horizontal offset of 10 becomes x 0 and y 10, a vertical shift.
        if (pos != null && research != null && (mainActivity.switchMeasureDistance == null || !mainActivity.switchMeasureDistance.isChecked())) {
            // deltaLon pairs the target's getLatitude with the fix's longitude because placemark
            // coordinates hold their horizontal value in getLatitude, as the x mapping of the
            // drawing code below also does.
            double deltaLon = research.getCoordinates().get(0).getLatitude() - pos.getLongitude();
            double deltaLat = research.getCoordinates().get(0).getLongitude() - pos.getLatitude();
            float newTeta = (float) Math.toDegrees(Math.atan2(deltaLon, deltaLat));
            float x = (float) (mainActivity.getY() * Math.cos(Math.toRadians(rotate - newTeta)) -
                mainActivity.getX() * Math.sin(Math.toRadians(rotate - newTeta)));
            float y = (float) (mainActivity.getY() * Math.sin(Math.toRadians(rotate - newTeta)) +
                mainActivity.getX() * Math.cos(Math.toRadians(rotate - newTeta)));
            canvas.translate(x, -y);
            // The pivot is given in the translated coordinates and lands on the screen centre, so
            // the map turns around the middle of the view.
            canvas.rotate(rotate - newTeta, -x + canvas.getWidth() / 2.0f, (canvas.getHeight() / 2.0f) + y);
        } else {
            if (mainActivity.switchMeasureDistance != null && mainActivity.switchMeasureDistance.isChecked()) {
                canvas.translate(mainActivity.getY(), -mainActivity.getX());
                // In measure mode the map is never rotated; the pan is applied as it is.
                canvas.rotate(0, -mainActivity.getY() + canvas.getWidth() / 2.0f, mainActivity.getX() + canvas.getHeight() / 2.0f);
            } else {
                float x = (float) (mainActivity.getY() * Math.cos(Math.toRadians(rotate)) -
                    mainActivity.getX() * Math.sin(Math.toRadians(rotate)));
                float y = (float) (mainActivity.getY() * Math.sin(Math.toRadians(rotate)) +
                    mainActivity.getX() * Math.cos(Math.toRadians(rotate)));
                canvas.translate(x, -y);
                canvas.rotate(rotate, -x + canvas.getWidth() / 2.0f, (canvas.getHeight() / 2.0f) + y);
            }
        }

        // Centres on the target, or on the locked position in measure mode, when there is a target
        // or no usable grid; this branch also needs a GPS fix, on which it centres when there is
        // neither a target nor a locked position.
        if (position != null && (research != null || position.getSurfaceGridX() == null ||
                position.getSurfaceGridX().getPlacemarks().isEmpty() ||
                position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().isEmpty() ||
                position.getSurfaceGridX().getPlacemarks().get(0).getCoordinates().size() == 1) && pos != null) {
            if (mainActivity.switchMeasureDistance != null && mainActivity.switchMeasureDistance.isChecked() && mainActivity.posLock != null) {
                // Translating by w/2 minus the point's x and by h/2 plus its scaled latitude puts
                // that point at the view centre, since its canvas y is minus latitude times
                // scaleY.
                float longitude = -(float)(mainActivity.posLock.getLongitude() * scaleX - getWidth() / 2);
                float latitude = (float)(mainActivity.posLock.getLatitude() * scaleY + getHeight() / 2);
                canvas.translate(longitude, latitude);
            } else if (research != null) {
                float longitude = -(float) (research.getCoordinates().get(0).getLatitude() * scaleX - getWidth() / 2);
                float latitude = (float) (research.getCoordinates().get(0).getLongitude() * scaleY + getHeight() / 2);
                canvas.translate(longitude, latitude);
            } else {
                float longitude = -(float) (pos.getLongitude() * scaleX - getWidth() / 2);
                float latitude = (float) (pos.getLatitude() * scaleY + getHeight() / 2);
                canvas.translate(longitude, latitude);
            }
        } else if (position != null) {
            // Without a target, or with a usable grid: measure mode centres on the locked point,
            // or else on the fix; outside measure mode the bounding box is centred.
            if (mainActivity.switchMeasureDistance != null && mainActivity.switchMeasureDistance.isChecked() && (mainActivity.posLock != null || pos != null)) {
                if (mainActivity.posLock != null) {
                    float longitude = -(float) (mainActivity.posLock.getLongitude() * scaleX - getWidth() / 2);
                    float latitude = (float) (mainActivity.posLock.getLatitude() * scaleY + getHeight() / 2);
                    canvas.translate(longitude, latitude);
                } else if (pos != null) {
                    float longitude = -(float) (pos.getLongitude() * scaleX - getWidth() / 2);
                    float latitude = (float) (pos.getLatitude() * scaleY + getHeight() / 2);
                    canvas.translate(longitude, latitude);
                }
            } else {
                // Puts the middle of the position's bounding box at the view centre: x shifts by
                // w/2 minus the mean of left and right times scaleX, y by h/2 plus the mean of top
                // and bottom times scaleY. Left 0.001 and right 0.003 give a box middle x of 2600
                // and a shift of w/2 - 2600.
                float latitude0 = position.getLeft() * scaleX;
                float longitude0 = position.getTop() * scaleY;
                float latitudeDiff = position.getRight() * scaleX - latitude0;
                float longitudeDiff = position.getBottom() * scaleY - longitude0;
                float longitude = -(position.getLeft() * scaleX - canvas.getWidth() / 2.0f + latitudeDiff / 2);
                float latitude = position.getTop() * scaleY + canvas.getHeight() / 2.0f + longitudeDiff / 2;
                canvas.translate(longitude, latitude);
            }
        }
        // Tiles are drawn first so electrodes and icons appear over them; only keys with both a
        // bitmap and a rectangle are drawn, since a failed decode stores a null bitmap.
        if (mapSatellite != null && rectMapSatellite != null && preferences.getBoolean(MainActivity.SHOW_MAP, true)) {
            for (String key : mapSatellite.keySet()) {
                if (rectMapSatellite.containsKey(key) && mapSatellite.get(key) != null) {
                    canvas.drawBitmap(mapSatellite.get(key), null, rectMapSatellite.get(key), paint);
                }
            }
        }
        // Taken before any marker's save and restore, so it is the map-wide transform.
        matrix = canvas.getMatrix();
        if (position != null) {
            paint.setStyle(Paint.Style.FILL);
            if (position.getFullwaverElectrodes() != null) {
                // The selected placemark is not drawn here; its number and label go to textSearch1
                // and textSearch2 to be drawn at the target marker below. Labels are drawn only
                // when vRows has a row for the index.
                for (int i = 0; i < position.getFullwaverElectrodes().getPlacemarks().size(); i++) {
                    Placemark fw = position.getFullwaverElectrodes().getPlacemarks().get(i);
                    if (fw.isSelected() && MainActivity.vRows.size() > i && (mainActivity.switchMeasureDistance == null || !mainActivity.switchMeasureDistance.isChecked())) {
                        textSearch1 = String.valueOf(MainActivity.vRows.get(i).getNum());
                        textSearch2 = MainActivity.vRows.get(i).getEl();
                    } else {
                        canvas.save();
                        // Shifting by -sizeElem centres the 2 * sizeElem marker on the point; each
                        // text is drawn twice, white outline first, then fill.
                        canvas.translate((float) (fw.getCoordinates().get(0).getLatitude() * scaleX) - sizeElem,
                            (float) (-fw.getCoordinates().get(0).getLongitude() * scaleY) - sizeElem);
                        paint.setColor(Color.BLUE);
                        canvas.drawBitmap(fwBitmap, 0, 0, paint);
                        if (MainActivity.vRows.size() > i) {
                            canvas.drawText(String.valueOf(MainActivity.vRows.get(i).getNum()),
                                1, sizeElem - 1, paintStroke);
                            canvas.drawText(String.valueOf(MainActivity.vRows.get(i).getNum()),
                                1, sizeElem - 1, paint);
                            canvas.drawText(MainActivity.vRows.get(i).getEl(),
                                1, sizeElem * 2 - 1, paintStroke);
                            canvas.drawText(MainActivity.vRows.get(i).getEl(),
                                1, sizeElem * 2 - 1, paint);
                        }
                        canvas.restore();
                    }
                }
            }
            if (position.getCurrentElectrodes() != null) {
                for (int i = 0; i < position.getCurrentElectrodes().getPlacemarks().size(); i++) {
                    Placemark in = position.getCurrentElectrodes().getPlacemarks().get(i);
                    // Same steps for the current electrodes, with isInf choosing the orange marker
                    // and otherwise the red one.
                    if (in.isSelected() && (mainActivity.switchMeasureDistance == null || !mainActivity.switchMeasureDistance.isChecked())) {
                        textSearch1 = String.valueOf(MainActivity.inRows.get(i).getNum());
                        textSearch2 = MainActivity.inRows.get(i).getEl();
                    } else {
                        canvas.save();
                        canvas.translate((float) (in.getCoordinates().get(0).getLatitude() * scaleX) - sizeElem,
                            (float) -(in.getCoordinates().get(0).getLongitude() * scaleY) - sizeElem);
                        if (in.isInf()) {
                            paint.setColor(context.getResources().getColor(R.color.orange));
                            canvas.drawBitmap(caOnlyBitmap, 0, 0, paint);
                        } else {
                            paint.setColor(Color.RED);
                            canvas.drawBitmap(cacbBitmap, 0, 0, paint);
                        }
                        canvas.drawText(String.valueOf(MainActivity.inRows.get(i).getNum()),
                            1, sizeElem - 1, paintStroke);
                        canvas.drawText(String.valueOf(MainActivity.inRows.get(i).getNum()),
                            1, sizeElem - 1, paint);
                        canvas.drawText(MainActivity.inRows.get(i).getEl(),
                            1, sizeElem * 2 - 1, paintStroke);
                        canvas.drawText(MainActivity.inRows.get(i).getEl(),
                            1, sizeElem * 2 - 1, paint);
                        canvas.restore();
                    }
                }
            }
            // The target is drawn last of the markers, in grey with the selected marker and the
            // kept texts; when no selected electrode was met in this frame both texts stay empty.
            if (research != null && (mainActivity.switchMeasureDistance == null || !mainActivity.switchMeasureDistance.isChecked())) {
                paint.setColor(Color.GRAY);
                canvas.save();
                canvas.translate((float) (research.getCoordinates().get(0).getLatitude() * scaleX) - sizeElem,
                    (float) -(research.getCoordinates().get(0).getLongitude() * scaleY) - sizeElem);
                canvas.drawBitmap(selectedBitmap, 0, 0, paint);
                canvas.drawText(textSearch1,
                    1, sizeElem - 1, paintStroke);
                canvas.drawText(textSearch1,
                    1, sizeElem - 1, paint);
                canvas.drawText(textSearch2,
                    1, sizeElem * 2 - 1, paintStroke);
                canvas.drawText(textSearch2,
                    1, sizeElem * 2 - 1, paint);
                canvas.restore();
            }
            // Icons are centred on their point by subtracting half their width and height.
            if (mainActivity.posLock != null && mainActivity.switchMeasureDistance != null && mainActivity.switchMeasureDistance.isChecked()) {
                canvas.drawBitmap(positionLockBitmap, (float) (mainActivity.posLock.getLongitude() * scaleX) - positionLockBitmap.getWidth() / 2.0f,
                    -(float) (mainActivity.posLock.getLatitude() * scaleY) - positionLockBitmap.getHeight() / 2.0f, paint);
            }
            if (pos != null) {
                canvas.drawBitmap(positionBitmap, (float) (pos.getLongitude() * scaleX) - positionBitmap.getWidth() / 2.0f,
                    -(float) (pos.getLatitude() * scaleY) - positionBitmap.getHeight() / 2.0f, paint);
            }
            // The line from the fix runs to the target, or to the locked point in measure mode;
            // ACTIVATE_DIRECTION defaults to off.
            if (preferences.getBoolean(MainActivity.ACTIVATE_DIRECTION, false) && pos != null) {
                paint.setColor(Color.WHITE);
                if (research != null && (mainActivity.switchMeasureDistance == null || !mainActivity.switchMeasureDistance.isChecked())) {
                    canvas.drawLine((float) pos.getLongitude() * scaleX,
                        (float) -pos.getLatitude() * scaleY,
                        (float) (research.getCoordinates().get(0).getLatitude() * scaleX),
                        (float) -(research.getCoordinates().get(0).getLongitude() * scaleY), paint);
                } else if (mainActivity.posLock != null && mainActivity.switchMeasureDistance != null && mainActivity.switchMeasureDistance.isChecked()) {
                    canvas.drawLine((float) pos.getLongitude() * scaleX,
                        (float) -pos.getLatitude() * scaleY,
                        (float) (mainActivity.posLock.getLongitude() * scaleX),
                        (float) -(mainActivity.posLock.getLatitude() * scaleY), paint);
                }
            }
        }
    }

    /**
     * Multiplies the zoom by the pinch factor and keeps it within 0.03 to 10: zoom 8 pinched by
     * 1.5 becomes 12, then 10.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mainActivity.setZoom(mainActivity.getZoom() * detector.getScaleFactor());

            mainActivity.setZoom(Math.max(0.03f, Math.min(mainActivity.getZoom(), 10.0f)));
            invalidate();
            return true;
        }
    }

    /**
     * Prepares and draws one frame: when the zoom is exactly 1 it fits one, then rescales markers,
     * picks visible tiles and calls onDraw on the locked canvas. run is called directly from many
     * places, so most frames are drawn on the calling thread; start is used only once, in
     * surfaceCreated.
     */
    private class DrawingThread extends Thread {
        @SuppressLint("WrongCall")
        @Override
        public void run() {
            // A local canvas: run() is called both on this thread and directly on the UI thread,
            // so each call locks, draws and posts its own.
            Canvas canvas = null;
            try {
                canvas = mSurfaceHolder.lockCanvas();
                // The field is only read by surfaceChanged, to know that a frame has been locked.
                MapSurfaceView.this.canvas = canvas;
                if (canvas != null) {
                    // A zoom of exactly 1 means not yet fitted, and setPos sets it back to 1 after
                    // a move. With a fix and a target, the span between them fills a third of the
                    // view: width 1080 and a horizontal span of 120 give zoom 3. getZoom() is 1
                    // here, so zoom + getZoom() - 1 equals zoom.
                    if (position != null && pos != null && research != null && mainActivity.getZoom() == 1) {
                        float max1 = 0;
                        float max2 = 0;
                        double max3 = 0;
                        double max4 = 0;
                        // In measure mode the span runs between the fix and the locked point;
                        // without a locked point both spans stay 0.
                        if (mainActivity.switchMeasureDistance != null && mainActivity.switchMeasureDistance.isChecked()) {
                            if (mainActivity.posLock != null) {
                                if (mainActivity.posLock.getLongitude() >= pos.getLongitude()) {
                                    max1 = (float) (mainActivity.posLock.getLongitude() * scaleY);
                                    max3 = pos.getLongitude() * scaleY;
                                } else {
                                    max1 = (float) (pos.getLongitude() * scaleY);
                                    max3 = mainActivity.posLock.getLongitude() * scaleY;
                                }
                                if (mainActivity.posLock.getLatitude() <= pos.getLatitude()) {
                                    max2 = (float) (mainActivity.posLock.getLatitude() * scaleX);
                                    max4 = pos.getLatitude() * scaleX;
                                } else {
                                    max2 = (float) (pos.getLatitude() * scaleX);
                                    max4 = mainActivity.posLock.getLatitude() * scaleX;
                                }
                            }
                        } else {
                            // Horizontal bounds pair the target's getLatitude with the fix's
                            // longitude, matching the x mapping; each pair is ordered so the
                            // larger value goes to max1 or max2.
                            if (research.getCoordinates().get(0).getLatitude() >= pos.getLongitude()) {
                                max1 = (float) (research.getCoordinates().get(0).getLatitude() * scaleY);
                                max3 = pos.getLongitude() * scaleY;
                            } else {
                                max1 = (float) (pos.getLongitude() * scaleY);
                                max3 = research.getCoordinates().get(0).getLatitude() * scaleY;
                            }
                            if (research.getCoordinates().get(0).getLongitude() <= pos.getLatitude()) {
                                max2 = (float) (research.getCoordinates().get(0).getLongitude() * scaleX);
                                max4 = pos.getLatitude() * scaleX;
                            } else {
                                max2 = (float) (pos.getLatitude() * scaleX);
                                max4 = research.getCoordinates().get(0).getLongitude() * scaleX;
                            }
                        }
                        float latitude = (float) Math.abs(max1 - max3);
                        float longitude = (float) Math.abs(max2 - max4);
                        if (latitude > longitude) {
                            zoom = canvas.getWidth() / latitude / 3.0f;
                        } else {
                            zoom = canvas.getHeight() / longitude / 3.0f;
                        }
                        mainActivity.setZoom(zoom + mainActivity.getZoom() - 1);
                    } else if (position != null && mainActivity.getZoom() == 1) {
                        // Without a target the bounding box, padded by 20 canvas units, is fitted:
                        // a 500 by 300 box gives 520 against 320, so the zoom is width / 520,
                        // about 2.08 for a width of 1080.
                        float distanceLatitude = Math.abs(position.getRight() * scaleX - position.getLeft() * scaleX) + 20.0f;
                        float distanceLongitude = Math.abs(position.getBottom() * scaleY - position.getTop() * scaleY) + 20.0f;
                        if (distanceLatitude > distanceLongitude) {
                            zoom = canvas.getWidth() / distanceLatitude;
                        } else {
                            zoom = canvas.getHeight() / distanceLongitude;
                        }
                        mainActivity.setZoom(zoom + (mainActivity.getZoom() - 1));
                    }
                    // Clamped to the same 0.03 to 10 range as the pinch gesture.
                    if (mainActivity.getZoom() < 0.03f) {
                        mainActivity.setZoom(0.03f);
                    } else if (mainActivity.getZoom() > 10) {
                        mainActivity.setZoom(10);
                    }
                    // Scaling about the view centre before onDraw means every translation in
                    // onDraw, and the matrix it stores, include the zoom.
                    canvas.scale(mainActivity.getZoom(), mainActivity.getZoom(), getWidth() / 2.0f, getHeight() / 2.0f);
                    // Marker size in canvas units shrinks as the zoom grows, so 2 * sizeElem *
                    // zoom stays near 40 pixels until the floor of 9: zoom 2 gives 10, zoom 0.5
                    // gives 40, and zoom 4 gives 5, raised to 9.
                    sizeElem = (int)(20 / mainActivity.getZoom());
                    if (sizeElem < 9) {
                        sizeElem = 9;
                    }
                    // Rasterised again each frame at the new size; an OutOfMemoryError leaves the
                    // bitmaps not yet rebuilt at their previous size.
                    try {
                        fwBitmap = getBitmap(R.drawable.rect_fw);
                        fwBitmap = Bitmap.createScaledBitmap(fwBitmap, sizeElem * 2, sizeElem * 2, true);
                        cacbBitmap = getBitmap(R.drawable.rect_ca_cb);
                        cacbBitmap = Bitmap.createScaledBitmap(cacbBitmap, sizeElem * 2, sizeElem * 2, true);
                        caOnlyBitmap = getBitmap(R.drawable.rect_ca_only);
                        caOnlyBitmap = Bitmap.createScaledBitmap(caOnlyBitmap, sizeElem * 2, sizeElem * 2, true);
                        selectedBitmap = getBitmap(R.drawable.rect_selected);
                        selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, sizeElem * 2, sizeElem * 2, true);
                        positionBitmap = getBitmap(R.drawable.ic_gps_fixed_white_outline_black_24dp);
                        positionBitmap = Bitmap.createScaledBitmap(positionBitmap, sizeElem * 4, sizeElem * 4, true);
                        // onDraw draws the lock icon only in measure mode, so outside it the
                        // bitmap is recycled; it is rebuilt on the next frame in measure mode.
                        if (mainActivity.switchMeasureDistance != null && mainActivity.switchMeasureDistance.isChecked()) {
                            positionLockBitmap = getBitmap(R.drawable.ic_lock_white_outline_black_24dp);
                            positionLockBitmap = Bitmap.createScaledBitmap(positionLockBitmap, sizeElem * 3, sizeElem * 3, true);
                        } else if (positionLockBitmap != null && !positionLockBitmap.isRecycled()){
                            positionLockBitmap.recycle();
                        }
                    }
                    catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    // 2 / zoom keeps the label outline near 2 pixels on screen.
                    paintStroke.setStrokeWidth(2 / mainActivity.getZoom());
                    paintStroke.setTextSize(sizeElem - 0.2f);
                    paint.setTextSize(sizeElem - 0.2f);
                }
                synchronized (mSurfaceHolder) {
                    if (canvas != null) {
                        // Tile selection uses the matrix of the previous frame, so tiles appear
                        // only once a frame has been drawn.
                        if (matrix != null && preferences.getBoolean(MainActivity.SHOW_MAP, true)) {
                            Matrix inverse = new Matrix();
                            matrix.invert(inverse);
                            float width = canvas.getWidth();
                            float height = canvas.getHeight();
                            // The view rectangle mapped back into canvas units; the distance along
                            // its left edge, turned into coordinates, picks the tile level with
                            // zoomLevel.
                            RectF screen = new RectF(0, 0, width, height);
                            inverse.mapRect(screen);
                            double distance = Utils.calculateDistance(
                                    new Coordinate(screen.top / -scaleY, screen.left / scaleX),
                                    new Coordinate(screen.bottom / -scaleY,
                                            screen.left / scaleX));
                            int zoomTmp = zoomLevel(distance);
                            if (listFileMap == null) {
                                listFileMap = new TreeMap<>();
                            }
                            // When the wanted level has no tiles, finer levels are tried first, up
                            // to 20, then coarser ones down to 15: with tiles only at 18 and 19, a
                            // wanted 17 uses 18 and a wanted 20 uses 19.
                            List<String> list = listFileMap.get(zoomTmp);
                            if (list == null) {
                                for (int z = zoomTmp + 1; z <= 20; z++) {
                                    list = listFileMap.get(z);
                                    if (list != null) {
                                        break;
                                    }
                                }
                            }
                            if (list == null) {
                                for (int z = zoomTmp - 1; z >= 15; z--) {
                                    list = listFileMap.get(z);
                                    if (list != null) {
                                        break;
                                    }
                                }
                            }
                            if (list != null) {
                                // Bitmaps of other levels are dropped with their rectangles; tiles
                                // of the chosen level that left the view stay loaded.
                                List<String> listTmp = new ArrayList<>(mapSatellite.keySet());
                                for (String key : listTmp) {
                                    if (!list.contains(key)) {
                                        mapSatellite.remove(key);
                                        rectMapSatellite.remove(key);
                                    }
                                }
                                for (String filePath : list) {
                                    if (topLeft != null && topLeft.get(filePath) != null) {
                                        // Tile rectangle in canvas units: x from longitude times
                                        // scaleX, y from minus latitude times scaleY, so the
                                        // top-left corner gives the smaller y.
                                        RectF rect = new RectF((float) (topLeft.get(filePath).getLongitude() * scaleX),
                                            (float) -(topLeft.get(filePath).getLatitude() * scaleY),
                                            (float) (bottomRight.get(filePath).getLongitude() * scaleX),
                                            (float) -(bottomRight.get(filePath).getLatitude() * scaleY));
                                        // Adding or subtracting each side length back turns the
                                        // test into: skip the tile when its bottom is at or above
                                        // the view's top, its top at or below the view's bottom,
                                        // or likewise beyond the right or left; any overlap loads
                                        // it.
                                        if (!(rect.top + Math.abs(rect.top - rect.bottom) <= screen.top ||
                                            rect.bottom - Math.abs(rect.top - rect.bottom) >= screen.bottom ||
                                            rect.right - Math.abs(rect.right - rect.left) >= screen.right ||
                                            rect.left + Math.abs(rect.right - rect.left) <= screen.left)) {
                                            if (!mapSatellite.containsKey(filePath)) {
                                                try {
                                                    // Decoded once per path while it stays in
                                                    // mapSatellite; a failed decode stores null, which
                                                    // onDraw skips.
                                                    mapSatellite.put(filePath, BitmapFactory.decodeFile(filePath));
                                                    rectMapSatellite.put(filePath, rect);
                                                }
                                                catch (OutOfMemoryError e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // onDraw is called directly with the locked surface canvas; the WrongCall
                        // lint suppression covers this call.
                        MapSurfaceView.this.onDraw(canvas);
                    }
                }
            } finally {
                if (canvas != null) {
                    // Posted only when a canvas was locked; a null lock means the surface is not
                    // ready and nothing is shown.
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Mise à jour du dessin sur la surface.
     */
    public void updateCanvas() {
        // join waits for the started thread to finish its run and returns at once if that thread
        // was never started or has ended; the frame is then drawn on the calling thread.
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThread.run();
    }

    /**
     * Centre sur la position GPS.
     */
    public void resetPos() {
        // Setting the pan back to zero recentres the view as onDraw computes it; the zoom is kept.
        mainActivity.setX(0);
        mainActivity.setY(0);
        mThread.run();
    }

    /**
     * Définie la position GPS.
     * @param pos La position GPS.
     */
    public void setPos(Location pos) {
        // A move greater than 1.0, as Utils.calculateDistance measures it, resets zoom and pan, so
        // the next frame fits the view again; the first fix, with no previous one, changes
        // neither.
        if (pos != null && this.pos != null && 1.0 <
                Math.abs(Utils.calculateDistance(new Coordinate(pos.getLatitude(), pos.getLongitude()), new Coordinate(this.pos.getLatitude(), this.pos.getLongitude())))) {
            mainActivity.setZoom(1);
            mainActivity.setX(0);
            mainActivity.setY(0);
        }
        this.pos = pos;
        // With a target, the frame is redrawn only if updateDirection sees the angle change by
        // more than 5 degrees; without a target every fix redraws.
        if (research != null) {
            updateDistance();
            updateDirection(MainActivity.deg);
        } else {
            mThread.run();
        }
    }

    /**
     * Mise à jour de la direction de la boussole.
     * @param deg  Direction de la boussole.
     */
    public void updateDirection(float deg) {
        // Acts only with both a fix and a target. The image angle is 450 plus the bearing minus
        // the compass heading, modulo 360: bearing 30 and heading 100 give 20. Java's % keeps the
        // sign, so a sum of -100 stays -100.
        if (pos != null && research != null) {
            deg = (float) (450 + bearing(research.getCoordinates().get(0).getLongitude(), research.getCoordinates().get(0).getLatitude()) - deg) % 360;
            // A jump of more than 290 degrees, such as from 355 to 5, is set at once rather than
            // animated, which would spin the image almost a full turn.
            if (Math.abs(Math.abs(deg) - Math.abs(currentDegree)) > 290) {
                image.clearAnimation();
                image.setRotation(deg);
            } else {
                // The static rotation is reset so it does not add to the animation, which runs
                // from currentDegree to deg around the image centre and keeps its end state.
                image.setRotation(0);
                RotateAnimation ra =
                        new RotateAnimation(currentDegree, deg,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                                0.5f);
                ra.setDuration(210);
                ra.setFillAfter(true);
                image.startAnimation(ra);
            }
            currentDegree = deg;
            // The map is rotated and redrawn only when deg moves more than 5 degrees from lastDeg:
            // from 20, 24 does nothing and 26 redraws.
            if (Math.abs(deg - lastDeg) > 5) {
                lastDeg = deg;
                setRotate(deg);
                mThread.run();
            }
        }
    }

    /**
     * Needs a non-null research, whose first coordinate is read at once, and an image that already
     * holds a drawable. Shows 0 when there is no fix or the distance is NaN, with two decimals and
     * a '.' separator: 3.456 gives 3.46.
     */
    public void updateDistance() {
        double distances = calculateDistance(new Coordinate(research.getCoordinates().get(0).getLongitude(),
                research.getCoordinates().get(0).getLatitude()));
        if (Double.isNaN(distances)) {
            distances = 0;
        }
        String text = context.getString(R.string.distance) + " : " + String.format(Locale.UK,"%1.2f", distances) + "m";
        distance.setText(text);

        // Accuracy is shown only while there is a fix.
        if (pos != null) {
            text = context.getString(R.string.accuracy) + " : " + String.format(Locale.UK, "%1.2f", pos.getAccuracy()) + "m";
            precisionText.setText(text);
        }

        // Under 0.5 the image switches to the fixed-position drawable, otherwise to the compass;
        // comparing constant states sets a drawable only when it changes.
        if (distances < 0.5) {
            if (!image.getDrawable().getConstantState().equals(context.getResources().getDrawable(R.drawable.pos_fixed).getConstantState())) {
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.pos_fixed));
            }
        } else {
            if (!image.getDrawable().getConstantState().equals(context.getResources().getDrawable(R.drawable.compass).getConstantState())) {
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.compass));
            }
        }
    }

    /**
     * Angle at which the map was last rotated and redrawn; starts at 0.
     */
    private float lastDeg = 0;

    /**
     * Calcul de l'angle entre la position GPS et le point à chercher.
     * @param longitude  Longitude du point.
     * @param latitude   Latitude du point.
     * @return           Angle entre les deux points.
     */
    private double bearing(double longitude, double latitude) {
        // Needs a fix; passes the fix's latitude and longitude interleaved with the point's values
        // to Utils.angle and subtracts 90.
        return Utils.angle(pos.getLatitude(), longitude, pos.getLongitude(), latitude) - 90;
    }

    /**
     * Calcul la distance entre la position recherché et la position GPS.
     * @param t  Position recherché.
     * @return   La distance.
     */
    private double calculateDistance(Coordinate t) {
        // Without a fix the distance is 0.
        if (pos != null) {
            return Utils.calculateDistance(new Coordinate(pos.getLatitude(), pos.getLongitude()), t);
        }
        return 0;
    }

    /**
     * Dessine un point sur la surface de dessin.
     * @param latitude  Latitude.
     * @param longitude Longitude.
     * @param pCanvas     Surface de dessin.
     * @param paint     Paramètre du dessin.
     */
    private void drawPoint(float latitude, float longitude, Canvas pCanvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        // Circle of radius sizeElem, in the canvas's current units.
        pCanvas.drawCircle(latitude, longitude, sizeElem, paint);
    }

    private void drawSquare(float latitude, float longitude, Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        // Square of side 2 * sizeElem centred on the point.
        canvas.drawRect(latitude - sizeElem, longitude - sizeElem, latitude + sizeElem, longitude + sizeElem, paint);
    }

    /**
     * Dessin d'une ligne entre deux points.
     * @param points  Points des lignes.
     * @param pCanvas   Surface de dessin.
     * @param paint   Paramètre du dessin.
     * @throws Exception  Exception générale.
     */
    private void drawLine(List<Coordinate> points, Canvas pCanvas, Paint paint) throws Exception {
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width shrinks as either zoom grows: both at 1 give 0.5.
        paint.setStrokeWidth(1 / (zoom + mainActivity.getZoom()));
        pCanvas.drawPath(getPolygonPath(points), paint);
    }

    /**
     * Calcul de la position des points pour le dessin des lignes.
     * @param points  Points des lignes.
     * @return          Retourne l'objet Path à dessiner.
     * @throws Exception  Si la liste des points est null.
     */
    private Path getPolygonPath(List<Coordinate> points) throws Exception {

        // Each point's getLatitude becomes x and minus getLongitude becomes y, as for placemarks
        // in onDraw; an empty list throws IndexOutOfBoundsException at points.get(0), and one
        // point gives only a move.
        Path path = new Path();
        path.reset();

        path.moveTo((float) (points.get(0).getLatitude() * scaleX),
            (float) -(points.get(0).getLongitude() * scaleY));

        int c = 1;
        while (c < points.size()) {
            path.lineTo((float) (points.get(c).getLatitude() * scaleX),
                (float) -(points.get(c).getLongitude() * scaleY));
            c++;
        }
        return path;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once, so later surface creations draw by calling run on the
        // calling thread.
        if (mThread.getState() == Thread.State.NEW) {
            mThread.start();
        } else {
            mThread.run();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Redraws only once a frame has been locked before.
        if (canvas != null) {
            mThread.run();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Retries join until it returns without interruption, so surfaceDestroyed returns only
        // after the started thread has finished; an unstarted thread returns at once.
        boolean retry = true;
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
                //do nothing
            }
        }
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * True once at least one tile bitmap has been decoded.
     */
    public boolean mapExist() {
        return mapSatellite != null && !mapSatellite.isEmpty();
    }

    public void downloadMap() {
        setMapSatellite();
    }

    /**
     * forceUpdate true deletes each level's files and downloads them again when a network is
     * available.
     */
    public void downloadMap(boolean forceUpdate) {
        setMapSatellite(forceUpdate);
    }

    /**
     * These getters return the fields themselves, so callers share the live maps with the view.
     */
    public Map<String, Bitmap> getMapSatellite() {
        return mapSatellite;
    }

    public Map<String, Coordinate> getTopLeft() {
        return topLeft;
    }

    public Map<String, Coordinate> getBottomRight() {
        return bottomRight;
    }

    public Map<Integer, List<String>> getListFileMap() {
        return listFileMap;
    }

    public void setPosition(Position position) {
        // The target becomes the first selected fullwaver placemark, else the first selected
        // current placemark, else null. A load starts when no tile is decoded, none is running and
        // SHOW_MAP is on, then the view redraws. A null position only clears the field and keeps
        // the old target.
        this.position = position;
        if (this.position != null) {
            boolean found = false;
            if (position.getFullwaverElectrodes() != null) {
                for (Placemark fw : position.getFullwaverElectrodes().getPlacemarks()) {
                    if (fw.isSelected()) {
                        research = fw;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                if (position.getCurrentElectrodes() != null) {
                    for (Placemark c : position.getCurrentElectrodes().getPlacemarks()) {
                        if (c.isSelected()) {
                            research = c;
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                research = null;
            }
            if ((mapSatellite == null || mapSatellite.isEmpty()) && !updateMapRun && preferences.getBoolean(MainActivity.SHOW_MAP, true)) {
                setMapSatellite();
            }
            mThread.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A frame is drawn before the detectors handle the event, so it shows the state left by
        // the previous event. The gesture detector is called before retVal is tested, so it sees
        // every event even while the scale detector reports one handled.
        boolean result = false;
        mThread.run();
        boolean retVal = mScaleDetector.onTouchEvent(ev);
        if (mGestureDetector.onTouchEvent(ev) || retVal) {
            result = true;
        }
        return result || super.onTouchEvent(ev);
    }

}
