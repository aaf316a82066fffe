package de.talmera.tvx.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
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
    private String type = null;

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.log);
        this.mLogView = (TextView) findViewById(R.id.logView);
        Intent intent = getIntent();
        // The type is null when there is no intent or no "type" extra; null takes the non-system
        // branch.
        this.type = intent != null ? intent.getStringExtra("type") : null;
        this.mLogView.setText(Html.fromHtml(createHtmlLog(TVXGlobal.getLog(this.type))));
        TVXGlobal.registerLogMessageListener(this);
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        // Pairs with the registration in onCreate so a destroyed activity stops receiving
        // messages.
        TVXGlobal.unregisterLogMessageListener(this);
        super.onDestroy();
    }

    private String createHtmlLog(String str) {
        StringBuilder sb = new StringBuilder();
        if (str != null) {
            // An empty string still yields one empty line, so one coloured <br/> is emitted.
            for (String str2 : str.split("\n")) {
                String str3 = this.type;
                // For the "system" log only lines containing "TVXHost" are graded by ERROR:/WARN:,
                // defaulting to INFO; every other line is DEBUG, even if it contains "ERROR:".
                if (str3 != null && str3.equals("system")) {
                    if (str2.contains("TVXHost")) {
                        if (str2.contains("ERROR:")) {
                            sb.append(createHtmlMessage(str2, "ERROR"));
                        } else if (str2.contains("WARN:")) {
                            sb.append(createHtmlMessage(str2, "WARN"));
                        } else {
                            sb.append(createHtmlMessage(str2, "INFO"));
                        }
                    } else {
                        sb.append(createHtmlMessage(str2, "DEBUG"));
                    }
                } else if (str2.contains("ERROR:")) {
                    sb.append(createHtmlMessage(str2, "ERROR"));
                } else if (str2.contains("WARN:")) {
                    sb.append(createHtmlMessage(str2, "WARN"));
                } else if (str2.contains("INFO:")) {
                    sb.append(createHtmlMessage(str2, "INFO"));
                } else {
                    sb.append(createHtmlMessage(str2, "DEBUG"));
                }
            }
        }
        return sb.toString();
    }

    private String createHtmlMessage(String str, String str2) {
        // Message text is escaped so log content containing < or & is not read as markup.
        return "<font color=" + (str2.equals("INFO") ? getResources().getColor(R.color.log_info) : str2.equals("WARN") ? getResources().getColor(R.color.log_warn) : str2.equals("ERROR") ? getResources().getColor(R.color.log_error) : getResources().getColor(R.color.log_debug)) + ">" + TVXTools.escapeHtml(str) + "</font><br/>";
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log, menu);
        return true;
    }

    private void copyTextToClipboard(String str) {
        ((ClipboardManager) getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("TVX Log", str));
        TVXGlobal.showMessage("Log text copied to clipboard");
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_copy) {
            copyTextToClipboard(TVXGlobal.getLog(this.type));
            return true;
        } else if (itemId == R.id.action_clear) {
            TVXGlobal.clearLog(this.type);
            // Clearing the store does not update the view, so it is emptied here.
            this.mLogView.setText("");
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override // de.talmera.tvx.common.TVXLogger.LogMessageListener
    public void onLogMessage(String str) {
        final String createHtmlLog = createHtmlLog(str);
        // The view is only touched on the UI thread, whichever thread delivers the message.
        runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                LogActivity.this.mLogView.append(Html.fromHtml(createHtmlLog));
            }
        });
    }
}
