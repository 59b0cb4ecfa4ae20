package com.sylanex.widgets;


import com.app.ui.ProgressDialog2;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Utility for running code while a "Please Wait" dialog is shown over an owner window.
 * <p>
 * Only one dialog is shown per owner window: nested invocations for a window that already shows a
 * dialog simply update the message in the visible dialog and run the code directly. In a headless
 * environment the code is run without any dialog.
 */
public class BusyDialogRunner
{
  /**
   * Keyed by owner window and only touched on the event thread inside the runner; a null owner is
   * a key too.
   */
  private static Map<Window, ProgressDialog2> activeDialogs = new HashMap<Window, ProgressDialog2>();

  public static <T> T runWithWait(Callable<T> callable, String waitMsg, final Window parent)
  throws Exception
  {
    // Exceptions thrown by the callable are rethrown to the caller unchanged.
    return runWithWaitImpl(callable, waitMsg, parent);
  }

  public static <T> T runWithWaitQuietly(Callable<T> callable, String waitMsg, Window parent)
  {
    try
    {
      return runWithWaitImpl(callable, waitMsg, parent);
    }
    catch (Exception e)
    {
      // Print the failure to System.err and return null.
      e.printStackTrace();
    }

    // Also null when the callable itself returned null, so a null result cannot tell success from
    // failure.
    return null;
  }

  private static <T> T runWithWaitImpl(final Callable<T> callable, final String message,
      final Window owner) throws Exception
  {
    if (GraphicsEnvironment.isHeadless())
      return callable.call();

    // If there's already a showing dialog for owner, defer to it after changing
    // the message.
    ProgressDialog2 activeDialog = activeDialogs.get(owner);
    if (activeDialog != null)
    {
      activeDialog.setMessage(message);
      return callable.call();
    }

    // One-element arrays let the inner runnable hand a result or exception back out of the
    // anonymous class.
    final Object[] result = new Object[1];
    final Exception[] error = new Exception[1];

    Runnable runner = new Runnable()
    {
      public void run()
      {
        final ProgressDialog2 dialog = ProgressDialog2.create(
            owner, 
            "Please Wait", 
            false, 
            message, 
            null, 
            false, 
            null, 
            new Runnable()
            {
              public void run()
              {
                try
                {
                  result[0] = callable.call();
                }
                catch (Exception e)
                {
                  error[0] = e;
                }
              }
            });

        // Registered before the dialog is shown so nested calls made by the callable see it.
        activeDialogs.put(owner, dialog);
        try
        {
          // Waits here until the dialog closes, which is after the callable has finished.
          dialog.setVisible(true);
        }
        finally
        {
          // Removed in finally so a failure while showing cannot leave a stale entry blocking
          // later dialogs.
          activeDialogs.remove(owner);
        }
      }
    };

    // Assumed to return only after the runner completes, so the result arrays are filled in when
    // read below.
    SwingLafUtils.runOnEdt(runner);

    // callable has now run
    if (error[0] != null)
      throw error[0];

    // Unchecked cast; the value came from the callable of type T.
    return (T) result[0];
  }
}
