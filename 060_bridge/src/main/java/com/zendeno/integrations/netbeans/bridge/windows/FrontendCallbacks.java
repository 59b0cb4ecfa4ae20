/*
 * IDE callbacks handed to the profiler front end: it reports a local, non-remote IDE, supplies the
 * IDE main window as the dialog parent, forwards go-to-source requests and opens snapshot files in
 * new profiling windows.
 */
package com.zendeno.integrations.netbeans.bridge.windows;

import com.zendeno.ide.IdeIntegration;
import com.zendeno.integrations.netbeans.bridge.SourceRequests;

import java.awt.Frame;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.SwingUtilities;

import org.openide.windows.WindowManager;

public class FrontendCallbacks implements IdeIntegration
{
    public boolean isLocal()
    {
        return true;
    }

    public boolean isRemote()
    {
        return false;
    }

    public Frame getParentFrame()
    {
        // On the event thread the main window is read directly. From any other thread the method
        // calls itself on the event thread through invokeAndWait and blocks until the result lands
        // in the one-element holder.
        if (SwingUtilities.isEventDispatchThread()) {
            return WindowManager.getDefault().getMainWindow();
        } else {
            final Frame[] holder = new Frame[1];
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run()
                    {
                        holder[0] = getParentFrame();
                    }
                });
            } catch (Exception e) {
                // If the hand-off is interrupted or the call throws, no frame is returned.
                return null;
            }

            return holder[0];
        }
    }

    public void showSource(final String callerClass, final String callerMethod, final String fqMethodName, String[] parameterTypeNames, String methodAccess)
    {
        SourceRequests.requestGoToSourceLocation(callerClass, callerMethod, fqMethodName, methodAccess, new ArrayBlockingQueue<Boolean>(1));
    }

    public void openSnapshotFile(final File file)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                new ProfilingWindow().openFile(file);
            }
        });
    }
}
