/*
 * Handles the WebView's fullscreen custom views, console messages and geolocation prompts. A
 * custom view is laid over the activity's decor view and kept together with its callback. This
 * lets the controller's back handling close it through hasCustomView() and onHideCustomView().
 */
package de.talmera.tvx.web;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import de.talmera.tvx.common.TVXManager;

public class TVXWebChromeClient extends WebChromeClient
{
  private final TVXManager mManager;
  private final TVXHostController mController;

  private View mCustomView = null;

  private CustomViewCallback mCustomViewCallback = null;

  public TVXWebChromeClient(TVXManager manager, TVXHostController controller)
  {
    mManager = manager;
    mController = controller;
  }

  public boolean hasCustomView()
  {
    return mCustomView != null;
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback)
  {
    mManager.getLogger().info("Chrome: Show custom view");

    // Only one custom view is kept; an existing one is hidden, and its callback told, before the
    // new one replaces it.
    if(mCustomView != null)
    {
      onHideCustomView();
    }

    mCustomView = view;
    mCustomViewCallback = callback;

    FrameLayout content = (FrameLayout)mManager.getMainActivity().getWindow().getDecorView();

    content.addView(mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  @Override
  public void onHideCustomView()
  {
    mManager.getLogger().info("Chrome: Hide custom view");

    if(mCustomView != null)
    {
      FrameLayout content = (FrameLayout)mManager.getMainActivity().getWindow().getDecorView();

      content.removeView(mCustomView);

      mCustomView = null;

      // Lets the WebView know its custom view was dismissed.
      mCustomViewCallback.onCustomViewHidden();
      mCustomViewCallback = null;
    }
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage)
  {
    return mManager.getLogger().handleConsoleMessage(consoleMessage);
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
  {
    boolean allow = mManager.processGeolocation(origin);
    // The manager's single decision is used both to grant access and to remember the choice for
    // this origin.
    callback.invoke(origin, allow, allow);
  }
}
