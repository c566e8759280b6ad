package com.brilaRia.aghanimasnawa;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Screen measures and the column-fitting setting used by ColumnGridLayoutManager.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Returns whether track lists fit their column count to the screen width. This is the
     * CustomCheckboxPreference on the settings screen, on until the user turns it off.
     */
    public static boolean shouldFitColumns(Context context) {
        // A missing key reads as true, so fitting is on before the setting was ever saved.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_fit_columns_key), true);
    }

    /**
     * Returns the width in pixels, on this device, of the screen width the layouts were designed
     * for (R.dimen.reference_width, a portrait phone).
     */
    public static int getReferenceWidth(Context context) {
        // Rounded to whole pixels. For example, 100dp at density 1.5 gives 150.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
