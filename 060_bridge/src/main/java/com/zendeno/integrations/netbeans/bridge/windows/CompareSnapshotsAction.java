/*
 * Toolbar action that opens a snapshot-comparison tab, labelled with fixed text and with icons
 * shared from the comparison frame.
 */
package com.zendeno.integrations.netbeans.bridge.windows;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class CompareSnapshotsAction extends ToolbarAction
{
    public CompareSnapshotsAction()
    {
        putValue("Name", "Compare Snapshots in New Tab");
        putValue("SmallIcon", SnapshotComparisonFrame.smallIcon);
        putValue("largeIcon", SnapshotComparisonFrame.mediumIcon);
        putValue("ShortDescription", "Compare snapshots in a new tab");
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        // Window creation is queued with invokeLater, so it runs on the Swing event thread after
        // the current event has been handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                new CompareWindow().open();
            }
        });
    }
}
