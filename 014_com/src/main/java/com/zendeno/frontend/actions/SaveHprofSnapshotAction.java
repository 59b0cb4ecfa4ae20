/*
 * Toolbar action, disabled at construction, that writes a heap dump of the profiled JVM through
 * SnapshotSaver. On a click it first asks the session controller whether isRecording holds. If
 * not, a warning explains that saving is unsupported and nothing else happens. Otherwise,
 * SnapshotSaver drives the save and calls back into controller.saveHeapDump with the chosen values
 * and the session frame.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SnapshotSaver;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SaveHprofSnapshotAction extends ToolbarAction
{
    private static final Icon smallIcon = IconLoader.loadIcon("javacup_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("javacup_24.png");

    private SessionFrame session;

    public SaveHprofSnapshotAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Save HPROF snapshot");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Save an HPROF snapshot (Oracle / Sun JRE 1.6+)");

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        final ProfilingController controller = session.getController();
        // isRecording serves here as the test for whether an HPROF dump can be saved. The save
        // dialog is never reached when it is false.
        if (!controller.isRecording())
        {
            IconLoader.showMessage(session.getFrame(), "Saving an HPROF snapshot is not supported",
                    "An HPROF snapshot cannot be saved with the profiled JVM.\n\n" +
                    "Saving an HPROF snapshot from ZendeNo requires that the profiled JVM\n" +
                    "is a Oracle JVM with a version of at least 1.6.", JOptionPane.WARNING_MESSAGE);
            return;
        }
        SnapshotSaver.saveSnapshot(
                (f, l, c, d, w) -> {
                    controller.saveHeapDump(f, l, c, d, session.getFrame());
                    return true;
                }, session.getFrame());
    }
}
