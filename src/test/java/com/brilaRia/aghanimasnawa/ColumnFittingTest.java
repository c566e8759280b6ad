/*
 * Checks ColumnGridLayoutManager against the column-fitting setting. A list twice the reference
 * width is expected to get twice its requested span count while fitting is on, and the requested
 * count once the settings checkbox turns fitting off. The span count is taken after a layout pass,
 * which comes from idling the main looper.
 */
package com.brilaRia.aghanimasnawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnFittingTest {

    /** Shows a RecyclerView twice the reference width on the activity's screen, laid out. */
    private static RecyclerView showDoubleWidthList(Activity activity) {
        RecyclerView view = new RecyclerView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(
                2 * ScreenUtils.getReferenceWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the layout pass that gives the view its width.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Span count a track list asking for 1 column gets on an already laid-out double-width list. */
    private static int fittedSpanCount(Activity activity) {
        // The manager is attached only after layout, so the width is already known when it is set.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        showDoubleWidthList(activity).setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    public void fittingOnWidensColumnsNowOrAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Requested 1 column on twice the reference width, so 1 × 2 = 2 spans.
        assertEquals(2, fittedSpanCount(activity));

        // Attached before its first layout: kept until the layout pass gives it a width
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(
                2 * ScreenUtils.getReferenceWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // Nothing has been measured yet, so the requested count of 1 is kept.
        assertEquals(1, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, manager.getSpanCount());

        // Detached and attached again, as when switching tabs: fitted from the requested count
        activity.setContentView(new View(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(
                2 * ScreenUtils.getReferenceWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // 2, not 4: the count is fitted again from the requested 1, not from the current 2.
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void settingsCheckboxWrapsTitleAndTurnsFittingOff() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is the one SettingsActivity put in android.R.id.content.
        RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // The first row is the fit-columns checkbox, checked through its title below.
        View row = list.getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.pref_fit_columns_title), title.getText().toString());
        // A long title must wrap onto several lines rather than being cut to one.
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);

        // The setting is on by default, so one click turns it off.
        row.performClick();
        assertFalse(ScreenUtils.shouldFitColumns(activity));
        // With fitting off, the same double-width list keeps the requested 1 column.
        assertEquals(1, fittedSpanCount(activity));
    }
}
