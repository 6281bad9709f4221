/*
 * Lets the user walk the folders of external storage and either hand a chosen file's path back to
 * the caller or write the open survey there as KML. onCreate reads the intent extras and picks the
 * start folder. It then calls show, which fills the entries list and the on-screen adapter side by
 * side. A tap goes through select, which opens a folder or, in open mode, returns the file with
 * finishWith. In save mode the button runs save, which builds the file name, writes
 * MainActivity.position into the folder on screen with writeKml, and returns the written path
 * through finishWith as well.
 */
package com.quavelor.iris.fullwave.activity;

import android.os.Bundle;
import android.os.Environment;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavelor.iris.fullwave.R;
import com.quavelor.iris.fullwave.modele.Coordinate;
import com.quavelor.iris.fullwave.modele.Document;
import com.quavelor.iris.fullwave.modele.Placemark;
import com.quavelor.iris.fullwave.modele.Position;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File browser started by MainActivity. In open mode (SELECTION_MODE 1) a tapped file is returned
 * in RESULT_PATH. In save mode (0) the open survey, MainActivity.position, is written as KML to
 * the current folder under the typed name.
 */
public class FileDialogActivity extends AppCompatActivity {

    /**
     * Read once when the class loads. It is the default start path, and the fallback folder when
     * the given one cannot be used.
     */
    public static final String ROOT = Environment.getExternalStorageDirectory().getPath();
    public static final String START_PATH = "START_PATH";
    public static final String FILTER_FILE_EXTENSION = "FILTER_FILE_EXTENSION";
    /**
     * Read as an int. 1, the default, lists matching files; any other value lists folders only.
     */
    public static final String FILTER_FILE_EXTENSION_ONLY = "FILTER_FILE_EXTENSION_ONLY";
    /**
     * Read as an int. 1, the default, means open mode; any other value means save mode.
     */
    public static final String SELECTION_MODE = "SELECTION_MODE";
    public static final String RESULT_PATH = "RESULT_PATH";

    /**
     * ParserXML files each nested Document by these names, in the order of the Position slots.
     */
    private static final String[] LAYER_NAMES = {"Target", "Fullwaver electrodes", "Current electrodes",
            "ReportPoint", "Grid label", "Grid label", "Surface Grid X", "Surface Grid Y"};

