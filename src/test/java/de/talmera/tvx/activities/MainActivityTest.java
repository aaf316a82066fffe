/*
 * Drives MainActivity under Robolectric through the same bridge object that the page gets, and
 * reads the effects off the shadow WebView: the last loaded URL, the last evaluated JavaScript,
 * and counts of calls. start(intent) builds a new activity and resets mActivity, mWebView and
 * mHost, so a test that starts twice works on the second instance. Dialogs come from the latest
 * shadow AlertDialog, started activities from the shadow activity's queue, and toasts from
 * ShadowToast.
 */
package de.talmera.tvx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import de.talmera.tvx.R;
import de.talmera.tvx.web.TVXHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  /**
   * The bare page URL. A launch with extras loads PAGE plus ?start= and the URL-encoded JSON of
   * the extras.
   */
  private static final String PAGE = "file:///android_asset/app/index.html";

  private ActivityController<MainActivity> mController;
  private MainActivity mActivity;
  private WebView mWebView;
  private TVXHost mHost;

  private void start(Intent intent)
  {
    mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
    mActivity = mController.get();
    mWebView = (WebView)((FrameLayout)mActivity.findViewById(R.id.webhost)).getChildAt(0);
    // Fetched by its JavaScript name, as the page's script would reach it.
    mHost = (TVXHost)web().getJavascriptInterface(TVXHost.JS_NAME);
  }

  private void start()
  {
    start(new Intent(Intent.ACTION_MAIN));
  }

  private ShadowWebView web()
  {
    return shadowOf(mWebView);
  }

  private String log()
  {
    return mActivity.getLogger().getLog(null);
  }

  private Intent nextStarted()
  {
    // Returns and removes one started intent, or null when none is left. The options test shows
    // the most recent start comes out first.
    return shadowOf(mActivity).getNextStartedActivity();
  }

  private static AlertDialog latestDialog()
  {
    return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void startLoadsThePageWithTheStartParameterOfTheLaunchingIntent() throws Exception
  {
    start();
    // A plain ACTION_MAIN has no extras, so the URL carries no query. isActive is already true
    // after setup's resume.
    assertEquals(PAGE, web().getLastLoadedUrl());
    assertTrue(mHost.isActive());

    start(new Intent(Intent.ACTION_MAIN).putExtra("video", "v1"));
    // The extra video=v1 becomes {"video":"v1"} and is URL-encoded into the start query.
    assertEquals(PAGE + "?start=" + URLEncoder.encode("{\"video\":\"v1\"}", "UTF-8"), web().getLastLoadedUrl());

    // onNewIntent runs between pause and resume. It sets the new parameter, and the resume's
    // checkUrl loads the page again with v2.
    mController.pause().newIntent(new Intent(Intent.ACTION_VIEW).putExtra("video", "v2")).resume();
    assertEquals(PAGE + "?start=" + URLEncoder.encode("{\"video\":\"v2\"}", "UTF-8"), web().getLastLoadedUrl());
  }

  @Test
  public void bridgeGivesDeviceInfoAndVersionAndLogsThePage() throws Exception
  {
    start();
    // getDeviceInfo returns JSON text that the test parses. It must name the type and carry a
    // deviceId key.
    JSONObject info = new JSONObject(mHost.getDeviceInfo());
    assertEquals("android", info.getString("type"));
    assertTrue(info.has("deviceId"));
    assertEquals("0.1.138", mHost.getVersion());

    mHost.debug("page debug");
    mHost.info("page info");
    mHost.warn("page warn");
    mHost.error("page error");
    String log = log();
    // Each bridge level shows in the log under its own upper-case prefix.
    assertTrue(log, log.contains("DEBUG: page debug") && log.contains("INFO: page info")
        && log.contains("WARN: page warn") && log.contains("ERROR: page error"));
  }

  @Test
  public void lifecycleEventsReachThePageEventHandler()
  {
    start();
    // Once "onEvent" is registered, each event reaches the page as a call onEvent(name, data),
    // with null when there is no data.
    mHost.registerEventHandler("onEvent");
    mController.pause();
    assertEquals("onEvent(\"app:pause\",null)", web().getLastEvaluatedJavascript());
    assertFalse(mHost.isActive());
    mController.resume();
    assertEquals("onEvent(\"app:resume\",null)", web().getLastEvaluatedJavascript());
    assertTrue(mHost.isActive());
    // The data holds backslashes, CR, LF and quotes. In the expected JavaScript each of them is
    // escaped inside a quoted string, so the script stays one valid call.
    mActivity.triggerEvent("note", "C:\\tmp\r\n\"x\"");
    assertEquals("onEvent(\"note\",\"C:\\\\tmp\\r\\n\\\"x\\\"\")", web().getLastEvaluatedJavascript());
    mController.pause().stop().destroy();
    assertEquals("onEvent(\"app:destroy\",null)", web().getLastEvaluatedJavascript());
    // Destroy still sends app:destroy before the WebView is destroyed.
    assertTrue(web().wasDestroyCalled());
  }

  @Test
  public void backClosesTheCustomViewThenCallsTheBackHandlerThenGoesBackInHistory()
  {
    start();
    View custom = new View(mActivity);
    boolean[] hidden = {false};
    // The custom view is shown over the page. The callback records when the controller hides it
    // again.
    web().getWebChromeClient().onShowCustomView(custom, () -> hidden[0] = true);
    mHost.registerBackHandler("onBack");

    mActivity.onBackPressed();
    assertTrue(hidden[0]);
    assertNull(custom.getParent());
    // The first back only closes the custom view and detaches it. No JavaScript runs, so the back
    // handler is not reached.
    assertNull(web().getLastEvaluatedJavascript());

    // With no custom view, back goes to the registered handler as onBack("back", null).
    mActivity.onBackPressed();
    assertEquals("onBack(\"back\",null)", web().getLastEvaluatedJavascript());

    mHost.unregisterBackHandler();
    // With no handler and history to go back to, back goes back exactly once and the activity
    // stays open.
    web().setCanGoBack(true);
    mActivity.onBackPressed();
    assertEquals(1, web().getGoBackInvocations());
    assertFalse(mActivity.isFinishing());
  }

  private static int windows()
  {
    // Counts attached windows. The native options menu opens as one more window, which is how the
    // test sees that it opened.
    return WindowManagerGlobal.getInstance().getViewRootNames().length;
  }

  private void pressMenuKey()
  {
    View decor = mActivity.getWindow().getDecorView();
    // Down and up are both sent through the decor view, so onKeyDown and the menu system see a
    // full key press.
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
  }

  @Test
  public void menuKeyGoesToTheOptionsHandlerElseOpensTheNativeMenu()
  {
    start();
    int windows = windows();
    mHost.registerOptionsHandler("onOptions");
    pressMenuKey();
    assertEquals("onOptions(\"options\",null)", web().getLastEvaluatedJavascript());
    // The page handled the key, so no menu window was added.
    assertEquals(windows, windows());

    mHost.unregisterOptionsHandler();
    pressMenuKey();
    assertEquals(windows + 1, windows());

    // clickMenuItem calls onOptionsItemSelected, which returns true for each of the three items
    // handled.
    assertTrue(shadowOf(mActivity).clickMenuItem(R.id.action_log));
    assertEquals(LogActivity.class.getName(), nextStarted().getComponent().getClassName());
    shadowOf(mActivity).clickMenuItem(R.id.action_restart);
    assertEquals(mActivity.getString(R.string.dialog_restart), shadowOf(latestDialog()).getMessage());
    shadowOf(mActivity).clickMenuItem(R.id.action_exit);
    assertEquals(mActivity.getString(R.string.dialog_exit), shadowOf(latestDialog()).getMessage());
  }

  @Test
  public void optionsDialogListsItsItemsAndRunsEach()
  {
    start();
    String[] items = {"Reload", "Restart", "Log", "Settings", "About", "Exit"};
    AlertDialog[] opened = new AlertDialog[items.length];
    for(int i = 0; i < items.length; i++)
    {
      // Each pass opens a fresh options dialog, checks that item i has the expected label, and
      // clicks it. Whatever dialog is latest afterwards is kept. For Reload, Log and Settings that
      // is still the options dialog itself.
      mHost.showOptions();
      AlertDialog options = latestDialog();
      assertEquals(items[i], shadowOf(options).getItems()[i].toString());
      shadowOf(options).clickOnItem(i);
      opened[i] = latestDialog();
    }
    assertEquals(1, web().getReloadInvocations());
    // Settings was started after Log, yet comes out first, because nextStarted returns the latest
    // start first.
    assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    assertEquals(LogActivity.class.getName(), nextStarted().getComponent().getClassName());
    assertEquals(mActivity.getString(R.string.dialog_restart), shadowOf(opened[1]).getMessage());
    assertEquals("TVX", shadowOf(opened[4]).getTitle());
    assertEquals(mActivity.getString(R.string.dialog_exit), shadowOf(opened[5]).getMessage());
  }

  private static void clickLatestDialog(int button)
  {
    latestDialog().getButton(button).performClick();
    // AlertDialog passes button clicks on as a message on the main looper. Idling it runs the
    // listener before the asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aboutRestartAndExitDialogs()
  {
    start(new Intent(Intent.ACTION_MAIN).putExtra("video", "v1"));
    mHost.showAbout();
    AlertDialog about = latestDialog();
    assertEquals("TVX", shadowOf(about).getTitle());
    assertTrue(shadowOf(about).getMessage().toString().contains("Version 0.1.138 (138)"));
    // The about text includes the browser information, which here contains the WebView's user
    // agent.
    assertTrue(shadowOf(about).getMessage().toString().contains(mWebView.getSettings().getUserAgentString()));

    mHost.showRestart();
    AlertDialog restart = latestDialog();
    assertEquals(mActivity.getString(R.string.dialog_restart), shadowOf(restart).getMessage());
    // Cancel leaves the page as launched, still with its start query.
    clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(web().getLastLoadedUrl().contains("?start="));
    mHost.showRestart();
    clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
    // A confirmed restart loads the bare page and drops the ?start= query.
    assertEquals(PAGE, web().getLastLoadedUrl());

    mHost.showExit();
    clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
    // isFinishing tells whether exit's finish ran: false after Cancel, true after OK.
    assertFalse(mActivity.isFinishing());
    mHost.showExit();
    clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
    assertTrue(mActivity.isFinishing());
  }

  @Test
  public void settingsAndTheGeolocationAnswerFollowThePreference()
  {
    start();
    mHost.showSettings();
    Intent settings = nextStarted();
    assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    CheckBoxPreference geolocation = (CheckBoxPreference)screen.findPreference("geolocation");
    // The geolocation preference is checked by default, so the first prompt is allowed.
    assertTrue(geolocation.isChecked());

    boolean[] allowed = new boolean[1];
    GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
    web().getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps", callback);
    assertTrue(allowed[0]);
    // Unchecking applies at the next prompt. The denial is logged with its origin.
    geolocation.setChecked(false);
    web().getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps", callback);
    assertFalse(allowed[0]);
    assertTrue(log().contains("Geolocation denied: http://maps"));
  }

  @Test
  public void loadingShowsProgressAndALoadErrorShowsItsMessage()
  {
    start();
    View progress = mActivity.findViewById(R.id.progress_bar);
    WebViewClient client = web().getWebViewClient();
    client.onPageStarted(mWebView, PAGE, null);
    assertEquals(View.VISIBLE, progress.getVisibility());
    // Start and finish of a load show and then hide the progress bar.
    client.onPageFinished(mWebView, PAGE);
    assertEquals(View.GONE, progress.getVisibility());

    client.onPageStarted(mWebView, "http://nowhere", null);
    // An error after a start hides the bar even though onPageFinished never came.
    // ERROR_HOST_LOOKUP is turned into readable text, which goes to a toast and also to the log
    // with the raw description.
    client.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "unknown host", "http://nowhere");
    assertEquals(View.GONE, progress.getVisibility());
    assertEquals("Web: Server or proxy hostname lookup failed", ShadowToast.getTextOfLatestToast());
    assertTrue(log().contains("ERROR: Web: Server or proxy hostname lookup failed: unknown host"));
  }

  @Test
  public void consoleMessagesGoToTheLog()
  {
    start();
    WebChromeClient chrome = web().getWebChromeClient();
    assertTrue(chrome.onConsoleMessage(new ConsoleMessage("page says", "index.html", 1, ConsoleMessage.MessageLevel.WARNING)));
    assertTrue(chrome.onConsoleMessage(new ConsoleMessage("plain log", "index.html", 2, ConsoleMessage.MessageLevel.LOG)));
    // WARNING maps to WARN and LOG to INFO, both logged with a "JS:" prefix and reported as
    // handled. TIP is neither handled nor logged.
    assertFalse(chrome.onConsoleMessage(new ConsoleMessage("tip", "index.html", 3, ConsoleMessage.MessageLevel.TIP)));
    assertTrue(log().contains("WARN: JS: page says"));
    assertTrue(log().contains("INFO: JS: plain log"));
    assertFalse(log().contains("tip"));
  }

  @Test
  public void clearHistoryTellsThePageAndClearCacheClearsTheWebView()
  {
    start();
    // clearCache reaches the WebView through the UI thread post; Robolectric runs it at once.
    mHost.clearCache();
    assertTrue(web().wasClearCacheCalled());
    mHost.registerEventHandler("onEvent");
    mHost.clearHistory();
    assertTrue(web().wasClearHistoryCalled());
    // Clearing the history also tells the page through the event handler.
    assertEquals("onEvent(\"history:cleared\",null)", web().getLastEvaluatedJavascript());
  }

  @Test
  public void openLinkStartsTheViewerAndCallsBack()
  {
    start();
    mHost.openLink("onLink", "http://example.com/page");
    Intent view = nextStarted();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("http://example.com/page"), view.getData());
    assertEquals("onLink(\"success\",null)", web().getLastEvaluatedJavascript());

    // With checkActivities(true), startActivity throws ActivityNotFoundException for an intent
    // that nothing resolves. Before this, every intent counts as started.
    shadowOf((Application)mActivity.getApplicationContext()).checkActivities(true);
    mHost.openLink("onLink", "nothing://handles/this");
    // The error callback carries the exception's class and message, and the same text is logged.
    assertTrue(web().getLastEvaluatedJavascript(), web().getLastEvaluatedJavascript().startsWith("onLink(\"error\",\"ActivityNotFoundException"));
    assertTrue(log().contains("ERROR: Open link failed: ActivityNotFoundException"));
  }

  @Test
  public void launchApplicationStartsAnInstalledAppAndReportsAMissingOne()
  {
    start();
    ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
    shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(player);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // Registers an installed app with a launcher activity, so getLaunchIntentForPackage finds it.
    shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(player, launcher);

    mHost.launchApplication("com.example.player", null);
    assertEquals(player, nextStarted().getComponent());
    // With a URL, the VIEW intent is tied to the package rather than to a component.
    mHost.launchApplication("com.example.player", "player://video/1");
    Intent view = nextStarted();
    assertEquals("com.example.player", view.getPackage());
    assertEquals(Uri.parse("player://video/1"), view.getData());

    mHost.launchApplication("com.example.missing", null);
    // Nothing was started for the missing package. The failure shows only as a toast and a log
    // line.
    assertNull(nextStarted());
    assertEquals("Application not found: com.example.missing", ShadowToast.getTextOfLatestToast());
    assertTrue(log().contains("ERROR: Launch application failed"));
  }
}
