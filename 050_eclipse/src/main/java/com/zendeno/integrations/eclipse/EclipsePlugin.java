package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.eclipse.internal.ProfilingSession;
import com.zendeno.integrations.eclipse.launch.SessionManager;
import com.zendeno.integrations.protocol.CancelHandler;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;
import com.zendeno.integrations.protocol.ZendeNoErrorHandler;
import com.zendeno.integrations.util.ForegroundRequester;
import com.zendeno.integrations.util.ZendeNoLocator;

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

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

public class EclipsePlugin extends AbstractUIPlugin implements ZendeNoErrorHandler, NavigationHandler, CancelHandler
{
    public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";
    /**
     * Preference key for the "Always new window" radio button; read by the preference page and by
     * ProfilingSession.isNewWindow().
     */
    public static final String PROPERTY_NEW_WINDOW = "newWindow";
    public static final String PROPERTY_USE_JVMPI_FOR_15 = "useJvmpiFor15";
    public static final String PROPERTY_USE_INTERPRETED = "useInterpreted";

    private static final String CACHE_FILE_NAME = "jvmCache.properties";
    private static final String TIMESTAMP_KEY = "timeStamp";

    private static EclipsePlugin instance;

    /** Connection to ZendeNo for the sessions of the internal launch delegates. */
    private final Connector connector;
    /**
     * Keyed by ProfilingSession id; entries are added on registration and never removed, so cancel
     * and navigation callbacks see every session registered so far.
     */
    private final Map<String, ProfilingSession> sessions = new HashMap<String, ProfilingSession>();
    /** Session manager of the launch delegates and editor launcher. */
    private final SessionManager sessionManager;

