package de.talmera.tvx.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static access point to a single current manager. All logging and message helpers do nothing
 * while no manager is registered.
 */
public class TVXGlobal {
	// Thread pool to execute runnables in background
	private static final ExecutorService mThreadPool = Executors.newFixedThreadPool(2);
	
	// Current TVX manager
	private static TVXManager mCurrentManager = null;
	
	// Run task in background thread
	public static void runInBackground(Runnable task) {
		// Null tasks are ignored instead of being handed to the executor.
		if (task != null) {
			mThreadPool.execute(task);
		}
	}
	
	// Get manager
	public static TVXManager getManager() {
		return mCurrentManager;
	}
	
	// Register manager
	public static void registerManager(TVXManager manager) {
		if (manager != null) {
			if (mCurrentManager == null) {
				manager.getLogger().debug("TVX manager registered");
			}
			else if (mCurrentManager != manager) {
				manager.getLogger().warn("TVX manager replaced");
			}
			
			// A new registration always replaces the previous manager. The warning only marks that
			// a different one was displaced; registering the same manager again is silent.
			mCurrentManager = manager;
		}
	}
	
	// Unregister manager
	public static void unregisterManager(TVXManager manager) {
		if (manager != null) {
			// Only the current manager can clear the slot, so a stale manager unregistering late
			// cannot remove a newer one.
			if (mCurrentManager == manager) {
				mCurrentManager = null;
				
				manager.getLogger().debug("TVX manager unregistered");
			}
			else {
				manager.getLogger().warn("TVX manager cannot be unregistered, because it is not the current one");
			}
		}
	}

	// Global log method for debug messages
	public static void debug(String message) {
		TVXManager manager = mCurrentManager;
		if (manager != null) {
			manager.getLogger().debug(message);
		}
	}

	// Global log method for info messages
	public static void info(String message) {
		TVXManager manager = mCurrentManager;
		if (manager != null) {
			manager.getLogger().info(message);
		}
	}
	
	// Global log method for warning messages
	public static void warn(String message) {
		TVXManager manager = mCurrentManager;
		if (manager != null) {
			manager.getLogger().warn(message);
		}
	}
	
	// Global log method for error messages
	public static void error(String message) {
		TVXManager manager = mCurrentManager;
		if (manager != null) {
			manager.getLogger().error(message);
		}
	}
	
	// Global showMessage method
	public static void showMessage(String message) {
		if (mCurrentManager != null) {
			mCurrentManager.showMessage(message);
		}
	}

	// Get current log
	public static String getLog(String logType) {
		if (mCurrentManager != null) {
			return mCurrentManager.getLogger().getLog(logType);
		}
		// Without a manager an empty string is returned, never null.
		return "";
	}
	
	// Clear current log
	public static void clearLog(String logType) {
		if (mCurrentManager != null) {
			mCurrentManager.clearLog(logType);
		}
	}
	
	// Register new log message listener
	public static void registerLogMessageListener(TVXLogger.LogMessageListener listener) {
		if (mCurrentManager != null) {
			mCurrentManager.getLogger().registerLogMessageListener(listener);
		}
	}

	// Unregister log message listener
	public static void unregisterLogMessageListener(TVXLogger.LogMessageListener listener) {
		if (mCurrentManager != null) {
			mCurrentManager.getLogger().unregisterLogMessageListener(listener);
		}
	}
}