    /**
     * The folder on screen. show sets it, and save writes into it.
     */
    private File folder;
    /**
     * Row i of the adapter stands for entries.get(i), so show adds to both in the same order and
     * the item click looks its position up here.
     */
    private List<File> entries = new ArrayList<>();
    private List<String> extensions;
    private boolean showFiles;
    private boolean openMode;
    private ArrayAdapter<String> adapter;
    private EditText fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);

        Bundle extras = getIntent().getExtras();
        extensions = extras.getStringArrayList(FILTER_FILE_EXTENSION);
        showFiles = extras.getInt(FILTER_FILE_EXTENSION_ONLY, 1) == 1;
        openMode = extras.getInt(SELECTION_MODE, 1) == 1;

        fileName = findViewById(R.id.fileName);
        // Only save mode shows the name field and the save button.
        findViewById(R.id.saveLayout).setVisibility(openMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.saveButton).setOnClickListener(v -> save());

        // A file given as start path opens its folder and, in save mode, names the file to write.
        File start = new File(extras.getString(START_PATH, ROOT));
        // A start path that is not a folder, including one that does not exist, is taken as a
        // file. START_PATH ".../surveys/site.kml" fills the name with site.kml and opens surveys.
        if (!start.isDirectory()) {
            fileName.setText(start.getName());
            start = start.getParentFile();
        }
        // A bare file name has no parent, and the parent may itself be missing; in either case the
        // list starts at ROOT.
        if (start == null || !start.isDirectory())
            start = new File(ROOT);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.fileList);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, pos, id) -> select(entries.get(pos)));
        show(start);
    }

    /**
     * Lists the way up, the sub-folders, then the files with a filtered extension when files are
     * shown.
     */
    private void show(File dir) {
        folder = dir;
        ((TextView) findViewById(R.id.path)).setText(dir.getPath());
        entries.clear();
        adapter.clear();
        // The top folder has no parent, so it gets no up row.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add(getString(R.string.up));
        }
        // listFiles gives null for a folder it cannot read. An empty array still leaves the up
        // row, so the user can go back.
        File[] files = dir.listFiles();
        if (files == null)
            files = new File[0];
        // Files compare by path name, so within each pass the rows come in name order.
        Arrays.sort(files);
        // Two passes put every folder before every file. Entries b.kml, a (a folder) and c.txt
        // with extension ".kml" give the rows up, a/, b.kml.
        for (File f : files) {
            if (f.isDirectory()) {
                entries.add(f);
                adapter.add(f.getName() + "/");
            }
        }
        for (File f : files) {
            if (f.isFile() && showFiles && hasExtension(f)) {
                entries.add(f);
                adapter.add(f.getName());
            }
        }
    }

    /**
     * Returns true at the first extension that ends the name, ignoring case, so "SURVEY.KML"
     * matches ".kml". An empty extension list matches no file.
     */
    private boolean hasExtension(File f) {
        for (String extension : extensions) {
            if (f.getName().toLowerCase().endsWith(extension.toLowerCase()))
                return true;
        }
        return false;
    }

    private void select(File f) {
        // Folders open in both modes. A file tapped in save mode is ignored, because the name
        // there is typed.
        if (f.isDirectory()) {
            show(f);
        } else if (openMode) {
            finishWith(f);
        }
    }

    /**
     * The open path and the save path both leave through here, with RESULT_OK and the file path
     * under RESULT_PATH.
     */
    private void finishWith(File f) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_PATH, f.getPath());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void save() {
        // Trimmed so that a name made only of spaces counts as empty and is refused.
        String name = fileName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.file_name_needed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The suffix check ignores case: "site" becomes site.kml, and "site.KML" is kept as it is.
        if (!name.toLowerCase().endsWith(".kml"))
            name += ".kml";
        File out = new File(folder, name);
        try {
            writeKml(MainActivity.position, out);
        } catch (IOException e) {
            // On a write error the dialog stays open, so another name or folder can be tried.
            e.printStackTrace();
            Toast.makeText(this, R.string.cannot_write_file, Toast.LENGTH_SHORT).show();
            return;
        }
        finishWith(out);
    }

    /**
     * Writes the survey in the form ParserXML reads: a root Document with name and Snippet, then one
     * nested Document per non-null layer.
     */
    private static void writeKml(Position position, File out) throws IOException {
        // Slot i here is written under LAYER_NAMES[i], so both arrays must keep the same order.
        // The two grid labels share one name.
        Document[] layers = {position.getTarget(), position.getFullwaverElectrodes(), position.getCurrentElectrodes(),
                position.getReportPoint(), position.getGridLabel1(), position.getGridLabel2(),
                position.getSurfaceGridX(), position.getSurfaceGridY()};
        // The writer is closed, and so flushed, even when the serializer throws. FileOutputStream
        // replaces any existing file of that name.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(out), "UTF-8")) {
            XmlSerializer s = Xml.newSerializer();
            s.setOutput(writer);
            s.startDocument("UTF-8", null);
            s.startTag(null, "kml").attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
            s.startTag(null, "Document");
            text(s, "name", position.getName());
            text(s, "Snippet", position.getSnippet());
            // A null layer writes nothing, not even an empty Document.
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] == null)
                    continue;
                s.startTag(null, "Document");
                text(s, "name", LAYER_NAMES[i]);
                text(s, "visibility", String.valueOf(layers[i].getVisibility()));
                for (Placemark p : layers[i].getPlacemarks()) {
                    s.startTag(null, "Placemark");
                    text(s, "name", p.getName());
                    text(s, "visibility", String.valueOf(p.getVisibility()));
                    text(s, "description", p.getDescription());
                    // Only pole placemarks carry the style reference.
                    if (p.isInf())
                        text(s, "styleUrl", "#Ininfini");
                    // One coordinate makes a Point and any other count makes a LineString. A
                    // placemark with no coordinates gives a LineString with empty coordinates
                    // text.
                    String geometry = p.getCoordinates().size() == 1 ? "Point" : "LineString";
                    s.startTag(null, geometry);
                    // altitudeMode goes only into Points, and text leaves it out when it is null.
                    if (p.getCoordinates().size() == 1)
                        text(s, "altitudeMode", p.getAltitudeMode());
                    StringBuilder coordinates = new StringBuilder();
                    // Each coordinate is written as latitude,longitude,altitude from its fields as
                    // stored, joined by single spaces. Two points give "1.0,2.0,3.0 4.0,5.0,6.0".
                    for (Coordinate c : p.getCoordinates()) {
                        if (coordinates.length() > 0)
                            coordinates.append(' ');
                        coordinates.append(c.getLatitude()).append(',').append(c.getLongitude()).append(',').append(c.getAltitude());
                    }
                    text(s, "coordinates", coordinates.toString());
                    s.endTag(null, geometry);
                    s.endTag(null, "Placemark");
                }
                // Each endTag closes the most recently opened tag, so these must mirror the opens
                // above in reverse order.
                s.endTag(null, "Document");
            }
            s.endTag(null, "Document");
            s.endTag(null, "kml");
            s.endDocument();
        }
    }

    /**
     * A null value leaves the element out entirely, while an empty string still writes an empty
     * element.
     */
    private static void text(XmlSerializer s, String tag, String value) throws IOException {
        if (value != null)
            s.startTag(null, tag).text(value).endTag(null, tag);
    }
}