    public static void log(String message)
    {
        // Calls getDefault(), so this throws a NullPointerException if no plugin instance has been
        // constructed yet.
        getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, 0, message, null));
    }

    /**
     * Constructor for EclipsePlugin.
     */
    public EclipsePlugin()
    {
        super();
        // The last constructed instance becomes the shared one, so getDefault returns null until
        // the platform has created this plugin.
        instance = this;
        // The connector reports errors, navigation and cancel requests back to this plugin.
        connector = new Connector(this, this, null, this);
        // The session manager gets this plugin, so the instance field must already be assigned.
        sessionManager = new SessionManager(this);
    }

    /**
     * Returns the shared instance.
     */
    public static EclipsePlugin getDefault()
    {
        return instance;
    }

    /** The singleton session manager of this plugin. */
    public static SessionManager getSessionManager()
    {
        return getDefault().sessionManager;
    }

    /**
     * Delegates to ResourcesPlugin; this plugin holds no workspace of its own.
     */
    public static IWorkspace getWorkspace()
    {
        return ResourcesPlugin.getWorkspace();
    }

    public void registerProfilingSession(ProfilingSession profilingSession)
    {
        sessions.put(profilingSession.getId(), profilingSession);
    }

    /**
     * Returns false and shows an error if the configured executable is empty or does not exist on
     * disk; only on success does the connector learn the path.
     */
    public boolean initConnector()
    {
        String executable = getZendeNoExecutable();
        if (executable == null || executable.length() == 0 || !new File(executable).exists())
        {
            showError("The ZendeNo executable could not be found.\nPlease check the configuration" +
                    " on the ZendeNo preference page", new NullPointerException(executable));
            return false;
        }
        connector.setZendenoExecutable(executable);
        return true;
    }

    public void sendProfilingRequest(RemoteProfilingRequest profilingRequest)
    {
        connector.sendProfilingRequest(profilingRequest);
    }

    /**
     * Caches the connector's answer per Java executable and option combination in the plugin state
     * area. The cache is dropped whenever the ZendeNo executable's modification time changes.
     */
    public String queryProfilingParameters(String javaExecutable)
    {
        Properties cacheProperties = new Properties();
        File cacheFile = new File(getStateLocation().toFile(), CACHE_FILE_NAME);
        if (cacheFile.exists())
        {
            try (FileInputStream fis = new FileInputStream(cacheFile))
            {
                cacheProperties.load(fis);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // A missing executable gives lastModified 0 and a missing cache a null timestamp; both
        // reset the cache.
        String executableTimeStamp = String.valueOf(new File(connector.getZendenoExecutable()).lastModified());
        if (!executableTimeStamp.equals(cacheProperties.getProperty(TIMESTAMP_KEY)))
        {
            cacheProperties.clear();
            cacheProperties.setProperty(TIMESTAMP_KEY, executableTimeStamp);
        }

        IPreferenceStore preferenceStore = getPreferenceStore();
        boolean useJvmPi = preferenceStore.getBoolean(PROPERTY_USE_JVMPI_FOR_15);
        boolean useInterpreted = preferenceStore.getBoolean(PROPERTY_USE_INTERPRETED);

        // The key encodes the option flags, e.g. "vmParameters_jvmpi_interpreted_/usr/bin/java"
        // when both flags are on, so each combination is cached separately.
        StringBuilder key = new StringBuilder("vmParameters_");
        if (useJvmPi)
        {
            key.append("jvmpi_");
        }
        if (useInterpreted)
        {
            key.append("interpreted_");
        }
        key.append(javaExecutable);
        String parameters = cacheProperties.getProperty(key.toString());
        if (parameters == null)
        {
            parameters = connector.queryProfilingParameters(javaExecutable, useJvmPi, useInterpreted);
            // A null answer is not cached, so the connector is asked again next time.
            if (parameters != null)
            {
                cacheProperties.setProperty(key.toString(), parameters);
            }
        }
        if (parameters != null)
        {
            try (FileOutputStream fos = new FileOutputStream(cacheFile))
            {
                cacheProperties.store(fos, "");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return parameters;
    }

    /**
     * The directory of the configured ZendeNo executable, which holds agent.jar and the native
     * agent libraries.
     */
    public String getZendeNoBaseDirectory()
    {
        return ZendeNoLocator.getInstallDirectory(connector.getZendenoExecutable());
    }

    public void canceled(String id)
    {
        ProfilingSession profilingSession = sessions.get(id);
        if (profilingSession != null)
        {
            profilingSession.cancel();
        }
    }

    public boolean navigateTo(NavigationRequest navigationRequest)
    {
        ProfilingSession profilingSession = sessions.get(navigationRequest.getProfilingRequestId());
        if (profilingSession != null)
        {
            return profilingSession.navigateTo(navigationRequest);
        }
        return false;
    }

    /**
     * Evaluates the preferences for the ZendeNo executable.
     * The stored value is updated from the bundled properties if necessary.
     */
    public String getZendeNoExecutable()
    {
        // getString returns an empty string for a key that was never set, so the null checks below
        // back up the length check.
        IPreferenceStore preferenceStore = getPreferenceStore();
        String executable = preferenceStore.getString("zendenoExecutable");
        String timestamp = preferenceStore.getString("timestamp");
        URL propertiesFile = getBundleUrl("zendeno.properties");
        // If the bundle has no zendeno.properties, the stored preference is returned unchanged.
        if (propertiesFile != null)
        {
            try (InputStream stream = propertiesFile.openStream())
            {
                Properties props = new Properties();
                props.load(stream);
                String propertyTimestamp = props.getProperty("timestamp");
                String propertyExecutable = props.getProperty("zendenoExecutable");
                // Both properties must be present; a bundle file with only one of them never
                // overwrites the stored values.
                if (propertyTimestamp != null && propertyExecutable != null)
                {
                    // The stored value is replaced when nothing is stored yet or when the bundled
                    // timestamp differs. A stored value that matches the bundled timestamp keeps a
                    // path the user edited.
                    if (timestamp == null || executable == null || executable.length() == 0
                            || !timestamp.equals(propertyTimestamp))
                    {
                        timestamp = propertyTimestamp;
                        executable = propertyExecutable;
                        preferenceStore.setValue("zendenoExecutable", executable);
                        preferenceStore.setValue("timestamp", timestamp);
                        savePluginPreferences();
                    }
                }
            }
            catch (IOException exc)
            {
                // ignore
            }
        }
        // This may be an empty string when neither the preferences nor the bundle supply a path.
        return executable;
    }

    /**
     * Returns a file URL for a file of this bundle, or null when the bundle does not hold it.
     */
    public static URL getBundleUrl(String fileInBundle)
    {
        Bundle bundle = Platform.getBundle(PLUGIN_ID);
        URL url = null;
        try
        {
            URL resourceUrl = FileLocator.find(bundle, new Path(fileInBundle), null);
            if (resourceUrl != null)
            {
                // toFileURL can extract the resource to disk so that a plain file URL comes back.
                url = FileLocator.toFileURL(resourceUrl);
            }
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
        }
        return url;
    }

    /**
     * Shows an error message with the stack trace of the exception, if any, as details.
     */
    public void showError(final String errorMessage, final Exception exception)
    {
        // The dialog is shown asynchronously on the UI thread, so this method can be called from
        // any thread.
        getDisplay().asyncExec(() -> {
            String[] exceptionLines = new String[0];
            if (exception != null)
            {
                StringWriter stringWriter = new StringWriter();
                exception.printStackTrace(new PrintWriter(stringWriter));
                exceptionLines = stringWriter.toString().split("\n");
            }
            String symbolicName = getBundle().getSymbolicName();
            MultiStatus multiStatus = new MultiStatus(symbolicName, 100, errorMessage, null);
            for (String line : exceptionLines)
            {
                multiStatus.add(new Status(IStatus.ERROR, symbolicName, 100, line, null));
            }
            ErrorDialog.openError(getParentShell(), "ZendeNo integration", null, multiStatus);
        });
    }

    /**
     * Returns a shell that can be used as the parent for dialogs.
     */
    public Shell getParentShell()
    {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        // Without an active workbench window this falls back to the display's active shell, which
        // may still be null.
        Shell shell = activeWorkbenchWindow == null ? null : activeWorkbenchWindow.getShell();
        if (shell == null)
        {
            shell = getDisplay().getActiveShell();
        }
        return shell;
    }

    /**
     * Returns the SWT display of the calling UI thread, or the default display on other threads.
     */
    public Display getDisplay()
    {
        Display display = Display.getCurrent();
        if (display == null)
        {
            display = Display.getDefault();
        }
        return display;
    }

    /**
     * Brings the main window to front.
     */
    public void showMainWindow()
    {
        Shell shell = getParentShell();
        if (shell != null)
        {
            shell.forceActive();
        }
        ForegroundRequester.INSTANCE.requestForeground();
    }
}
