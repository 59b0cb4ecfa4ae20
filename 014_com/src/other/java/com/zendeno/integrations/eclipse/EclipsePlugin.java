/*
 * Activator for the ZendeNo Eclipse integration: it keeps a static instance, resolves the
 * executable path from preferences and a bundled properties file, and hands that path to the
 * connector built in the constructor. Profiling requests go straight to the connector, and
 * per-agent VM parameters are cached in a properties file in the plug-in state location. Cancel
 * and navigation callbacks are routed to sessions registered by id. Errors are shown
 * asynchronously on the UI thread.
 */
package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.a.a;
import com.zendeno.integrations.c.b;
import com.zendeno.integrations.c.d;
import com.zendeno.integrations.c.e;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.NavigationCommand;
import com.zendeno.integrations.eclipse.a.c;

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

/**
 * The activator class controls the plug-in life cycle
 */
public class EclipsePlugin extends AbstractUIPlugin implements b, d, e
{

  /**
   * Used both as the plug-in id for log statuses and to look up this bundle in getBundleUrl.
   */
  public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";

  /**
   * Boolean preference key written by PreferencePage; true means the "Always new window" radio
   * button is selected.
   */
  public static final String PROPERTY_NEW_WINDOW = "newWindow";

  /**
   * Created in the plug-in state location by queryProfilingParameters; holds one entry per agent
   * path plus the timestamp entry.
   */
  private static final String CACHE_FILE_NAME = "jvmCache2.properties";

  /**
   * Holds the modification time, in milliseconds, of the file whose path connector.a() returns; a
   * different value clears every cached entry.
   */
  private static final String TIME_STAMP_KEY = "timeStamp";

  /**
   * Set only by the constructor, so getDefault returns null until Eclipse has instantiated the
   * activator.
   */
  private static EclipsePlugin instance;

