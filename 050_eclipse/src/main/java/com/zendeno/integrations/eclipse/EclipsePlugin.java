package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.util.ForegroundRequester;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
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

public class EclipsePlugin extends AbstractUIPlugin
{
    public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";
    /**
     * Preference key for the "Always new window" radio button; read by the preference page and by
     * ProfilingSession.isNewWindow().
     */
    public static final String PROPERTY_NEW_WINDOW = "newWindow";

    private static EclipsePlugin instance;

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
    }

    /**
     * Returns the shared instance.
     */
    public static EclipsePlugin getDefault()
    {
        return instance;
    }

    /**
     * Delegates to ResourcesPlugin; this plugin holds no workspace of its own.
     */
    public static IWorkspace getWorkspace()
    {
        return ResourcesPlugin.getWorkspace();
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
