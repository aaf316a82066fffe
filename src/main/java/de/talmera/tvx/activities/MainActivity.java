/*
 * Runs the app's single screen: onCreate builds a logger, preferences and a TVXHostController,
 * registers the activity with TVXGlobal as the TVXManager, and has the controller put its browser
 * into the webhost frame. Lifecycle callbacks go to the controller in a fixed order, and the log
 * is saved at every pause and read back at creation. The manager methods either return state at
 * once or post their work with runOnUiThread. Asynchronous results, such as whether a link opened,
 * go back to the page through triggerCallback.
 */
package de.talmera.tvx.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.talmera.tvx.BuildConfig;
import de.talmera.tvx.R;
import de.talmera.tvx.common.TVXDeviceInfo;
import de.talmera.tvx.common.TVXGlobal;
import de.talmera.tvx.common.TVXLogger;
import de.talmera.tvx.common.TVXManager;
import de.talmera.tvx.common.TVXPreferences;
import de.talmera.tvx.common.TVXTools;
import de.talmera.tvx.web.TVXHostController;

import org.json.JSONObject;

/**
 * The main screen: hosts the web app in a WebView and answers its TVXHost bridge. The bridge calls
 * from its own thread, so everything that touches views, dialogs or the WebView runs on the UI thread.
 */
