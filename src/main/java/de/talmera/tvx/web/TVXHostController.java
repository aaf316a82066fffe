/*
 * Owns the WebView that shows the app page, builds it together with its bridge and clients, and
 * decides which URL to load. Nearly every method does nothing until setupBrowser has made
 * isInitialized() true. A start URL may carry a "reload:" prefix, which is stripped, and a
 * "start:" prefix, which clears history once the page finishes; start() turns it into mCurrentUrl,
 * and checkUrl() restarts when the two differ. Native events reach the page through
 * triggerCallback, and back and options keys go to page handlers first.
 */
package de.talmera.tvx.web;

import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import de.talmera.tvx.common.TVXManager;
import de.talmera.tvx.common.TVXTools;

import java.net.URLEncoder;

public class TVXHostController
{
  /**
   * A start: prefix makes the first page finish after start() clear the history, so the start page
   * becomes the bottom of the back stack.
   */
  private static final String DEFAULT_URL = "start:file:///android_asset/app/index.html";

  // Key code dispatched to the page when there is no history to go back to
  private static final int BACK_KEY_CODE = 116;

  private final TVXManager mManager;

  private WebView mWebView = null;

  private TVXHost mTVXHost = null;
  private TVXWebViewClient mTVXWebViewClient = null;
  private TVXWebChromeClient mTVXWebChromeClient = null;

  private String mCurrentUrl = null;
  private String mStartUrl = null;
  private String mStartParameter = null;

  private boolean mClearHistory = false;

  public TVXHostController(TVXManager manager)
  {
    mManager = manager;
  }

  public void startLoading()
  {
    // Handlers belong to a single page, so every page load drops them before the new page can
    // register its own.
    if(isInitialized())
      mTVXHost.clear();
  }

  public void finishLoading()
  {
    if(mClearHistory)
    {
      mClearHistory = false;
      clearHistory();
    }
  }

  public boolean isCurrentUrl(String url)
  {
    return (url != null) && url.equals(mCurrentUrl);
  }

  public String getCurrentUrl()
  {
    return mCurrentUrl;
  }

  public String getStartUrl()
  {
    return mStartUrl;
  }

  public void setStartUrl(String url)
  {
    mStartUrl = url;
  }

  public String getStartParameter()
  {
    return mStartParameter;
  }

  public void setStartParameter(String data)
  {
    if((data != null) && (data.length() > 0))
    {
      try
      {
        mStartParameter = data;
        mStartUrl = DEFAULT_URL + "?start=" + URLEncoder.encode(mStartParameter, "UTF-8");
      }
      catch(Throwable e)
      {
        mStartParameter = null;
        mStartUrl = null;
        mManager.getLogger().error("Setup start parameter failed: " + TVXTools.createExceptionMessage(e));
        mManager.showMessage("Setup start parameter failed");
      }
    }
  }

  /**
   * Returns true when it had to call start(): either a start URL is set and differs from the
   * current one, or nothing has loaded yet. start() writes a reload:-stripped start URL back into
   * mStartUrl, so a later check finds the two equal and does nothing.
   */
  public boolean checkUrl()
  {
    boolean start = false;

    if((mStartUrl != null) && (! isCurrentUrl(mStartUrl)))
    {
      mManager.getLogger().info("Perform start: Start URL is not the current one: " + mStartUrl + " != " + mCurrentUrl);
      start();
      start = true;
    }

    if(! start)
    {
      if(mCurrentUrl == null)
      {
        mManager.getLogger().info("Perform start: Current URL is not set");
        start();
        start = true;
      }
    }

    return start;
  }

  /**
   * Removes and destroys any existing WebView and forgets all URL and helper state, so
   * isInitialized() is false until the next setup.
   */
  private void dispose(FrameLayout container)
  {
    if(mWebView != null)
    {
      container.removeView(mWebView);
      mWebView.destroy();
    }

    mCurrentUrl = null;
    mStartUrl = null;
    mStartParameter = null;

    mWebView = null;
    mTVXHost = null;
    mTVXWebViewClient = null;
    mTVXWebChromeClient = null;
  }

