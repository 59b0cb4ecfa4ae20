/*
 * Saves an HPROF heap dump of the profiled JVM. The action first checks that the agent is ready,
 * then shows a reusable save dialog and appends the HPROF extension when it is missing. Finally it
 * asks the session controller to request the dump, optionally restricted to live objects. Created
 * disabled.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SnapshotFormat;
import com.zendeno.frontend.SnapshotSaveDialog;
import com.sylanex.widgets.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SaveHprofAction extends BaseAction {
    private static final Icon smallJavaCupIcon = GuiHelper.loadIcon("javacup_16.png");

    private MainWindow mainWindow;
    private SnapshotSaveDialog saveDialog;

    public SaveHprofAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;

        putValue(NAME, "Save HPROF snapshot");
        putValue(SMALL_ICON, smallJavaCupIcon);
        putValue(SHORT_DESCRIPTION, "Save an HPROF snapshot (Oracle / Sun JRE 1.6+)");

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SessionController controller = mainWindow.getSessionController();
        // When the agent is not ready, a warning is shown and the save dialog never opens.
        if (!controller.isAgentReady()) {
            GuiHelper.showMessage(mainWindow.getFrame(),
                    "An HPROF snapshot cannot be saved with the profiled JVM.\n\n" +
                    "Saving an HPROF snapshot from ZendeNo requires that the profiled JVM\n" +
                    "is a Oracle JVM with a version of at least 1.6.",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Built lazily on first use and reused on later saves.
        if (saveDialog == null) {
            saveDialog = new SnapshotSaveDialog(mainWindow);
        }

        saveDialog.setVisible(true);
        if (saveDialog.isCanceled()) {
            return;
        }
        String filename = saveDialog.getFileName();
        // Only the file name is lower-cased before the comparison. If the extension were ".hprof",
        // "Dump.HPROF" would be kept as typed, while "dump" would become "dump.hprof".
        if (!filename.toLowerCase().endsWith(SnapshotFormat.HPROF.getDottedExtension())) {
            filename += SnapshotFormat.HPROF.getDottedExtension();
        }
        // The live-objects choice from the dialog is passed along with the final name.
        controller.requestHeapDump(filename, saveDialog.isLiveObjectsOnly());
    }
}
