/*
 * Asks the profiled session to write an HPROF snapshot to a file chosen in a SaveSnapshotDialog.
 * If the controller reports that the session is not running, it shows a warning and stops.
 * Otherwise it shows the dialog, stops if the user cancels, and sends the file name and the
 * compression choice to the controller through sendStringFlag.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.SnapshotFormat;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SaveSnapshotDialog;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SaveHprofAction extends BaseAction
{
    private static final Icon smallIcon = FrontendUtil.loadImage("javacup_16.png");

    private MainFrame frame;
    /**
     * Created lazily on the first save and then reused for every later one.
     */
    private SaveSnapshotDialog saveDialog;

    public SaveHprofAction(MainFrame frame)
    {
        this.frame = frame;

        putValue(NAME, "Save HPROF snapshot");
        putValue(SMALL_ICON, smallIcon);
        putValue(SHORT_DESCRIPTION, "Save an HPROF snapshot (Sun JRE 1.6+)");

        setEnabled(false);
    }


    public void actionPerformed(ActionEvent ev)
    {
        SessionController controller = frame.getMenuBarHolder();
        if (!controller.isRunning())
        {
            FrontendUtil.showMessage(frame.getWindow(),
                    "An HPROF snapshot cannot be saved with the profiled JVM.\n\n" +
                    "Saving an HPROF snapshot from ZendeNo requires that the profiled JVM\n" +
                    "is a Sun JVM with a version of at least 1.6.",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (saveDialog == null)
            saveDialog = new SaveSnapshotDialog(frame.getWindow());
        saveDialog.setVisible(true);
        if (saveDialog.isCancelled()) return;

        String fileName = saveDialog.getFileName();
        // Only the file name is lowercased before the check, so a name already ending in the
        // dotted extension is kept as it is; any other name, such as dump, gets the dotted
        // extension appended.
        if (!fileName.toLowerCase().endsWith(SnapshotFormat.HPROF.getDottedExtension()))
            fileName += SnapshotFormat.HPROF.getDottedExtension();
        controller.sendStringFlag(fileName, saveDialog.isCompressed());
    }
}
