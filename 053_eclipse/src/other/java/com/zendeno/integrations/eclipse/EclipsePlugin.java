package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.eclipse.launch.SessionManager;
import com.zendeno.integrations.util.UiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Properties;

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

/**
 * The plug-in object of an Eclipse plugin.
 */
public class EclipsePlugin extends AbstractUIPlugin
{
  //-------------------------------------
  // Constants
  public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";
  /**
   * Preference key for the "Always new window" radio button; read by the preference page and by
   * ProfilingSession.isNewWindow().
   */
  public static final String PROPERTY_NEW_WINDOW = "newWindow";
  

  //---------------------------------------
  // Variables
  /** Plug-in instance. */
  private static EclipsePlugin instance;
  /** Session manager for agent integration */
  private final SessionManager sessionManager;

  
  //--------------------------------------
  // Log support
  public static void log(String message)
  {
    // Calls getDefault(), so this throws a NullPointerException if no plugin instance has been
    // constructed yet.
    getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, 0, message, null));
  }
  // Constructor.
  
  /**
   * Creates an instance. There should be only one.
   */
  public EclipsePlugin()
  {
    // The static instance is whatever object was constructed last; getDefault() and
    // getSessionManager() depend on it being set here.
    instance = this;
    // The session manager gets this plugin, so the instance field must already be assigned.
    sessionManager = new SessionManager(this);
  }


  // Instance access.
  /**
   * The one and only instance of this plugin.
   */
  public static EclipsePlugin getDefault()
  {
    return instance;
  }
  
  /** The singleton session manager of this plugin */
  public static SessionManager getSessionManager()
  {
    return getDefault().sessionManager;
  }
    
  // Dynamic configuration.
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
    // Examine timestamp
    URL propertiesFile = getBundleUrl("zendeno.properties");
    // If the bundle has no zendeno.properties, the stored preference is returned unchanged.
    if (propertiesFile != null)
    {
      try
      {
        InputStream stream = propertiesFile.openStream();
        Properties props = new Properties();
        props.load(stream);
        String propertyTimestamp = props.getProperty("timestamp");
        String propertyExecutable = props.getProperty("zendenoExecutable");
        // Both properties must be present; a bundle file with only one of them never overwrites
        // the stored values.
        if (propertyTimestamp != null && propertyExecutable != null)
        {
          // The stored value is replaced when nothing is stored yet or when the bundled timestamp
          // differs in any way. A stored value that matches the bundled timestamp keeps a path the
          // user edited.
          if (
              (timestamp == null) || 
              (executable == null) || (executable.length() == 0) || 
              (!timestamp.equals(propertyTimestamp))
            )
          {
            // update stored values
            timestamp = propertyTimestamp;
            executable = propertyExecutable;
            preferenceStore.setValue("zendenoExecutable", executable);
            preferenceStore.setValue("timestamp", timestamp);
            // The values are persisted at once, so the next call finds matching timestamps and
            // skips the update.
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
  
  
  // File access.
  public static URL getBundleUrl(String fileInBundle)
  {
    Bundle bundle = Platform.getBundle(PLUGIN_ID);
    Path path = new Path(fileInBundle);
    URL url = null;
    try
    {
      URL resourceUrl = FileLocator.find(bundle, path, null);
      if (resourceUrl != null)
      {
        // toFileURL can extract the resource to disk so that a plain file URL comes back. An I/O
        // failure yields null instead of an exception.
        url = FileLocator.toFileURL(resourceUrl);
      }
    }
    catch (IOException exc)
    {
      exc.printStackTrace();
    }
    return url;
  }
  
  
  // UI globals.
  /**
   * Shows an error message.
   */
  public void showError(final String errorMessage, final Exception exception)
  {
    // The dialog work runs asynchronously on the UI thread, so this method can be called from any
    // thread and returns before the dialog is shown.
    getDisplay().asyncExec(
      () -> {
        String[] exceptionLines = new String[0];
        if (exception != null)
        {
          StringWriter stringWriter = new StringWriter();
          exception.printStackTrace(new PrintWriter(stringWriter));
          String stringContent = stringWriter.toString();
          // Each stack-trace line becomes one child status, so the dialog's details list shows the
          // trace line by line.
          exceptionLines = stringContent.split("\n");
        }
        String symbolicName = getBundle().getSymbolicName();
        MultiStatus multiStatus = new MultiStatus(symbolicName, 100, errorMessage, null);
        for (String line : exceptionLines)
        {
          multiStatus.add(new Status(IStatus.ERROR, symbolicName, 100, line, null));
        }
        ErrorDialog.openError(getParentShell(), "ZendeNo integration", null, multiStatus);
      }
    );
  }
  
  /**
   * Returns an Eclipse {@link Shell} that can be used as the
   * parent for attached views and dialogs.
   */
  public Shell getParentShell()
  {
    IWorkbench workbench = PlatformUI.getWorkbench();
    IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
    // When no workbench window is active, for example during startup or while a dialog has focus,
    // this falls back to the display's active shell. The result may still be null.
    Shell shell = activeWorkbenchWindow == null ? null : activeWorkbenchWindow.getShell();
    if (shell == null)
    {
      shell = getDisplay().getActiveShell();
    }
    return shell;
  }
  
  /**
   * Returns the SWT display associated with this plugin.
   */
  public Display getDisplay()
  {
    // Display.getCurrent() is non-null only on a UI thread; other threads fall back to the default
    // display.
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
    // The helper is called even when no Eclipse shell was found.
    UiHelper.INSTANCE.showMainWindow();
  }
}
