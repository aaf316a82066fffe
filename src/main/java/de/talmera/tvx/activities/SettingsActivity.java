package de.talmera.tvx.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.talmera.tvx.R;

/**
 * The settings screen: the preferences that TVXPreferences reads.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
