/*
 * Saves the current snapshot to a file the user picks. A shared static helper runs a save-mode
 * chooser that is filtered for a snapshot format and opens in the configured snapshot directory.
 * When the user confirms, the helper fixes the extension, persists the chosen directory and
 * switches the window to a wait cursor. The action then either copies an already open snapshot
 * file to that location inside a progress dialog, or lets the session controller write the
 * snapshot. It starts disabled, so other code must enable it.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.gui.ToolbarAction;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.general.DirectorySettings;
import com.zendeno.core.snapshotcheck.SnapshotFiles;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SnapshotFormat;
import com.zendeno.frontend.SnapshotFacade;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.Icon;

public class SaveSnapshotAction2 extends ToolbarAction {

    /**
     * Public so other code can reuse the same save icons. The small one is also shown in the
     * status bar after a copy.
     */
    public static final Icon smallIcon = FrontendUtil.loadImage("save_16.png");

    public static final Icon largeIcon = FrontendUtil.loadImage("save_24.png");

    private MainWindow mainWindow;

    public SaveSnapshotAction2(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
        putValue(NAME, FrontendMessages.getMessage("save.snapshot.action"));
        setToolbarText(FrontendMessages.getMessage("save.snapshot.toolbar"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("save.snapshot.description"));
        setEnabled(false);
    }

    /**
     * Returns the chosen file, or null when the user cancels. On cancel, the settings and the
     * cursor are left unchanged. On success, the window is left showing a wait cursor.
     */
    public static File chooseSnapshotFile(MainWindow mainWindow, SnapshotFormat snapshotFormat) {
        ConfigManager app = ConfigManager.getInstance();
        DirectorySettings p = app.getGeneralSettings().getDirectorySettings();
        FileChooser chooser = FileChooser.create()
            .parent(mainWindow.getParentFrame())
            .addFileFilter(snapshotFormat.getFileFilter())
            .title(FrontendMessages.getMessage("save.snapshot.title"))
            .currentDirectory(new File(p.getDirectory()))
            .fileAccessMode(FileAccessMode.SAVE);
        if (chooser.select()) {
            File snapshotFile = chooser.getSelectedFile();
            String name = snapshotFile.getName();
            // The text from the last dot onward is compared with the format's extension, which
            // includes its leading dot. For an extension ".abc", "run.ABC" is kept as is, "run"
            // becomes "run.abc" and "run.tar" becomes "run.tar.abc".
            int index = name.lastIndexOf(".");
            // append the format's extension if the chosen name lacks it
            if (index == -1 || !name.substring(index).equalsIgnoreCase(snapshotFormat.getExtension()))
                snapshotFile = new File(snapshotFile.getParentFile(), name + snapshotFormat.getExtension());
            // Stores the chosen directory and saves the config right away, so the next chooser
            // opens there.
            p.setDirectory(snapshotFile.getParent());
            app.saveConfig();
            mainWindow.setFrameCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            return snapshotFile;
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A non-null snapshot file means a snapshot already exists on disk, so this branch copies
        // that file instead of having the session write one.
        if (mainWindow.getSnapshotFile() != null) {
            File snapshotFile = chooseSnapshotFile(mainWindow, SnapshotFormat.ZENDENO);
            if (snapshotFile != null) {
                SnapshotFacade.saveSnapshot(snapshotFile, Collections.emptyMap());
                mainWindow.setFrameCursor(Cursor.getDefaultCursor());
                // The copy runs inside a progress dialog. After it finishes, the action disables
                // itself and reports the new location in the status bar with the save icon.
                ProgressDialog2.execute(() -> {
                    SnapshotFiles.copySnapshot(mainWindow.getSnapshotFile(), snapshotFile, ConfigManager.getInstance().getGeneralSettings().getSnapshotOptions());
                    setEnabled(false);
                    mainWindow.getStatusBar().showMessage(FrontendMessages.getMessage("snapshot.saved.to.permanent.location.label"), smallIcon);
                    return null;
                }, FrontendMessages.getMessage("copying.snapshot.label"), mainWindow.getParentFrame());
            }
        }
        else {
            File snapshotFile = chooseSnapshotFile(mainWindow, SnapshotFormat.ZENDENO);
            if (snapshotFile != null) {
                // With no open snapshot file, the session controller writes the snapshot to the
                // chosen file. The same facade call with an empty map as in the copy branch
                // follows.
                mainWindow.getSessionController().saveSnapshot(snapshotFile, false);
                SnapshotFacade.saveSnapshot(snapshotFile, Collections.emptyMap());
            }
        }
    }
}
