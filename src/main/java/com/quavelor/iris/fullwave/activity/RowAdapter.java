/*
 * Fills each list item with a Row's number, x, y, z, el and position. x and y are rounded to the
 * spacing accuracy from preferences, and the position is formatted according to the GPS
 * preference. Recycled views keep their lookups in a RowViewHolder stored as the view tag. The row
 * at posSelected is highlighted by matching with Row.equals, so any other row with identical
 * values is highlighted too. remove clears the selection, and setGpsPref redraws the list in the
 * new format.
 */
package com.quavelor.iris.fullwave.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavelor.iris.fullwave.R;
import com.quavelor.iris.fullwave.activity.MainActivity.AccuracySpacing;
import com.quavelor.iris.fullwave.activity.MainActivity.GPSPref;
import com.quavelor.iris.fullwave.modele.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Data collection adapter
 */
public class RowAdapter extends ArrayAdapter<Row> {

    private List<Row> rowList;
    private GPSPref gpsPref;
    /**
     * Index into rowList of the highlighted row, or -1 for none.
     */
    private int posSelected;
    /**
     * Multiplier used to round x and y: getAccuracy of the stored AccuracySpacing, with M as the
     * default.
     */
    private double around;

    /**
     * Constructor
     *
     * @param context the context
     * @param rows list of row
     */
    public RowAdapter(@NonNull Context context, @NonNull List<Row> rows, int posSelected, GPSPref gpsPref) {
        super(context, 0, rows);
        rowList = rows;
        this.posSelected = posSelected;
        this.gpsPref = gpsPref;
        // Get Preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved int is an AccuracySpacing ordinal, defaulting to M's ordinal.
        around = AccuracySpacing.values()[preferences.getInt(MainActivity.ACCURACY_SPACING, AccuracySpacing.M.ordinal())].getAccuracy();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A view is inflated only when there is none to recycle, and its holder is built once and
        // then reused through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, parent, false);
        }
        RowViewHolder viewHolder = (RowViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new RowViewHolder();
            viewHolder.num = convertView.findViewById(R.id.num);
            viewHolder.x = convertView.findViewById(R.id.x);
            viewHolder.y = convertView.findViewById(R.id.y);
            viewHolder.z = convertView.findViewById(R.id.z);
            viewHolder.el = convertView.findViewById(R.id.el);
            viewHolder.gps = convertView.findViewById(R.id.gps);
            convertView.setTag(viewHolder);
        }
        Row row = getItem(position);

        // Set a background color on selected row
        if (posSelected != -1) {
            // Matches by value rather than by position, so the highlight follows rows equal to the
            // selected one.
            if (rowList.get(posSelected).equals(row)) {
                convertView.setBackgroundResource(R.color.colorAccent);
            } else {
                // Recycled views must have their background cleared, or an old highlight would
                // show on a different row.
                convertView.setBackground(null);
            }
        } else {
            convertView.setBackground(null);
        }

        // Set datas
        viewHolder.num.setText(String.valueOf(row.getNum()));
        viewHolder.el.setText(row.getEl());
        // With around 1, Math.round gives a long shown without decimals, so 12.6 shows as 13.
        // Otherwise the value is scaled, rounded and divided back: with around 10, 12.34 becomes
        // 123.4, rounds to 123 and shows as 12.3.
        if (around == 1) {
            viewHolder.x.setText(String.valueOf(Math.round(row.getX())));
            viewHolder.y.setText(String.valueOf(Math.round(row.getY())));
        } else {
            viewHolder.x.setText(String.valueOf(Math.round(row.getX() * around) / around));
            viewHolder.y.setText(String.valueOf(Math.round(row.getY() * around) / around));
        }
        // z keeps two decimals the same way: 1.234 becomes 123.4, rounds to 123 and shows as 1.23.
        viewHolder.z.setText(String.valueOf(Math.round(row.getZ() * 100d) / 100d));
        if (gpsPref == GPSPref.LAT_LONG_DECIMAL)
            viewHolder.gps.setText(String.format(Locale.US, "%1.6f %2.6f", row.getLatitude(), row.getLongitude()));
        else if (gpsPref == GPSPref.UTM)
            viewHolder.gps.setText(Utils.dec2UTM(row.getLatitude(), row.getLongitude()));

        return convertView;
    }

    @Override
    public void remove(@Nullable Row object) {
        // Removes by equals from the backing list and drops the selection, since indexes may
        // shift, then redraws.
        rowList.remove(object);
        posSelected = -1;
        notifyDataSetChanged();
    }

    /**
     * Private class to optimize ArrayAdapter
     */
    private class RowViewHolder {
        /**
         * Lookups filled once per inflated view, so getView skips findViewById on recycled views.
         */
        public TextView num;
        TextView x;
        TextView y;
        TextView z;
        TextView el;
        TextView gps;
    }

    /**
     * Set the gps pref
     *
     * @param gpsPref the pref
     */
    public void setGpsPref(final GPSPref gpsPref) {
        // notifyDataSetChanged makes every visible row redraw its position in the new format.
        this.gpsPref = gpsPref;
        notifyDataSetChanged();
    }
}