public class MainActivity extends Activity implements TVXManager {
    private TVXLogger mLogger = null;
    private TVXPreferences mPreferences = null;
    private TVXHostController mController = null;
    private FrameLayout mWebHost = null;
    /**
     * True from onResume until onPause. isActive hands it to the bridge, which is how the page
     * tells whether the screen is in front.
     */
    private boolean mActive = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.main);
        // Looked up before setupBrowser below, which places the controller's browser inside this
        // frame and gets it back in onDestroy.
        this.mWebHost = findViewById(R.id.webhost);
        this.mLogger = new TVXLogger(this);
        this.mPreferences = new TVXPreferences(this);
        this.mController = new TVXHostController(this);
        // Makes this activity reachable through TVXGlobal for as long as it lives; onDestroy
        // unregisters it before the super call.
        TVXGlobal.registerManager(this);
        // Restores the log that an earlier onPause saved, so lines from a previous run show again
        // after the app restarts.
        this.mLogger.loadLog();
        this.mController.setupBrowser(this.mWebHost);
        // Turns the launching intent's extras into the page's start parameter before the first
        // onResume, whose checkUrl then loads the page with it.
        setStartParameter(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the new extras, not the
        // launch ones.
        setIntent(intent);
        // The next onResume's checkUrl restarts the page with the new start parameter.
        setStartParameter(intent);
    }

    private void setStartParameter(Intent intent) {
        try {
            // createJsonExtra returns null for a null intent or one without extras, and the
            // controller then gets null, so the page loads with no start query.
            JSONObject extra = TVXTools.createJsonExtra(intent);
            this.mController.setStartParameter(extra != null ? extra.toString() : null);
        } catch (Throwable e) {
            // Any failure is logged instead of thrown, so a bad extra cannot stop onCreate or
            // onNewIntent.
            this.mLogger.error("Create start parameter failed: " + TVXTools.createExceptionMessage(e));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mActive changes before the controller is told, here and in onPause, so isActive already
        // matches the new state while the controller does its resume or pause work.
        this.mActive = true;
        this.mController.onResume();
        this.mController.checkUrl();
    }

    @Override
    protected void onPause() {
        this.mActive = false;
        this.mController.onPause();
        // Saved on every pause because a paused activity may be killed without onDestroy;
        // onCreate's loadLog reads this file back.
        this.mLogger.saveLog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The controller goes first while its browser still exists, so it can still send
        // app:destroy to the page before disposeBrowser takes the WebView away.
        this.mController.onDestroy();
        this.mController.disposeBrowser(this.mWebHost);
        TVXGlobal.unregisterManager(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back() returns true when the controller used the key, by closing a custom view, calling
        // the page's back handler or going back in history. Only when it returns false does the
        // activity's default back close the screen.
        if (!this.mController.back()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // A page with an options handler gets the menu key, and the native menu stays closed.
        if (keyCode == KeyEvent.KEYCODE_MENU && this.mController.handleOptions()) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_log) {
            showLog(null);
            return true;
        } else if (itemId == R.id.action_restart) {
            showRestart();
            return true;
        } else if (itemId == R.id.action_exit) {
            showExit();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public Activity getMainActivity() {
        return this;
    }

    @Override
    public TVXPreferences getPreferences() {
        return this.mPreferences;
    }

    @Override
    public TVXLogger getLogger() {
        return this.mLogger;
    }

    @Override
    public TVXDeviceInfo getDeviceInfo() {
        return TVXDeviceInfo.createOwnDeviceInfo(this);
    }

    @Override
    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public boolean isActive() {
        return this.mActive;
    }

    @Override
    public void showOptions() {
        // The switch positions 0 to 5 must follow the order of R.array.app_options; an index
        // outside that range does nothing.
        runOnUiThread(() -> new AlertDialog.Builder(this).setItems(R.array.app_options, (dialog, which) -> {
            switch (which) {
                case 0: this.mController.reload(); break;
                case 1: showRestart(); break;
                case 2: showLog(null); break;
                case 3: showSettings(); break;
                case 4: showAbout(); break;
                case 5: showExit(); break;
            }
        }).show());
    }

    @Override
    public void showSettings() {
        runOnUiThread(() -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Override
    public void showLog(String logType) {
        // logType travels as the "type" extra. The menu and the options dialog pass null.
        runOnUiThread(() -> startActivity(new Intent(this, LogActivity.class).putExtra("type", logType)));
    }

    @Override
    public void showAbout() {
        // The message joins version name and code with the controller's browser information on a
        // second line.
        runOnUiThread(() -> new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage("Version " + getVersionName() + " (" + getVersionCode() + ")\n" + this.mController.getBrowserInfo())
                .setPositiveButton(R.string.action_ok, null).show());
    }

    /**
     * Shows an OK/Cancel dialog and runs action only on OK; Cancel or dismissing it does nothing.
     * The action runs from the click on the UI thread, so the runOnUiThread inside restart and
     * exit runs it at once.
     */
    private void confirm(int messageId, Runnable action) {
        runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(messageId)
                .setPositiveButton(R.string.action_ok, (dialog, which) -> action.run())
                .setNegativeButton(R.string.action_cancel, null).show());
    }

    @Override
    public void showRestart() {
        confirm(R.string.dialog_restart, this::restart);
    }

    @Override
    public void restart() {
        // After a confirmed restart the page loads again without the ?start= query.
        runOnUiThread(() -> this.mController.restart());
    }

    @Override
    public void showExit() {
        confirm(R.string.dialog_exit, this::exit);
    }

    @Override
    public void exit() {
        runOnUiThread(this::finish);
    }

    @Override
    public void startLoadingProgress() {
        // The progress bar is looked up on each call instead of being kept in a field.
        runOnUiThread(() -> findViewById(R.id.progress_bar).setVisibility(View.VISIBLE));
    }

    @Override
    public void finishLoadingProgress() {
        runOnUiThread(() -> findViewById(R.id.progress_bar).setVisibility(View.GONE));
    }

    @Override
    public String getCurrentUrl() {
        return this.mController.getCurrentUrl();
    }

    @Override
    public void openLink(String url, String callbackId) {
        runOnUiThread(() -> {
            try {
                // callbackId names the page's JavaScript function. It gets "success" with null
                // data once startActivity returns.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                triggerCallback(callbackId, "success", null);
            } catch (Throwable e) {
                this.mLogger.error("Open link failed: " + TVXTools.createExceptionMessage(e));
                // When no app can handle the URL or startActivity throws for another reason, the
                // page gets "error" with the class and message of the exception. The failure is
                // logged too.
                triggerCallback(callbackId, "error", TVXTools.createExceptionMessage(e));
            }
        });
    }

    @Override
    public void clearCache() {
        runOnUiThread(() -> this.mController.clearCache());
    }

    @Override
    public void clearHistory() {
        runOnUiThread(() -> this.mController.clearHistory());
    }

    @Override
    public void triggerEvent(String eventName, String data) {
        runOnUiThread(() -> this.mController.triggerEvent(eventName, data));
    }

    @Override
    public void triggerCallback(String callbackId, String callbackStatus, String callbackData) {
        runOnUiThread(() -> this.mController.triggerCallback(callbackId, callbackStatus, callbackData));
    }

    @Override
    public void launchApplication(String applicationId, String applicationUrl) {
        runOnUiThread(() -> {
            try {
                // With a non-empty URL, a VIEW intent for that URI is limited to the given
                // package. With a null or empty URL, the package's own launcher intent is used.
                Intent intent = applicationUrl != null && applicationUrl.length() > 0
                        ? new Intent(Intent.ACTION_VIEW, Uri.parse(applicationUrl)).setPackage(applicationId)
                        : getPackageManager().getLaunchIntentForPackage(applicationId);
                // getLaunchIntentForPackage gives null for a package that is not installed or has
                // no launcher. Throwing here sends that case into the same log and toast as a
                // failed start.
                if (intent == null) {
                    throw new ActivityNotFoundException("No launch intent for " + applicationId);
                }
                startActivity(intent);
            } catch (Throwable e) {
                this.mLogger.error("Launch application failed: " + TVXTools.createExceptionMessage(e));
                showMessage("Application not found: " + applicationId);
            }
        });
    }

    @Override
    public boolean processGeolocation(String origin) {
        // The preference is read for each request, so a change in settings applies at the next
        // prompt without a restart. Each answer is logged with its origin.
        boolean allow = this.mPreferences.accessGeolocation();
        this.mLogger.info("Geolocation " + (allow ? "allowed" : "denied") + ": " + origin);
        return allow;
    }

    @Override
    public void showMessage(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    @Override
    public void clearLog(String logType) {
        // Runs on the calling thread, unlike the manager methods that post to the UI thread.
        this.mLogger.clear(logType);
    }
}
