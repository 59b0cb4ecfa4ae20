/*
 * Eclipse UI plugin activator that keeps the single plugin instance, owns a LaunchManager and
 * supplies the executable path to ConfigLoader. The path is read from the preference store and
 * refreshed from a bundled zendeno.properties, which getBundleUrl resolves to a file URL. Error
 * dialogs run on the SWT display, parented to the active workbench window's shell or, failing
 * that, the display's active shell. The static accessors rely on the constructor having run first,
 * since only it sets the instance.
 */
package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.eclipse.launch.LaunchManager;
import com.zendeno.integrations.util.ConfigLoader;
import com.zendeno.integrations.util.ProfilerLauncher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

public class EclipsePlugin extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";
    public static final String PROPERTY_NEW_WINDOW = "newWindow";

    /**
     * Set only in the constructor; until then getDefault returns null, and log and
     * getSessionManager would throw a NullPointerException.
     */
    private static EclipsePlugin instance;

    private final LaunchManager sessionManager;

    /**
     * Writes an INFO entry with code 0 and no exception to this plugin's Eclipse log.
     */
    public static void log(String message) {
        ILog log = getDefault().getLog();
        log.log(new Status(IStatus.INFO, PLUGIN_ID, 0, message, null));
    }

    public EclipsePlugin() {
        instance = this;
        sessionManager = new LaunchManager(this);

        // A method reference is registered rather than a value, so the path is recomputed from
        // preferences and the bundled file on every call of the supplier.
        ConfigLoader.setExecutableSupplier(this::getZendeNoExecutable);
    }

    public static EclipsePlugin getDefault() {
        return instance;
    }

    public static LaunchManager getSessionManager() {
        return getDefault().sessionManager;
    }

    public String getZendeNoExecutable() {
        IPreferenceStore preferenceStore = getPreferenceStore();
        String zendenoExecutable = preferenceStore.getString("zendenoExecutable");
        // getString gives an empty string rather than null for an unset key, so on a fresh store
        // the isEmpty test below is what triggers the copy.
        String timestamp = preferenceStore.getString("timestamp");

        URL propertiesUrl = getBundleUrl("zendeno.properties");
        if (propertiesUrl != null) {
            try {
                // new File(toURI()) only works because getBundleUrl returns a file: URL; a
                // malformed URI is rethrown unchecked.
                Map<String, String> properties = ConfigLoader.loadProperties(new File(propertiesUrl.toURI()));
                String configTimestamp = properties.get("timestamp");
                String configZendenoExecutable = properties.get("zendenoExecutable");
                if (configTimestamp != null && configZendenoExecutable != null) {
                    // The bundled zendeno.properties overrides the stored preference only when
                    // the stored executable is empty or the timestamps differ, so a user's manual
                    // change survives until the bundled file carries a new timestamp.
                    if (timestamp == null || zendenoExecutable == null || zendenoExecutable.isEmpty() || !timestamp.equals(configTimestamp)) {
                        preferenceStore.setValue("zendenoExecutable", configZendenoExecutable);
                        preferenceStore.setValue("timestamp", configTimestamp);
                        // Persisting the new timestamp makes later calls see matching values and
                        // leave the preference alone.
                        savePluginPreferences();

                        zendenoExecutable = configZendenoExecutable;
                    }
                }
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        // The stored preference is returned unchanged when the bundled file is absent or lacks
        // either key.
        return zendenoExecutable;
    }

    public static URL getBundleUrl(String subpath) {
        Bundle bundle = Platform.getBundle(PLUGIN_ID);
        URL url = null;
        try {
            // find returns null for an absent resource; toFileURL turns a bundle URL into a file:
            // URL. An IOException is only printed, so callers get null as if the file were
            // missing.
            URL propertiesUrl = FileLocator.find(bundle, new Path(subpath), null);
            if (propertiesUrl != null) {
                url = FileLocator.toFileURL(propertiesUrl);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Show an error dialog.
     *
     * @param message
     *            message describing the error
     * @param t
     *            error to show; may be null
     */
    public void showError(String message, final Throwable t) {
        Display display = getDisplay();
        // asyncExec queues the dialog on the UI thread, so showError may be called from any thread
        // and returns before the dialog appears.
        display.asyncExec(() -> {
            String[] messages = new String[0];
            if (t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                // Each stack-trace line becomes a child ERROR status shown in the dialog's
                // details; with a null throwable only the message appears.
                messages = sw.toString().split("\n");
            }

            String pluginId = getBundle().getSymbolicName();
            MultiStatus multiStatus = new MultiStatus(pluginId, 100, message, null);
            for (String detailMessage : messages) {
                multiStatus.add(new Status(IStatus.ERROR, pluginId, 100, detailMessage, null));
            }
            ErrorDialog.openError(getParentShell(), "ZendeNo integration", null, multiStatus);
        });
    }

    public Shell getParentShell() {
        IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // With no active workbench window this falls back to the display's active shell, which may
        // itself be null.
        Shell parentShell = activeWorkbenchWindow == null ? null : activeWorkbenchWindow.getShell();
        if (parentShell == null) {
            parentShell = getDisplay().getActiveShell();
        }
        return parentShell;
    }

    public Display getDisplay() {
        // getCurrent is non-null only on the UI thread; elsewhere the default display is used.
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        return display;
    }

    public void showMainWindow() {
        Shell s = getParentShell();
        if (s != null) {
            s.forceActive();
        }
        // The shell is raised first; the profiler is launched only while the session manager
        // reports no connection, so repeated calls do not start it again.
        if (!sessionManager.isConnected()) {
            ProfilerLauncher.INSTANCE.launch();
        }
    }

}
