/*
 * Saves the current snapshot to a file the user chooses. chooseSnapshotFile shows a save chooser
 * filtered to the JFR or native snapshot type, forces the type's primary extension, remembers the
 * directory and switches to a wait cursor. If the frame holds a temporary snapshot file, a click
 * copies it to the chosen file behind a wait dialog and adopts the new file. Otherwise
 * saveSnapshot asks the event bus to save and then registers the file.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WaitDialogs;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.core.io.snapshot.SnapshotFiles;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SnapshotFileType;
import com.zendeno.frontend.SnapshotSupport;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.model.FileSettings;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.Action;
import javax.swing.Icon;

public class SaveSnapshotAction extends ToolbarAction {
    public static final Icon smallIcon = DialogUtil.loadIcon("save_16.png");
    public static final Icon largeIcon = DialogUtil.loadIcon("save_24.png");

    /**
     * Open a snapshot chooser dialog, then registers and saves the snapshot.
     *
     * @return true if a snapshot was saved
     */
    public static boolean saveSnapshot(FrontendContext frame) {
        File file = chooseSnapshotFile(frame);
        if (file != null) {
            // The save is requested before the file is registered with an empty map.
            frame.getEventBus().saveSnapshot(file, false);
            SnapshotSupport.registerSnapshot(file, Collections.emptyMap());
            return true;
        }
        return false;
    }

    /**
     * Returns null on cancel, and on success leaves the wait cursor on, so callers must restore
     * it.
     */
    public static File chooseSnapshotFile(FrontendContext frame) {
        // The filter and extension follow the frame, so a JFR snapshot uses the JFR type and any
        // other uses the native type.
        SnapshotFileType type = frame.isJfrSnapshot() ? SnapshotFileType.JFR : SnapshotFileType.ZENDENO;

        ConfigManager confManager = ConfigManager.getInstance();
        FileSettings fileSettings = confManager.getGlobalSettings().getFileSettings();

        File initialDirectory = new File(fileSettings.getSnapshotDirectory());
        FileChooser fileChooser = FileChooser.create()
                .parent(frame.getWindow())
                .addFileFilter(type.getFileFilter())
                .title(FrontendMessages.getMessage("save.snapshot.title"))
                .currentDirectory(initialDirectory)
                .fileAccessMode(FileAccessMode.SAVE);

        if (!fileChooser.select()) {
            return null;
        }

        File saveFile = fileChooser.getSelectedFile();
        String fileName = saveFile.getName();
        int dotIndex = fileName.lastIndexOf(".");
        // The suffix from the last dot, dot included, is compared ignoring case, so "run" and
        // "run.old" both get the primary extension appended, while a name already ending in it in
        // any case is kept.
        if (dotIndex == -1 || !fileName.substring(dotIndex).equalsIgnoreCase(type.getPrimaryExtension())) {
            saveFile = new File(saveFile.getParentFile(), fileName + type.getPrimaryExtension());
        }

        // Remembers the folder of the possibly renamed file, and only after a confirmed selection.
        fileSettings.setSnapshotDirectory(saveFile.getParent());
        confManager.saveAsync();

        // Set before returning, so the cursor already shows waiting while the caller saves.
        frame.updateCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        return saveFile;
    }

    private FrontendContext frame;

    public SaveSnapshotAction(FrontendContext frame) {
        this.frame = frame;
        setName(FrontendMessages.getMessage("save.snapshot.action"));
        setToolbarText(FrontendMessages.getMessage("save.snapshot.toolbar"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("save.snapshot.description"));
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A temporary snapshot is copied to a permanent place rather than saved again.
        if (frame.getTemporarySnapshotFile() != null) {
            File targetFile = chooseSnapshotFile(frame);
            if (targetFile != null) {
                SnapshotSupport.registerSnapshot(targetFile, Collections.emptyMap());
                // The wait cursor left by the chooser is reset before the wait dialog takes over.
                frame.updateCursor(Cursor.getDefaultCursor());
                WaitDialogs.runWaitingQuietly(() -> {
                    SnapshotFiles.copySnapshot(frame.getTemporarySnapshotFile(), targetFile,
                            ConfigManager.getInstance().getGlobalSettings().getSnapshotOptions());
                    return null;
                }, FrontendMessages.getMessage("copying.snapshot.label"), frame.getWindow());
                // Disabled once the snapshot lives in a permanent file.
                setEnabled(false);
                frame.getStatusBar().showNotification(FrontendMessages.getMessage("snapshot.saved.to.permanent.location.label"), smallIcon);
                // The frame switches to the new file only after the copy step returns.
                frame.setSnapshotFile(targetFile);
            }
        }
        else {
            saveSnapshot(frame);
        }
    }
}
