/*
 * Reads app settings from the main activity's default shared preferences, currently just whether
 * geolocation access is allowed.
 */
package de.talmera.tvx.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TVXPreferences {
	// Geolocation
	public static final String PROPERTY_GEOLOCATION = "geolocation";
	public static final boolean PROPERTY_GEOLOCATION_DEFAULT = true;

    // Calling manager
	private final TVXManager mManager;
	
	// Shared preferences
	private SharedPreferences mSharedPrefs = null;

    // Constructor
	public TVXPreferences(TVXManager manager) {
		mManager = manager;

		// The manager must already return its main activity when this constructor runs.
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(manager.getMainActivity());
	}

    // Check if geolocation access is allowed
    public boolean accessGeolocation() {
        // An unset value counts as allowed.
        return mSharedPrefs.getBoolean(PROPERTY_GEOLOCATION, PROPERTY_GEOLOCATION_DEFAULT);
    }

}
