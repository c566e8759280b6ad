package com.brilaRia.aghanimasnawa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings screen opened from the player screens' options menu. It holds the column-fitting
 * setting read by ScreenUtils.shouldFitColumns.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the whole content view, so the activity needs no layout file.
        if (savedInstanceState == null) {
            // A recreated activity gets its fragment back from the fragment manager
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Shows the preferences from R.xml.preferences.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // These preferences are saved in the default shared preferences, which is where
            // ScreenUtils reads the column setting.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