  private void resetUrls()
  {
    mManager.getLogger().info("Reset URLs");
    mCurrentUrl = null;
    mStartUrl = null;
    mStartParameter = null;
  }

  /**
   * Builds the bridge and both clients, then configures the view. The bridge is registered before
   * start() loads any URL, so page scripts can find it.
   */
  private void setupWebView(WebView webView)
  {
    mWebView = webView;

    mTVXHost = new TVXHost(mManager);

    mTVXWebViewClient = new TVXWebViewClient(mManager, this);
    mTVXWebChromeClient = new TVXWebChromeClient(mManager, this);

    WebSettings settings = mWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccess(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setGeolocationEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);

    settings.setAllowUniversalAccessFromFileURLs(true);
    settings.setAllowFileAccessFromFileURLs(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
    }

    mWebView.addJavascriptInterface(mTVXHost, TVXHost.JS_NAME);

    mWebView.setWebViewClient(mTVXWebViewClient);
    mWebView.setWebChromeClient(mTVXWebChromeClient);

    mWebView.setBackgroundColor(Color.TRANSPARENT);
  }

  /**
   * Replaces any previous WebView. If construction or setup throws, the failure is logged and
   * shown and false is returned. The view is inserted at index 0 so it sits beneath the
   * container's other children.
   */
  public boolean setupBrowser(FrameLayout container)
  {
    dispose(container);

    mManager.getLogger().info("Setup WebView browser");

    WebView webView = null;

    try
    {
      WebView newWebView = new WebView(mManager.getMainActivity());
      setupWebView(newWebView);
      webView = newWebView;
      mManager.getLogger().info("WebView browser ready: " + getBrowserInfo());
    }
    catch(Throwable e)
    {
      mManager.getLogger().error("Setup WebView browser failed: " + TVXTools.createExceptionMessage(e));
      mManager.showMessage("Setup WebView browser failed");
    }

    if(webView != null)
    {
      container.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      return true;
    }

    return false;
  }

  public void disposeBrowser(FrameLayout container)
  {
    dispose(container);
  }

  public boolean isInitialized()
  {
    return mTVXHost != null;
  }

  public String getBrowserInfo()
  {
    if(isInitialized() && (mWebView != null))
      return mWebView.getSettings().getUserAgentString();

    return "No Browser";
  }

