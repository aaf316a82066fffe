/*
 * Keeps an in-memory list of at most 200 timestamped log lines, mirrors each line to logcat under
 * one tag, and can save the list to or load it from a file in the main activity's files directory.
 * The level methods and the JavaScript console handler all go through logMessage, which formats
 * the line, trims the list, appends it and notifies the single registered listener. getLog and
 * clear treat the type "system" as the device logcat, run as an external process, and any other
 * type, including null, as the in-memory list and its file. The file methods need the manager's
 * main activity to be available.
 */
package de.talmera.tvx.common;

import android.util.Log;
import android.webkit.ConsoleMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TVXLogger {
	// TVX Host log tag
	private static final String LOG_TAG = "TVXHost";
	
	// Log file name
	private static final String LOG_FILE_NAME = "tvx.log";
	
	// Max number of log messages (array list)
	private static final int MAX_LOG_MESSAGES = 200;

	// Max number of log messages displayed in system log (logcat)
	private static final int MAX_SYSTEM_LOG_MESSAGES = 800;

	// Calling manager
	private final TVXManager mManager;
	
	// Log messages list
	private ArrayList<String> logMessages = new ArrayList<String>();

	// Log message listener
	public interface LogMessageListener {
		public void onLogMessage(String message);	// Triggered when new log message was written
	}
	
	// Registered log message listener
	private LogMessageListener mLogMessageListener = null;

	// Constructor
	public TVXLogger(TVXManager manager) {
		mManager = manager;
	}
	
	// Register new log message listener
	public synchronized void registerLogMessageListener(LogMessageListener logMessageListener) {
		// Only one listener is held, so registering a new one replaces any previous one.
		mLogMessageListener = logMessageListener;
	}
	
	// Unregister log message listener
	public synchronized void unregisterLogMessageListener(LogMessageListener logMessageListener) {
		// The identity check means a listener that was already replaced cannot unregister its
		// successor.
		if (mLogMessageListener == logMessageListener) {
			mLogMessageListener = null;
		}
	}
	
	// Complete log message (by formatting date/ time, etc.)
	private String completeMessage(String level, String message) {
		Date now = new Date();
		// Produces lines such as "<date> <time>.<millis> WARN: text", formatted with the default
		// locale and time zone; a new formatter is made on each call.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " " + level + ": " + message;
	}

	// Log message
	private void logMessage(String level, String message) {
		// A null message is not stored and the listener is not called, but the public level
		// methods still pass it on to logcat.
		if (message != null) {
			message = completeMessage(level, message);
			
			// Drops the oldest entries until there is room, so the list holds at most 200 lines
			// after the add; at 200 entries one is removed and the new one makes 200 again.
			while (logMessages.size() >= MAX_LOG_MESSAGES) {
				logMessages.remove(0);
			}
			logMessages.add(message);
	
			// Callers hold the logger lock, so the listener runs under it; logging again from the
			// listener re-enters on the same thread.
			LogMessageListener logMessageListener = mLogMessageListener;
			if (logMessageListener != null) {
				logMessageListener.onLogMessage(message);
			}
		}
	}
	
	// Load log from file (last log messages only)
	public synchronized void loadLog() {
		// The list is emptied first, so a missing file leaves the in-memory log empty rather than
		// keeping old lines.
		logMessages.clear();
		
		File logFile = new File(mManager.getMainActivity().getFilesDir(), LOG_FILE_NAME);
		if (logFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(logFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				
				String message = null;
				while ((message = reader.readLine()) != null) {
					while (logMessages.size() >= MAX_LOG_MESSAGES) {
						logMessages.remove(0);
					}
					logMessages.add(message);
				}

				reader.close();
				fis.close();
			} catch (FileNotFoundException e) {
				// Read errors are written into the same list being loaded.
				error("Log file not found: " + TVXTools.createExceptionMessage(e));
			} catch (IOException e) {
				error("Log file read error: " + TVXTools.createExceptionMessage(e));
			}
		}
	}
	
	// Save log to file
	public synchronized void saveLog() {
		File logFile = new File(mManager.getMainActivity().getFilesDir(), LOG_FILE_NAME);
		try {
			// Opening the stream truncates the file, so it is fully replaced by the current list.
			FileOutputStream fos = new FileOutputStream(logFile);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			
			for (String message : logMessages) {
				writer.write(message + "\n");
			}
			
			writer.close();
			fos.close();
		} catch (IOException e) {
			error("Log file write error: " + TVXTools.createExceptionMessage(e));
		}
	}
	
	// Handle console message
	public synchronized boolean handleConsoleMessage(ConsoleMessage consoleMessage) {
		// Write console messages to log
		switch (consoleMessage.messageLevel()) {
			// Levels not listed, such as TIP, fall through to return false.
			case DEBUG:
				debug("JS: " + consoleMessage.message());
				return true;
			case LOG:
				info("JS: " + consoleMessage.message());
				return true;
			case WARNING:
				warn("JS: " + consoleMessage.message());
				return true;
			case ERROR:
				error("JS: " + consoleMessage.message());
				return true;
		}
		
		return false;
	}
	
	// Delete current log file
	public synchronized void deleteLog() {
		// Delete log file
		File logFile = new File(mManager.getMainActivity().getFilesDir(), LOG_FILE_NAME);
		logFile.delete();
	}

	// Log debug message
	public synchronized void debug(String message) {
		logMessage("DEBUG", message);
		Log.d(LOG_TAG, message);
	}

	// Log info message
	public synchronized void info(String message) {
		logMessage("INFO", message);
		Log.i(LOG_TAG, message);
	}
	
	// Log warning message
	public synchronized void warn(String message) {
		logMessage("WARN", message);
		Log.w(LOG_TAG, message);
	}
	
	// Log error message
	public synchronized void error(String message) {
		logMessage("ERROR", message);
		Log.e(LOG_TAG, message);
	}
	
	// Clear log
	public synchronized void clear(String logType) {
		// "system" clears logcat; otherwise both the in-memory list and the saved file are
		// cleared.
		if (logType != null && logType.equals("system")) {
			try {
				Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
			} catch (Throwable e) {
				error("Clear system log failed: " + TVXTools.createExceptionMessage(e));
			}
		}
		else {
			logMessages.clear();
			deleteLog();
		}
	}
	
	// Get current log
	public synchronized String getLog(String logType) {
		StringBuilder logText = new StringBuilder();
		
		if (logType != null && logType.equals("system")) {
			try {
				// Asks logcat for only its last 800 lines.
				java.lang.Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-t", String.valueOf(MAX_SYSTEM_LOG_MESSAGES)});
				BufferedReader reader = new BufferedReader(
                        new InputStreamReader(p.getInputStream()), 4096);
				
				String line = null;
				while ((line = reader.readLine()) != null) {
					logText.append(line + "\n");
				}
				reader.close();
				// The process is ended once its output has been read.
				p.destroy();
			} catch (Throwable e) {
				error("Get system log failed: " + TVXTools.createExceptionMessage(e));
			}
		}
		else {
			for (String message : logMessages) {
				logText.append(message + "\n");
			}
		}
		
		return logText.toString();
	}
}
