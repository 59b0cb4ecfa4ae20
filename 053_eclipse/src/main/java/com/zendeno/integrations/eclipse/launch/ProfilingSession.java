package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.NavigationCommand;
import com.zendeno.integrations.eclipse.EclipsePlugin;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * A profiling session between this plugin and ZendeNo.
 */
public abstract class ProfilingSession
{
  //----------------------------------------
  // Variables
  /** Navigator or null. */
  private SourceNavigator projects;
  /** Unique session ID. */
  private String sessionId;
  
  //----------------------------------------
  // Methods
  protected abstract AbstractProfilingCommand createCommand(boolean newWindow);

  
  /**
   * Constructor called by subclasses.
   */
  protected ProfilingSession()
  {
    // Millisecond time as the ID: two sessions created in the same millisecond get the same ID.
    sessionId = String.valueOf(System.currentTimeMillis());
  }
  
  // Methods
  public String getSessionId()
  {
    return sessionId;
  }
  
  public void stop()
  {
    // nothing to do here; should be overwritten
  }
  
  /**
   * Issues a navigation command from the associated source
   * code position to a node selected in the profiling applications.
   */
  public boolean navigate(NavigationCommand command)
  {
    // Without a navigator, navigation always reports false.
    if (projects != null)
    {
      return projects.navigate(command);
    }
    return false;
  }
  
  public List<String> getProcessNames()
  {
    if (projects != null)
    {
      // Despite the method name, this returns the package names of the linked projects.
      return projects.listPackageNames();
    }
    return Collections.emptyList();
  }
  

  /**
   * Launches the session by sending its command to ZendeNo while showing
   * a busy cursor. Returns <code>false</code> to indicate failure.
   */
  public boolean launch()
  {
    SessionManager mgr = EclipsePlugin.getSessionManager();
    // No command is sent when no usable executable is configured.
    if (!mgr.ensureExecutable()) return false;
    final boolean newWindow = isNewWindow();
    // A one-element array lets the lambda run inside syncExec and report failure back to this
    // thread.
    final boolean[] result = new boolean[] { true };
    Display display = EclipsePlugin.getDefault().getDisplay();
    // syncExec blocks the caller until the UI thread has finished the launch.
    display.syncExec(() -> {
      IWorkbench workbench = PlatformUI.getWorkbench();
      IProgressService progressService = workbench.getProgressService();
      try
      {
        // The command runs with a busy cursor; any exception, including cancellation, makes
        // launch() return false.
        progressService.busyCursorWhile(monitor -> {
          monitor.beginTask("Launching ZendeNo", IProgressMonitor.UNKNOWN);
          AbstractProfilingCommand command = createCommand(newWindow);
          // The session ID goes on the command so that later replies can be matched to this
          // session.
          command.setSessionId(getSessionId());
          EclipsePlugin.getSessionManager().sendCommand(command);
          monitor.done();
        });
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        result[0] = false;
      }
    });
    return result[0];
  }
  
  // Accessors
  /**
   * Sets the set of projects that should be linked to a profiling session.
   * This call usually sets a new {@link SourceNavigator}.
   */
  protected void setProjectSet(SourceNavigator projects)
  {
    this.projects = projects;
  }

  // Helpers
  protected static boolean isNewWindow()
  {
    // An unset preference reads as false, which means "Reuse last window".
    IPreferenceStore store = EclipsePlugin.getDefault().getPreferenceStore();
    return store.getBoolean(EclipsePlugin.PROPERTY_NEW_WINDOW);
  }
}
