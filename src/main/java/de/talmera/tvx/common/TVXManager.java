package de.talmera.tvx.common;

import android.app.Activity;

/**
 * Host contract used by the common classes. TVXLogger and TVXPreferences need getMainActivity for
 * the files directory and default preferences, and TVXGlobal forwards logging, messages and log
 * clearing to the registered implementation.
 */
public interface TVXManager {
	// Get main activity
	public Activity getMainActivity();

	// Get preferences
	public TVXPreferences getPreferences();

	// Get logger
	public TVXLogger getLogger();
	
	// Get device info
	public TVXDeviceInfo getDeviceInfo();

	// Get version code
	public int getVersionCode();

	// Get version name
	public String getVersionName();
	
	// Check if manager is active
	public boolean isActive();

	// Show options
	public void showOptions();

	// Show settings
	public void showSettings();

	// Show log
	public void showLog(String logType);

	// Show about
	public void showAbout();
	
	// Show restart
	public void showRestart();

	// Restart app
	public void restart();

	// Show exit
	public void showExit();

	// Exit app
	public void exit();

	// Start loading progress
	public void startLoadingProgress();

	// Finish loading progress
	public void finishLoadingProgress();

	// Get current URL
	public String getCurrentUrl();

	// Open link
	public void openLink(String url, String callbackId);

	// Clear cache
	public void clearCache();

	// Clear history
	public void clearHistory();

	// Trigger custom TVX event
	public void triggerEvent(String eventName, String data);

	// Trigger callback
	public void triggerCallback(String callbackId, String callbackStatus, String callbackData);
	
	// Launch application
	public void launchApplication(String applicationId, String applicationUrl);
	
	// Process geolocation
	public boolean processGeolocation(String origin);

	// Display message
	public void showMessage(String message);

	// Clear log
	public void clearLog(String logType);
}
