/*
 * Acts as the plugin singleton that connects the IDE to the ZendeNo executable through one
 * Connector. The constructor records itself as the shared instance and passes itself to the
 * Connector as error, navigation and cancel handler, so the Connector's callbacks come back here.
 * Launch delegates register ProfilingSessions by id, and canceled and navigateTo route incoming
 * callbacks to the matching session. queryProfilingParameters and getZendeNoBaseDirectory use the
 * executable path that initConnector sets. showError and the dialog helpers pick a Display that
 * works from any thread.
 */
package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.util.EnvironmentHelper;
import com.zendeno.integrations.eclipse.internal.ProfilingSession;
import com.zendeno.integrations.protocol.CancelHandler;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.ZendeNoErrorHandler;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class EclipsePlugin extends AbstractUIPlugin implements ZendeNoErrorHandler, NavigationHandler, CancelHandler {
	public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";

	public static final String PROPERTY_OPEN_NEW_WINDOW = "openNewWindow";

	public static final String PROPERTY_USE_JVMPI_FOR_15 = "useJvmpiFor15";
	public static final String PROPERTY_USE_INTERPRETED = "useInterpreted";

	private static final String CACHE_FILE_NAME = "jvmCache.properties";

	private static final String TIMESTAMP_KEY = "timeStamp";

	/**
	 * Set by the constructor, so getDefault returns null until the plugin object exists.
	 */
	private static EclipsePlugin instance;

	private Connector connector;

	/**
	 * Maps session id to ProfilingSession; filled by registerProfilingSession and read by the two
	 * callback handlers.
	 */
	private Map sessions = new HashMap();

	public static final int OPEN_WINDOW_ASK = 1;
	public static final int OPEN_WINDOW_NEW = 2;
	public static final int OPEN_WINDOW_REUSE = 3;

	public static void log(String text) {
		getDefault().getLog().log(new Status(Status.INFO, PLUGIN_ID, Status.OK, text, null));
	}

	public EclipsePlugin() {
		instance = this;
		connector = new Connector(this, this, null, this);
	}

	public static EclipsePlugin getDefault() {
		return instance;
	}

	public void registerProfilingSession(ProfilingSession profilingSession) {
		sessions.put(profilingSession.getId(), profilingSession);
	}

	public boolean initConnector() {
		String executable;

		executable = loadExecutablePath();
		// A missing, empty or nonexistent path shows an error dialog and returns false without
		// touching the connector.
		if (executable == null || executable.length() == 0 || !new File(executable).exists()) {
			showError("The ZendeNo executable could not be found.\nPlease check the configuration" +
					" on the ZendeNo preference page", new NullPointerException(executable));
			return false;
		}
		connector.setZendenoExecutable(executable);
		return true;
	}

	/**
	 * The bundled zendeno.properties overrides the stored preference when the stored path is
	 * empty or its timestamp differs from the bundled one. A read failure keeps the stored value.
	 */
	private String loadExecutablePath() {
		IPreferenceStore preferenceStore;
		String timeStamp, executable, newTimeStamp, newExecutable;
		URL url;
		InputStream is;
		Properties props;

		preferenceStore = getPreferenceStore();
		executable = preferenceStore.getString("zendenoExecutable");
		timeStamp = preferenceStore.getString("timestamp");

		url = FileLocator.find(Platform.getBundle(PLUGIN_ID), new Path("zendeno.properties"), null);
		if (url != null) {
			try {
				is = url.openStream();
				props = new Properties();
				props.load(is);
				newTimeStamp = props.getProperty("timestamp");
				newExecutable = props.getProperty("zendenoExecutable");
				// Example: stored timestamp A, bundled B, so the bundled path wins and both values
				// are written back. With equal timestamps and a non-empty stored path, the stored
				// path is kept even if the bundled path differs.
				if (newTimeStamp != null && newExecutable != null &&
						(timeStamp == null || executable == null ||
						 executable.length() == 0 || !timeStamp.equals(newTimeStamp))) {
					executable = newExecutable;
					preferenceStore.setValue("zendenoExecutable", executable);
					preferenceStore.setValue("timestamp", newTimeStamp);
					// Saved at once so the next call compares against the new timestamp.
					savePluginPreferences();
				}
			} catch (IOException ex) {
			}
		}
		return executable;
	}

	public void sendProfilingRequest(RemoteProfilingRequest profilingRequest) {
		connector.sendProfilingRequest(profilingRequest);
	}

	/**
	 * Caches the connector's answer per Java executable and option combination in the plugin state
	 * area. The cache is dropped whenever the ZendeNo executable's modification time changes.
	 */
	public String queryProfilingParameters(String javaExecutable) {
        Properties cacheProperties;
        FileInputStream fis;
        File cacheFile;
        String timeStamp, parameters;
        IPreferenceStore preferenceStore;
        boolean useJvmPi, useInterpreted;
        FileOutputStream fos;
        StringBuffer sb;

		cacheProperties = new Properties();
		fis = null;
		cacheFile = new File(getStateLocation().toFile(), CACHE_FILE_NAME);
		// If the cache file cannot be read, the error is printed and the lookup carries on with
		// whatever was loaded.
		if (cacheFile.exists()) {
			try {
                fis = new FileInputStream(cacheFile);
                cacheProperties.load(fis);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// When opening failed, fis is still null; the broad catch absorbs that as well
					// as close errors.
					fis.close();
				} catch (Exception ex) {
				}
			}
		}
		timeStamp = cacheProperties.getProperty(TIMESTAMP_KEY);
		// The executable's modification time, as a decimal string, stamps the cache; any mismatch,
		// including no stamp yet, empties it and records the current time.
		if (!String.valueOf(new File(connector.getZendenoExecutable()).lastModified()).equals(timeStamp)) {
			cacheProperties.clear();
			cacheProperties.setProperty(TIMESTAMP_KEY, String.valueOf(new File(connector.getZendenoExecutable()).lastModified()));
		}

		preferenceStore = getPreferenceStore();
		useJvmPi = preferenceStore.getBoolean(PROPERTY_USE_JVMPI_FOR_15);
		useInterpreted = preferenceStore.getBoolean(PROPERTY_USE_INTERPRETED);

		// Example key: with both options on and javaExecutable /usr/bin/java, the key is
		// vmParameters_jvmpi_interpreted_/usr/bin/java, so each option combination is cached
		// separately.
		sb = new StringBuffer();
		sb.append("vmParameters_");
		if (useJvmPi) {
			sb.append("jvmpi_");
		}
		if (useInterpreted) {
			sb.append("interpreted_");
		}
		sb.append(javaExecutable);
		parameters = (String)cacheProperties.getProperty(sb.toString());
		if (parameters == null) {
			parameters = connector.queryProfilingParameters(javaExecutable,
					useJvmPi, useInterpreted);
			// A null answer from the connector is not cached, so the next call asks again.
			if (parameters != null) {
				cacheProperties.setProperty(sb.toString(), parameters);
			}
		}

		// The whole cache, whether freshly reset or hit, is written back only when there is a
		// result to return.
		if (parameters != null) {
			fos = null;
			try {
				fos = new FileOutputStream(cacheFile);
				cacheProperties.store(fos, "");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
		return parameters;
	}

	public void showError(String message, final Exception ex) {
		// asyncExec lets callers on any thread report an error without waiting for the dialog.
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				String[] stackTrace;
				StringWriter sw;
				String id;
				MultiStatus status;

				stackTrace = new String[0];
				if (ex != null) {
					sw = new StringWriter();
					ex.printStackTrace(new PrintWriter(sw));
					// Each stack trace line becomes one ERROR child of the MultiStatus, which the
					// dialog lists as details; with no exception, only the message shows.
					stackTrace = sw.toString().split("\n");
				}
				id = getBundle().getSymbolicName();
				status = new MultiStatus(id, 100, message, null);
				for (int i = 0; i < stackTrace.length; i++) {
					status.add(new Status(Status.ERROR, id, 100, stackTrace[i], null));
				}
				ErrorDialog.openError(getParentShell(), "ZendeNo integration", null, status);
			}
		});
	}

	// ======================================================================
	// CancelHandler interface
	// ======================================================================

	public void canceled(String id) {
		ProfilingSession profilingSession;

		// An unknown id is ignored.
		profilingSession = (ProfilingSession)sessions.get(id);
		if (profilingSession != null) {
			profilingSession.cancel();
		}
	}

	// ======================================================================
	// NavigationHandler interface
	// ======================================================================

	public boolean navigateTo(NavigationRequest navigationRequest) {
		// Returns false when no registered session has the request's id.
		ProfilingSession profilingSession = (ProfilingSession)sessions.get(navigationRequest.getProfilingRequestId());
		if (profilingSession != null) {
			return profilingSession.navigateTo(navigationRequest);
		}
		return false;
	}

	// ======================================================================
	// Helper functions
	// ======================================================================

	public Shell getParentShell() {
		return getDisplay().getActiveShell();
	}

	public Display getDisplay() {
		// Display.getCurrent is non-null only on a UI thread; other threads fall back to the
		// default display.
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		return display;
	}

	public String getZendeNoBaseDirectory() {
		return EnvironmentHelper.getBaseDirectory(connector.getZendenoExecutable());
	}
}
