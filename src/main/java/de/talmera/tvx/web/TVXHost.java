/*
 * Exposes native actions to page scripts. Each annotated method forwards a call to the TVXManager,
 * either as an action, as a query whose result goes back to the script, or as a log message at the
 * matching level. The register methods store the names of script functions, which
 * TVXHostController reads through the getters and then calls. The controller drives clear(),
 * pause() and resume(): it clears on each page start and uses the paused flag so each lifecycle
 * change is reported once.
 */
package de.talmera.tvx.web;

import android.webkit.JavascriptInterface;

import de.talmera.tvx.common.TVXManager;

public class TVXHost
{
  /**
   * Global name under which page scripts reach this object; the controller registers the bridge
   * under this value.
   */
  public static final String JS_NAME = "TVXHost";

  private final TVXManager mManager;

  /**
   * Script function names chosen by the page and inserted into call expressions as given. Null
   * means none is set: events are then dropped, and back and options fall back to the controller's
   * own handling.
   */
  private String mEventHandler = null;
  private String mBackHandler = null;
  private String mOptionsHandler = null;

  private boolean mPaused = false;

  public TVXHost(TVXManager manager)
  {
    mManager = manager;
  }

  @JavascriptInterface
  public void showAbout()
  {
    mManager.showAbout();
  }

  @JavascriptInterface
  public void showSettings()
  {
    mManager.showSettings();
  }

  @JavascriptInterface
  public void showRestart()
  {
    mManager.showRestart();
  }

  @JavascriptInterface
  public void showExit()
  {
    mManager.showExit();
  }

  @JavascriptInterface
  public void showLog()
  {
    // A null log name selects the default log; the system variants below pass "system" instead.
    mManager.showLog(null);
  }

  @JavascriptInterface
  public void clearLog()
  {
    mManager.clearLog(null);
  }

  @JavascriptInterface
  public void showSystemLog()
  {
    mManager.showLog("system");
  }

  @JavascriptInterface
  public void clearSystemLog()
  {
    mManager.clearLog("system");
  }

  @JavascriptInterface
  public void showOptions()
  {
    mManager.showOptions();
  }

  @JavascriptInterface
  public void showMessage(String message)
  {
    mManager.showMessage(message);
  }

  @JavascriptInterface
  public String getDeviceInfo()
  {
    return mManager.getDeviceInfo().createJson().toString();
  }

  @JavascriptInterface
  public boolean isActive()
  {
    return mManager.isActive();
  }

  @JavascriptInterface
  public String getVersion()
  {
    return mManager.getVersionName();
  }

  @JavascriptInterface
  public void debug(String message)
  {
    mManager.getLogger().debug(message);
  }

  @JavascriptInterface
  public void info(String message)
  {
    mManager.getLogger().info(message);
  }

  @JavascriptInterface
  public void warn(String message)
  {
    mManager.getLogger().warn(message);
  }

  @JavascriptInterface
  public void error(String message)
  {
    mManager.getLogger().error(message);
  }

  @JavascriptInterface
  public void registerEventHandler(String handler)
  {
    mEventHandler = handler;
  }

  @JavascriptInterface
  public void unregisterEventHandler()
  {
    mEventHandler = null;
  }

  @JavascriptInterface
  public void registerBackHandler(String handler)
  {
    mBackHandler = handler;
  }

  @JavascriptInterface
  public void unregisterBackHandler()
  {
    mBackHandler = null;
  }

  @JavascriptInterface
  public void registerOptionsHandler(String handler)
  {
    mOptionsHandler = handler;
  }

  @JavascriptInterface
  public void unregisterOptionsHandler()
  {
    mOptionsHandler = null;
  }

  @JavascriptInterface
  public void openLink(String callbackId, String url)
  {
    // The manager takes the URL first and the callback id second, the reverse of this method's
    // order.
    mManager.openLink(url, callbackId);
  }

  @JavascriptInterface
  public void launchApplication(String applicationId, String applicationUrl)
  {
    mManager.launchApplication(applicationId, applicationUrl);
  }

  @JavascriptInterface
  public void clearHistory()
  {
    mManager.clearHistory();
  }

  @JavascriptInterface
  public void clearCache()
  {
    mManager.clearCache();
  }

  @JavascriptInterface
  public void restart()
  {
    mManager.restart();
  }

  @JavascriptInterface
  public void exit()
  {
    mManager.exit();
  }

  public String getEventHandler()
  {
    return mEventHandler;
  }

  public String getBackHandler()
  {
    return mBackHandler;
  }

  public String getOptionsHandler()
  {
    return mOptionsHandler;
  }

  /**
   * Run at each page start and reload, so handlers from the previous page never answer for a new
   * one.
   */
  public void clear()
  {
    mPaused = false;
    unregisterEventHandler();
    unregisterBackHandler();
    unregisterOptionsHandler();
  }

  /**
   * True only on the running-to-paused change; two calls in a row give true, then false.
   */
  public boolean pause()
  {
    if(! mPaused)
    {
      mPaused = true;
      return true;
    }
    return false;
  }

  public boolean resume()
  {
    if(mPaused)
    {
      mPaused = false;
      return true;
    }
    return false;
  }
}
