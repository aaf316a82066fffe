package de.talmera.tvx;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import de.talmera.tvx.activities.MainActivity;
import de.talmera.tvx.common.TVXGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app under Robolectric as the launcher would, and prints the page that the WebView
 * loaded and the app log. Not a test: run it with mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void start()
  {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView webView = (WebView)((FrameLayout)activity.findViewById(R.id.webhost)).getChildAt(0);
    System.out.println("Page: " + Shadows.shadowOf(webView).getLastLoadedUrl());
    System.out.println("Log:\n" + TVXGlobal.getLog(null));
  }
}