  /**
   * Runs func(id,data) in the page; calls with a null or empty func or id are dropped. The id is
   * always quoted. Data that looks like a JSON object or array is passed as raw script, null
   * becomes the literal null, and any other text is quoted with backslash, quote, CR and LF
   * escaped. For example, func f, id x and data a"b give f("x","a\"b").
   */
  public void triggerCallback(String func, String id, String data)
  {
    if(isInitialized() && (func != null) && (func.length() > 0) && (id != null) && (id.length() > 0))
    {
      String encodedId = "\"" + id + "\"";
      String encodedData = "null";
      
      if(data != null)
      {
        boolean isObject = data.startsWith("{") && data.endsWith("}");
        boolean isArray = data.startsWith("[") && data.endsWith("]");

        if(isObject || isArray)
        {
          encodedData = data;
        }
        else
        {
          encodedData = "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
        }
      }

      String expr = func + "(" + encodedId + "," + encodedData + ")";

      if(mWebView != null)
      {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
          mWebView.evaluateJavascript(expr, null);
        }
        else
        {
          mWebView.loadUrl("javascript:" + expr);
        }
      }
    }
  }

  public void triggerEvent(String id, String data)
  {
    if(isInitialized())
      triggerCallback(mTVXHost.getEventHandler(), id, data);
  }

  /**
   * The view resumes before the page hears app:resume, and the event fires only if a pause was
   * recorded.
   */
  public void onResume()
  {
    if(isInitialized())
    {
      if(mWebView != null)
        mWebView.onResume();

      if(mTVXHost.resume())
        triggerEvent("app:resume", null);
    }
  }

  public void onPause()
  {
    if(isInitialized())
    {
      // The page hears app:pause while its view is still active; the view is paused afterwards.
      if(mTVXHost.pause())
        triggerEvent("app:pause", null);

      if(mWebView != null)
        mWebView.onPause();
    }
  }

  public void onDestroy()
  {
    if(isInitialized())
    {
      triggerEvent("app:destroy", null);
    }
  }

  /**
   * Dropping the start URL and parameter makes start() fall back to the default URL.
   */
  public void restart()
  {
    mManager.getLogger().info("Restart");
    mStartUrl = null;
    mStartParameter = null;
    start();
  }

  public void start()
  {
    if(isInitialized())
    {
      mClearHistory = false;

      if(mStartUrl != null)
      {
        mManager.getLogger().info("Start with start URL: " + mStartUrl);

        if(mStartUrl.startsWith("reload:"))
        {
          mStartUrl = mStartUrl.substring("reload:".length());
        }

        mCurrentUrl = mStartUrl;
      }
      else
      {
        mManager.getLogger().info("Start with default URL: " + DEFAULT_URL);
        mCurrentUrl = DEFAULT_URL;
      }

      if((mCurrentUrl == null) || (mCurrentUrl.length() == 0))
      {
        mManager.getLogger().warn("URL is null or empty");
        mManager.showMessage("URL is null or empty");
        resetUrls();
      }
      else
      {
        String url = mCurrentUrl;

        if(url.startsWith("start:"))
        {
          mClearHistory = true;
          url = url.substring("start:".length());
        }

        if(URLUtil.isValidUrl(url))
        {
          loadUrl(url);
        }
        else
        {
          mManager.getLogger().warn("URL is not supported: " + url);
          mManager.showMessage("URL is not supported: " + url);
          resetUrls();
        }
      }
    }
  }

  public void reload()
  {
    if(isInitialized())
    {
      mTVXHost.clear();
      mManager.getLogger().info("Reload page");

      if(mWebView != null)
        mWebView.reload();
    }
  }

  public boolean handleOptions()
  {
    if(isInitialized())
    {
      mManager.getLogger().info("Handle options");

      String optionsHandler = mTVXHost.getOptionsHandler();

      if(optionsHandler != null)
      {
        triggerCallback(optionsHandler, "options", null);
        return true;
      }
    }

    return false;
  }

  /**
   * Back is handled in priority order. First an open custom view is closed, then a page back
   * handler is called, then history goes back, and otherwise the BACK_KEY_CODE down/up pair is
   * sent into the page. Returns false only when nothing is set up or there is no WebView.
   */
  public boolean back()
  {
    mManager.getLogger().info("Go back");

    if(isInitialized())
    {
      if((mTVXWebChromeClient != null) && mTVXWebChromeClient.hasCustomView())
      {
        mManager.getLogger().debug("Close custom view");

        mTVXWebChromeClient.onHideCustomView();
        return true;
      }

      String backHandler = mTVXHost.getBackHandler();

      if(backHandler != null)
      {
        mManager.getLogger().debug("Trigger back handler");

        triggerCallback(backHandler, "back", null);
        return true;
      }

      if(mWebView != null)
      {
        if(mWebView.canGoBack())
        {
          mManager.getLogger().debug("Perform history back");

          mWebView.goBack();
        }
        else
        {
          mManager.getLogger().debug("Trigger back key");

          mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, BACK_KEY_CODE));
          mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, BACK_KEY_CODE));
        }

        return true;
      }
    }

    return false;
  }

  public void loadUrl(String url)
  {
    if(isInitialized())
    {
      mManager.getLogger().info("Load URL: " + url);

      if(mWebView != null)
      {
        mWebView.loadUrl(url);
        mWebView.requestFocus();
      }
    }
  }

  public void clearHistory()
  {
    if(isInitialized())
    {
      mManager.getLogger().info("Clear history");

      if(mWebView != null)
      {
        mWebView.clearHistory();

        // The page learns through its event handler that history has been emptied.
        triggerEvent("history:cleared", null);
      }
    }
  }

  public void clearCache()
  {
    if(isInitialized())
    {
      mManager.getLogger().info("Clear cache");

      if(mWebView != null)
      {
        mWebView.clearCache(true);
      }
    }
  }
}
