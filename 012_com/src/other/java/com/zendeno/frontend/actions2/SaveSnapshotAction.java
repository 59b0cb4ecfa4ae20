/*
 * Asks the user for a file and saves all collected session data to it in the application's
 * snapshot format. A name without the format's extension gets that extension added, and an
 * existing file needs overwrite confirmation. The file's directory is stored in the snapshot
 * settings before the controller writes the file.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.ToolbarAction;
import com.app.ui.MessageDialogs;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SnapshotFormat;
import com.zendeno.frontend.config.AppServices;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SaveSnapshotAction extends ToolbarAction {

    public static final Icon saveSmallIcon = FrontendUtil.loadImage("save_16.png");
    public static final Icon saveLargeIcon = FrontendUtil.loadImage("save_24.png");

    private SessionFrame window;

    public SaveSnapshotAction(SessionFrame window) {
        this.window = window;

        putValue(NAME, "Save Snapshot");
        putValue(SMALL_ICON, saveSmallIcon);
        putValue("largeIcon", saveLargeIcon);
        putValue(SHORT_DESCRIPTION, "Save all collected data to a file");

        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        saveSnapshot();
    }

    public void saveSnapshot() {
        JFileChooser fileChooser = new AppFileChooser();
        fileChooser.setFileFilter(SnapshotFormat.ZENDENO.getFileFilter());
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle("Save snapshot");
        // Nothing happens if the dialog is cancelled or closed.
        if (fileChooser.showSaveDialog(window.getFrame()) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            String filename = file.getName();
            int period = filename.lastIndexOf(".");
            // The check is case-insensitive and uses the last period. So "run" and "run.txt" get
            // the extension appended, while a name already ending in it, in any letter case, is
            // kept as is.
            if (period == -1 || !filename.substring(period).equalsIgnoreCase(SnapshotFormat.ZENDENO.getDottedExtension())) {
                file = new File(file.getParentFile(), filename + SnapshotFormat.ZENDENO.getDottedExtension());
            }
            // Option index 0 is the first of the yes/no options. The existence check runs on the
            // name after the extension was added.
            if (!file.exists() || FrontendUtil.askOption2(window.getFrame(), "File already exists. Do you want to overwrite\n" + file + "?", MessageDialogs.YES_NO_OPTIONS, JOptionPane.QUESTION_MESSAGE) == 0) {
                AppServices appServices = AppServices.getInstance();
                // Settings are saved before the snapshot itself, so the directory is recorded even
                // if writing the snapshot fails.
                appServices.getSettings().getSnapshotSettings().setDirectory(file.getParent());
                appServices.saveSettings();
                window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                SessionController mbh = window.getMenuBarHolder();
                mbh.saveSnapshot(file);
            }
        }
    }
}
