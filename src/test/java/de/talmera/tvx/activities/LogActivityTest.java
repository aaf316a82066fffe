/*
 * Tests the log screen end to end. Each test starts MainActivity under Robolectric, takes the
 * bridge object that the browser registered, and writes lines through it as the page's script
 * would. It then builds LogActivity from the intent that MainActivity started. The checks cover
 * colours per level, live appending, copy and clear from the screen's menu, persistence across a
 * restart, and the system log.
 */
package de.talmera.tvx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.talmera.tvx.R;
import de.talmera.tvx.web.TVXHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest
{
  private ActivityController<MainActivity> mController;
  private MainActivity mMain;
  private TVXHost mHost;

  @Before
  public void startMain()
  {
    // setup() runs create, start and resume, so the page is loaded and the saved log is restored
    // before each test.
    mController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    mMain = mController.get();
    WebView webView = (WebView)((FrameLayout)mMain.findViewById(R.id.webhost)).getChildAt(0);
    // The bridge is fetched by its JavaScript name from the shadow WebView, so the tests call
    // exactly what the page would call.
    mHost = (TVXHost)shadowOf(webView).getJavascriptInterface(TVXHost.JS_NAME);
  }

  /** Runs what opens the log screen, then builds the LogActivity from the intent MainActivity started. */
  private LogActivity open(Runnable show)
  {
    show.run();
    // getNextStartedActivity removes the intent it returns, so each open consumes one start and
    // fails on null if nothing was started.
    Intent intent = shadowOf(mMain).getNextStartedActivity();
    assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(LogActivity.class, intent).setup().get();
  }

  private static Spanned text(LogActivity log)
  {
    return (Spanned)((TextView)log.findViewById(R.id.logView)).getText();
  }

  private static int colorOf(LogActivity log, String line)
  {
    Spanned text = text(log);
    int start = text.toString().indexOf(line);
    assertTrue(line + " not in " + text, start >= 0);
    // Reads the first ForegroundColorSpan over the first place the line occurs. If the line has no
    // span, the array access throws and the test fails.
    return text.getSpans(start, start + line.length(), ForegroundColorSpan.class)[0].getForegroundColor();
  }

  /** Picks an item of the screen's own options menu. */
  private static void select(LogActivity log, int itemId)
  {
    // A fresh RoboMenu filled by the screen's own onCreateOptionsMenu holds the item ids that
    // LogActivity really inflates.
    RoboMenu menu = new RoboMenu(log);
    log.onCreateOptionsMenu(menu);
    assertTrue(log.onOptionsItemSelected(menu.findItem(itemId)));
  }

  private File savedLog()
  {
    // The saved log the tests expect: tvx.log in the app's files directory.
    return new File(mMain.getFilesDir(), "tvx.log");
  }

  @Test
  public void appLogShowsEachLevelInItsColourAndAppendsNewLines()
  {
    mHost.debug("a debug line");
    mHost.info("an info line");
    mHost.warn("a warn line");
    mHost.error("an error line");
    LogActivity log = open(mHost::showLog);
    assertEquals(mMain.getColor(R.color.log_debug), colorOf(log, "a debug line"));
    assertEquals(mMain.getColor(R.color.log_info), colorOf(log, "an info line"));
    assertEquals(mMain.getColor(R.color.log_warn), colorOf(log, "a warn line"));
    assertEquals(mMain.getColor(R.color.log_error), colorOf(log, "an error line"));

    // Written after the screen has opened, to check that the open screen appends new lines in the
    // right colour without being rebuilt.
    mHost.error("a line while open");
    assertEquals(mMain.getColor(R.color.log_error), colorOf(log, "a line while open"));
  }

  @Test
  public void copyPutsTheLogOnTheClipboard()
  {
    mHost.info("copy me");
    // Opens the screen through MainActivity's native menu item instead of the bridge, which passes
    // a null log type.
    LogActivity log = open(() -> shadowOf(mMain).clickMenuItem(R.id.action_log));
    select(log, R.id.action_copy);
    ClipboardManager clipboard = (ClipboardManager)log.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(mMain.getLogger().getLog(null), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("INFO: copy me"));
    assertEquals("Log text copied to clipboard", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void clearEmptiesTheLogAndDeletesTheSavedFile()
  {
    mHost.info("clear me");
    // The pause saves the log, which creates the file that clear must delete. The resume brings
    // the activity back to the front.
    mController.pause().resume();
    assertTrue(savedLog().exists());
    LogActivity log = open(mHost::showLog);
    select(log, R.id.action_clear);
    assertEquals("", text(log).toString());
    assertEquals("", mMain.getLogger().getLog(null));
    assertFalse(savedLog().exists());

    mHost.info("clear me too");
    mController.pause().resume();
    // Clearing through the bridge alone must also empty the log and delete the saved file.
    mHost.clearLog();
    assertEquals("", mMain.getLogger().getLog(null));
    assertFalse(savedLog().exists());
  }

  @Test
  public void logIsStillThereAfterTheAppStartsAgain()
  {
    mHost.warn("from the last run");
    // The old activity is destroyed and startMain builds a new one. Its onCreate must load the
    // saved warn line, still coloured as a warning.
    mController.pause().stop().destroy();
    startMain();
    LogActivity log = open(mHost::showLog);
    assertEquals(mMain.getColor(R.color.log_warn), colorOf(log, "from the last run"));
  }

  @Test
  public void systemLogShowsWhatTheAppLoggedUntilItIsCleared() throws Exception
  {
    // nanoTime makes the line unique, so system log output from earlier runs cannot pass or spoil
    // the checks.
    String line = "system line " + System.nanoTime();
    mHost.info(line);
    // In the system log the line appears in logcat form, with the I/ priority and the TVXHost tag.
    assertTrue(text(open(mHost::showSystemLog)).toString().contains("I/TVXHost: " + line));

    // The wait after clearing is bounded at 50 polls of 100 ms, about five seconds. If the line
    // never leaves, the last assertion fails instead of the test hanging.
    mHost.clearSystemLog();
    // logcat -c runs in its own process, which the app does not wait for
    for(int i = 0; i < 50 && mMain.getLogger().getLog("system").contains(line); i++)
      Thread.sleep(100);
    assertFalse(text(open(mHost::showSystemLog)).toString().contains(line));
  }
}
