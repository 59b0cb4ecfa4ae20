package com.zendeno.integrations.netbeans.bridge.windows;

import com.common.lib.actions.SimpleAction;
import com.zendeno.frontend.compare.CompareView;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class CompareSnapshotsAction extends SimpleAction
{
    public CompareSnapshotsAction()
    {
        // Standard Swing Action keys; "largeIcon" is kept as written.
        putValue("Name", "Compare Snapshots in New Tab");
        putValue("SmallIcon", CompareView.COMPARE_ICON);
        putValue("largeIcon", CompareView.LARGE_COMPARE_ICON);
        putValue("ShortDescription", "Compare snapshots in a new tab");
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        // Window creation and opening are deferred to the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                new CompareWindow().open();
            }
        });
    }
}
