/*
 * Shows one of the logs kept by TVXGlobal, chosen by the intent's "type" extra, as colored HTML,
 * then keeps appending new messages through the registered log listener until the activity is
 * destroyed. Each line gets a level by substring match and is wrapped in a font tag colored from
 * resources, with the text HTML-escaped by TVXTools. Menu actions copy the raw log to the
 * clipboard or clear it in TVXGlobal and on screen.
 */
package de.talmera.tvx.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import de.talmera.tvx.R;
import de.talmera.tvx.common.TVXGlobal;
import de.talmera.tvx.common.TVXLogger;
import de.talmera.tvx.common.TVXTools;

public class LogActivity extends Activity implements TVXLogger.LogMessageListener {
    private TextView mLogView = null;
    /**
     * Null when there is no intent or no extra; passed as-is to getLog and clearLog, and the value
     * "system" switches createHtmlLog to its other level rules.
     */
    private String type = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.log);
        this.mLogView = findViewById(R.id.logView);
        Intent intent = getIntent();
        this.type = intent != null ? intent.getStringExtra("type") : null;
        this.mLogView.setText(Html.fromHtml(createHtmlLog(TVXGlobal.getLog(this.type))));
        // Registered only after the stored log is shown, so later messages are appended after it;
        // onDestroy unregisters this listener.
        TVXGlobal.registerLogMessageListener(this);
    }

    @Override
    protected void onDestroy() {
        TVXGlobal.unregisterLogMessageListener(this);
        super.onDestroy();
    }

    private String createHtmlLog(String log) {
        StringBuilder sb = new StringBuilder();
        if (log != null) {
            for (String line : log.split("\n")) {
                // In the "system" log only lines containing "TVXHost" can be ERROR, WARN or INFO;
                // e.g. "x WARN: y" without "TVXHost" is shown as DEBUG.
                if (this.type != null && this.type.equals("system")) {
                    if (line.contains("TVXHost")) {
                        if (line.contains("ERROR:")) {
                            sb.append(createHtmlMessage(line, "ERROR"));
                        } else if (line.contains("WARN:")) {
                            sb.append(createHtmlMessage(line, "WARN"));
                        } else {
                            sb.append(createHtmlMessage(line, "INFO"));
                        }
                    } else {
                        sb.append(createHtmlMessage(line, "DEBUG"));
                    }
                } else if (line.contains("ERROR:")) {
                    sb.append(createHtmlMessage(line, "ERROR"));
                } else if (line.contains("WARN:")) {
                    sb.append(createHtmlMessage(line, "WARN"));
                } else if (line.contains("INFO:")) {
                    sb.append(createHtmlMessage(line, "INFO"));
                } else {
                    sb.append(createHtmlMessage(line, "DEBUG"));
                }
            }
        }
        return sb.toString();
    }

    private String createHtmlMessage(String message, String level) {
        // Any level other than INFO, WARN or ERROR uses log_debug; the trailing br keeps the line
        // breaks that HTML rendering would otherwise drop.
        return "<font color=" + (level.equals("INFO") ? getResources().getColor(R.color.log_info) : level.equals("WARN") ? getResources().getColor(R.color.log_warn) : level.equals("ERROR") ? getResources().getColor(R.color.log_error) : getResources().getColor(R.color.log_debug)) + ">" + TVXTools.escapeHtml(message) + "</font><br/>";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log, menu);
        return true;
    }

    private void copyTextToClipboard(String text) {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("TVX Log", text));
        TVXGlobal.showMessage("Log text copied to clipboard");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_copy) {
            copyTextToClipboard(TVXGlobal.getLog(this.type));
            return true;
        } else if (itemId == R.id.action_clear) {
            TVXGlobal.clearLog(this.type);
            // Empties the view directly instead of reloading the cleared log.
            this.mLogView.setText("");
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onLogMessage(String message) {
        // The HTML is built on the calling thread, but the append is posted to the UI thread
        // because Android views may only be changed there.
        final String htmlLog = createHtmlLog(message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogActivity.this.mLogView.append(Html.fromHtml(htmlLog));
            }
        });
    }
}
