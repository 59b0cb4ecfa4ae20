/*
 * Toolbar action that, on the Swing event thread, creates a fresh profiling window and lets it
 * prompt for a saved snapshot; the window appears only if a snapshot is opened.
 */
package com.zendeno.integrations.netbeans.bridge.windows;

import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class OpenSnapshotAction extends ToolbarAction
{
    public OpenSnapshotAction()
    {
        putValue("Name", "Open Snapshot in New Tab");
        putValue("ShortDescription", "Open a saved snapshot in a new tab");
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                new ProfilingWindow().openFromDialog();
            }
        });
    }
}
