/*
 * Keeps a text field to whole numbers between min and max, both included.
 */
package com.quavelor.iris.fullwave.modele;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting text is not a whole number within [min, max].
 */
public class MinMaxFilter implements InputFilter {

    private int min;
    private int max;

    public MinMaxFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit. Dest "3" with "1" typed at the end
        // gives "31".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max)
                return null;
        } catch (NumberFormatException ignored) {
        }
        // An empty return drops the typed text, but the replaced part of dest is still removed. A
        // refused setText therefore leaves the field empty, and a result with no digits fails to
        // parse and is refused too.
        return "";
    }
}