  /**
   * Writes an INFO status; it throws a NullPointerException if called before the activator is
   * constructed.
   */
  public static void log(String message)
  {
    getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, IStatus.OK, message, null));
  }

  /**
   * Built once in the constructor with this plug-in as argument; every profiling call passes
   * through it.
   */
  private final com.zendeno.integrations.b.b connector;

  /**
   * Keyed by each session's c() value; canceled and navigateTo look sessions up here by the
   * incoming session id.
   */
  private Map<String, c> sessions = new HashMap<>();

  public EclipsePlugin()
  {
    instance = this;
    // instance is assigned first, so getDefault already returns this plug-in while the connector
    // is being built.
    connector = com.zendeno.integrations.eclipse.a.b.a(this);
  }

  public static EclipsePlugin getDefault()
  {
    return instance;
  }

  public void registerProfilingSession(c session)
  {
    // A second session with the same key replaces the first.
    sessions.put(session.c(), session);
  }

  /**
   * Returns false without touching the connector when no usable path exists; the error dialog then
   * appears asynchronously.
   */
  public boolean initConnector()
  {
    String executable = getZendeNoExecutable();
    // The null check must come first, because new File(null) would throw a NullPointerException.
    if (executable == null || executable.length() == 0 || !new File(executable).exists()) {
      // The exception only carries the path so its stack trace appears as detail lines in the
      // dialog.
      showError("The ZendeNo executable could not be found.\nPlease check the configuration on the ZendeNo preference page",
          new NullPointerException(executable));
      return false;
    }
    connector.a(executable);

    return true;
  }

  /**
   * The bundled zendeno.properties overrides the stored executable when the stored one is empty
   * or its timestamp differs from the file's. This lets a newly installed bundle replace a user's
   * choice once, after which an edited preference wins until the next bundle timestamp change.
   */
  public String getZendeNoExecutable()
  {
    // IPreferenceStore returns an empty string for unset keys, so a fresh install reaches the
    // bundled file through the length check.
    IPreferenceStore store = getPreferenceStore();
    String executable = store.getString("zendenoExecutable");
    String timestamp = store.getString("timestamp");
    URL fileUrl = getBundleUrl("zendeno.properties");
    if (fileUrl != null) {
      try {
        InputStream inputStream = fileUrl.openStream();
        Properties props = new Properties();
        props.load(inputStream);
        String fileTimestamp = props.getProperty("timestamp");
        String propertyExecutable = props.getProperty("zendenoExecutable");
        // Both properties must be present, otherwise the bundled file is ignored and the stored
        // value is returned.
        if (fileTimestamp != null && propertyExecutable != null) {
          // Example: stored path "/opt/z" with stored timestamp "5" and file timestamp "6" adopts
          // the file's path and saves "6"; the next call sees equal timestamps and keeps the
          // stored path.
          if (timestamp == null || executable == null || executable.length() == 0 || !timestamp.equals(fileTimestamp)) {
            timestamp = fileTimestamp;
            executable = propertyExecutable;
            store.setValue("zendenoExecutable", executable);
            store.setValue("timestamp", timestamp);
            // Saved at once so later calls compare against the adopted timestamp.
            savePluginPreferences();
          }
        }
      }
      catch (IOException e) {
      }
    }
    // Without a bundled file, or after an IOException, this is the stored value, which may be
    // empty.
    return executable;
  }

  /**
   * FileLocator.toFileURL turns a bundle entry into a file: URL, extracting it to disk when
   * necessary; null means not found or conversion failed.
   */
  public static URL getBundleUrl(String fileName)
  {
    Bundle bundle = Platform.getBundle(PLUGIN_ID);
    Path path = new Path(fileName);
    try {
      URL url = FileLocator.find(bundle, path, null);
      if (url != null)
        url = FileLocator.toFileURL(url);
      return url;
    }
    catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  public void sendProfilingRequest(AbstractProfilingCommand aProfilingRequest)
  {
    connector.a(aProfilingRequest);
  }

  /**
   * Loads the cache, invalidates it when the file's timestamp changed, then answers from the cache
   * or asks connector.b and writes the cache back.
   */
  public String queryProfilingParameters(String agentPath)
  {
    Properties props = new Properties();
    File cacheFile = new File(getStateLocation().toFile(), CACHE_FILE_NAME);
    if (cacheFile.exists()) {
      InputStream inputStream = null;
      try {
        inputStream = new FileInputStream(cacheFile);
        // A read error is printed, and whatever was loaded still serves as the cache.
        props.load(inputStream);
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      finally {
        try {
          if (inputStream != null)
            inputStream.close();
        }
        catch (Exception ex) {
          // ignore
        }
      }
    }
    String oldTimeStamp = props.getProperty(TIME_STAMP_KEY);
    String javaExecutable = connector.a();
    // With no path from the connector, the cache is neither invalidated nor stamped.
    if (javaExecutable != null) {
      // Example: cache stamped "1000" while the file now reports 2000, so all agents' entries are
      // dropped and "2000" is stored; a missing file gives "0".
      String timeStamp = String.valueOf(new File(javaExecutable).lastModified());
      if (!timeStamp.equals(oldTimeStamp)) {
        props.clear();
        props.setProperty(TIME_STAMP_KEY, timeStamp);
      }
    }
    // The agent path is part of the key, so each agent is cached separately.
    String key = "vmParameters_" + agentPath;
    String parameters = props.getProperty(key);
    if (parameters == null) {
      parameters = connector.b(agentPath);
      if (parameters != null)
        props.setProperty(key, parameters);
    }
    // The file is rewritten even on a cache hit, which stores any new timestamp; a null result is
    // never cached, so the next call asks again.
    if (parameters != null) {
      FileOutputStream outputStream = null;
      try {
        outputStream = new FileOutputStream(cacheFile);
        props.store(outputStream, "");
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      finally {
        try {
          if (outputStream != null)
            outputStream.close();
        }
        catch (Exception ex2) {
          // ignore
        }
      }
    }
    return parameters;
  }

  @Override
  public void showError(final String aMessage, final Exception aThrowable)
  {
    // Runs on the UI thread, so this may be called from any thread; it returns before the dialog
    // opens.
    getDisplay().asyncExec(() -> {
      String[] lines = new String[0];
      if (aThrowable != null) {
        StringWriter stringWriter = new StringWriter();
        aThrowable.printStackTrace(new PrintWriter(stringWriter));
        // Each stack trace line becomes a child ERROR status shown in the dialog's details; with a
        // null exception only the message appears.
        lines = stringWriter.toString().split("\n");
      }
      
      Bundle bundle = getBundle();
      String sourcePlugin = bundle.getSymbolicName();
      int errorCode = 100;
      MultiStatus top = new MultiStatus(sourcePlugin, errorCode, aMessage, null);
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i];
        Status status = new Status(Status.ERROR, sourcePlugin, errorCode, line, null);
        top.add(status);
      }
      ErrorDialog.openError(getParentShell(), "ZendeNo integration", null, top);
    });
  }

  @Override
  public void canceled(String aSessionId)
  {
    // Unknown session ids are ignored.
    c session = sessions.get(aSessionId);
    if (session != null)
      session.d();
  }

  @Override
  public boolean navigateTo(NavigationCommand aCommand)
  {
    // Returns false when no session is registered under the command's session id, otherwise the
    // session's own result.
    c session = sessions.get(aCommand.getSessionId());
    if (session != null) {
      return session.a(aCommand);
    }
    return false;
  }

  public Shell getParentShell()
  {
    // Prefers the active workbench window's shell and falls back to the display's active shell; it
    // may still be null.
    IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    Shell shell = workbenchWindow == null ? null : workbenchWindow.getShell();
    if (shell == null)
      shell = getDisplay().getActiveShell();
    return shell;
  }
  
  public Display getDisplay()
  {
    // Display.getCurrent is non-null only on the UI thread; other threads get the default display.
    Display display = Display.getCurrent();
    if (display == null)
      display = Display.getDefault();
    return display;
  }

  public String getZendeNoBaseDirectory()
  {
    return a.e(connector.a());
  }

  public void showMainWindow()
  {
    Shell parentShell = getParentShell();
    // The Eclipse shell is only raised when one exists; the final call runs either way.
    if (parentShell != null)
      parentShell.forceActive();
    com.zendeno.integrations.util.b.a_3.a();
  }
}
