/*
 * Writes the positions of the rows in MainActivity's static lists to a text file on a background
 * thread, in one of three layouts picked by TypeFileExport. The constructor builds the output path
 * by swapping the given file's extension for a suffix tied to the layout. doInBackground recreates
 * that file and hands it to one write method, and onPostExecute shows the outcome and path in a
 * toast. Every coordinate goes through setAccurancySpacing, so the rounding preference is read at
 * write time.
 */
package com.quavelor.iris.fullwave.modele;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quavelor.iris.fullwave.R;
import com.quavelor.iris.fullwave.activity.MainActivity;
import com.quavelor.iris.fullwave.activity.Row;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class ExportTxtFile extends AsyncTask<Object, Integer, Boolean> {

    private File file = null;
    private TypeFileExport typeFileExport = null;
    private Context context = null;
    private SharedPreferences preferences;

    public enum TypeFileExport {
        POSITION,
        MODIF_NODE_POSITION,
        POSITION_FULLWAVE_VIEWER
    }

    public ExportTxtFile(Context context, File file, TypeFileExport typeFileExport) {
        this.typeFileExport = typeFileExport;
        this.context = context;
        if (typeFileExport == TypeFileExport.POSITION) {
            this.file = new File(setFilePathForceExtension(file.getPath(), "_position.txt"));
        } else if (typeFileExport == TypeFileExport.MODIF_NODE_POSITION) {
            this.file = new File(setFilePathForceExtension(file.getPath(), "_modif_node_position.txt"));
        } else if (typeFileExport == TypeFileExport.POSITION_FULLWAVE_VIEWER) {
            this.file = new File(setFilePathForceExtension(file.getPath(), "_position_fullwave_viewer.txt"));
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Cuts at the last dot and appends the suffix, so "/sdcard/site.kml" with "_position.txt"
     * gives "/sdcard/site_position.txt"; a path with no dot, or whose only dot is its first
     * character, keeps its full text.
     */
    private String setFilePathForceExtension(String path, String extension) {
        if (path.lastIndexOf(".") > 0) {
            path = path.substring(0, path.lastIndexOf("."));
        }
        path += extension;
        path = path.trim();
        return path;
    }

    @Override
    protected Boolean doInBackground(Object... params) {

        OutputStream out = null;
        BufferedOutputStream buf = null;
        try {
            if (file.exists())
                file.delete();
            out = new FileOutputStream(file);
            // With a 64-byte buffer, bytes reach the file in small chunks, so a failure midway
            // leaves the lines written before it.
            buf = new BufferedOutputStream(out, 64);

            if (typeFileExport == TypeFileExport.POSITION)
                writePosition(buf);
            else if (typeFileExport == TypeFileExport.MODIF_NODE_POSITION)
                writeModifPosition(buf);
            else if (typeFileExport == TypeFileExport.POSITION_FULLWAVE_VIEWER)
                writePositionFullwaveViewer(buf);

            buf.flush();
            buf.close();
        } catch (Exception e) {
            // On failure the bytes already buffered are still flushed and closed, which the
            // partial-save toast relies on; false is returned whether or not this cleanup
            // succeeds.
            if (buf != null)
                try {
                    buf.flush();
                    buf.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return false;
                }
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result == false)
            Toast.makeText(context, context.getString(R.string.export_error) + " " + context.getString(R.string.file_partially_save) + "\n" + file.getPath(), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, context.getString(R.string.export_terminated) + " " + context.getString(R.string.file_save) + "\n" + file.getPath(), Toast.LENGTH_LONG).show();
    }

    /**
     * Each row is matched to the original with the same number and el by a linear scan, then
     * written as original X,Y,Z followed by current X,Y,Z, e.g. "FW3-A,10,20,5,11,20,5".
     */
    private void writeModifPosition(BufferedOutputStream buf) throws IOException {
        writeLine(buf, "#,X,Y,Z,NewX,NewY,NewZ");
        Row originR = null;
        for (Row r : MainActivity.vRows) {
            originR = null;
            for (Row orgR : MainActivity.originVRows) {
                if (orgR.getNum() == r.getNum() && orgR.getEl().equals(r.getEl())) {
                    originR = orgR;
                    break;
                }
            }
            // With no original counterpart, the current coordinates fill both column groups, so
            // the row reads as unmoved.
            if (originR != null)
                writeLine(buf, "FW" + r.getNum() + "-" + r.getEl() + "," + xyz(originR) + "," + xyz(r));
            else
                writeLine(buf, "FW" + r.getNum() + "-" + r.getEl() + "," + xyz(r) + "," + xyz(r));
        }

        for (Row r : MainActivity.inRows) {
            originR = null;
            for (Row orgR : MainActivity.originInRows) {
                if (orgR.getNum() == r.getNum() && orgR.getEl().equals(r.getEl())) {
                    originR = orgR;
                    break;
                }
            }
            if (originR != null)
                writeLine(buf, r.getEl() + r.getNum() + "," + xyz(originR) + "," + xyz(r));
            else
                writeLine(buf, r.getEl() + r.getNum() + "," + xyz(r) + "," + xyz(r));
        }
    }

    /**
     * No header, inRows before vRows, X and Y only; number 7 pads to "0007" and an inRows el
     * "ELEC" becomes "Elec". An empty el makes substring throw, which doInBackground catches and
     * reports as failure.
     */
    private void writePositionFullwaveViewer(BufferedOutputStream buf) throws IOException {
        for (Row r : MainActivity.inRows)
            writeLine(buf, "IN" + String.format(Locale.UK, "%04d", r.getNum()) + "@000000_000000_" + r.getEl().substring(0, 1).toUpperCase() + r.getEl().substring(1).toLowerCase() + "," + xy(r));
        for (Row r : MainActivity.vRows)
            writeLine(buf, "VP" + String.format(Locale.UK, "%04d", r.getNum()) + "@000000_000000_" + r.getEl() + "," + xy(r));
    }

    private void writePosition(BufferedOutputStream buf) throws IOException {
        writeLine(buf, "#,X,Y,Z");
        for (Row r : MainActivity.vRows)
            writeLine(buf, "FW" + r.getNum() + "-" + r.getEl() + "," + xyz(r));
        for (Row r : MainActivity.inRows)
            writeLine(buf, r.getEl() + r.getNum() + "," + xyz(r));
    }

    private String xyz(Row r) {
        return setAccurancySpacing(r.getX()) + "," + setAccurancySpacing(r.getY()) + "," + setAccurancySpacing(r.getZ());
    }

    private String xy(Row r){
        return setAccurancySpacing(r.getX()) + "," + setAccurancySpacing(r.getY());
    }

    /**
     * The stored int is an ordinal into AccuracySpacing, defaulting to M, and one out of range
     * throws. A factor of 1 gives a whole number with no decimal point; otherwise the value is
     * scaled, rounded and divided back, so 12.3456 with 100 gives 1235 / 100.0 = "12.35".
     */
    private String setAccurancySpacing(double value) {
        double around = MainActivity.AccuracySpacing.values()[preferences.getInt(MainActivity.ACCURACY_SPACING, MainActivity.AccuracySpacing.M.ordinal())].getAccuracy();
        if (around == 1)
            return String.valueOf(Math.round(value));
        else
            return String.valueOf(Math.round(value * around) / around);
    }

    private void writeLine(BufferedOutputStream buf, String str) throws IOException {
        // getBytes uses the platform default charset, and each line ends with a bare LF.
        buf.write(str.getBytes());
        buf.write('\n');
    }
}
