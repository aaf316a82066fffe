/*
 * Reports page load progress from the WebView to the manager and the controller. A page start
 * begins the progress display and drops page handlers. A finish and a load error both run the
 * controller's finishLoading, which may clear history after a start: URL, and then end the
 * progress. As a result, an error does not leave progress running.
 */
package de.talmera.tvx.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.talmera.tvx.common.TVXManager;

public class TVXWebViewClient extends WebViewClient
{
  private final TVXManager mManager;
  private final TVXHostController mController;

  /**
   * Maps WebViewClient ERROR_ constants to readable text; any code not listed yields "Undefined
   * error".
   */
  public static String errorCodeToText(int errorCode)
  {
    switch(errorCode)
    {
      case ERROR_UNKNOWN: return "Unknown error";
      case ERROR_HOST_LOOKUP: return "Server or proxy hostname lookup failed";
      case ERROR_UNSUPPORTED_AUTH_SCHEME: return "Unsupported authentication scheme (not basic or digest)";
      case ERROR_AUTHENTICATION: return "User authentication failed on server";
      case ERROR_PROXY_AUTHENTICATION: return "User authentication failed on proxy ";
      case ERROR_CONNECT: return "Failed to connect to the server";
      case ERROR_IO: return "Failed to read or write to the server";
      case ERROR_TIMEOUT: return "Connection timed out";
      case ERROR_REDIRECT_LOOP: return "Too many redirects";
      case ERROR_UNSUPPORTED_SCHEME: return "Unsupported URI scheme";
      case ERROR_FAILED_SSL_HANDSHAKE: return "Failed to perform SSL handshake";
      case ERROR_BAD_URL: return "Malformed URL";
      case ERROR_FILE: return "Generic file error";
      case ERROR_FILE_NOT_FOUND: return "File not found";
      case ERROR_TOO_MANY_REQUESTS: return "Too many requests during this load";
    }
    return "Undefined error";
  }

  public TVXWebViewClient(TVXManager manager, TVXHostController controller)
  {
    mManager = manager;
    mController = controller;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    mManager.getLogger().debug("Web: Start loading");
    mManager.startLoadingProgress();
    mController.startLoading();
  }

  @Override
  public void onPageFinished(WebView view, String url)
  {
    mManager.getLogger().debug("Web: Finish loading");
    mController.finishLoading();
    mManager.finishLoadingProgress();
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    mManager.getLogger().error("Web: " + errorCodeToText(errorCode) + ": " + description);
    // The user sees only the text for the code, while the log also records the WebView's own
    // description.
    mManager.showMessage("Web: " + errorCodeToText(errorCode));
    mController.finishLoading();
    mManager.finishLoadingProgress();
  }
}
