/*
 * A toolbar action that saves the current snapshot data to a file the user chooses.
 * chooseSnapshotFile asks for the target, forces the snapshot type's extension and remembers the
 * directory in the export paths. actionPerformed then either copies the existing snapshot file
 * under a progress dialog or opens the chosen file in the frame's controller.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.ToolbarAction;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.core.snapshotcheck.SnapshotFiles;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SnapshotOpener;
import com.zendeno.frontend.SnapshotType;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.ExportPaths;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.Icon;

public class SaveAction extends ToolbarAction {
    /**
     * Shared with status messages elsewhere, such as the config sync success note.
     */
    public static final Icon saveSmallIcon = IconLoader.loadIcon("save_16.png"),
            saveLargeIcon = IconLoader.loadIcon("save_24.png");
    private SessionFrame frame;

    public static File chooseSnapshotFile(SessionFrame frame, SnapshotType snapshotType) {
        ProfilerConfig config = ProfilerConfig.getInstance();
        ExportPaths exportPaths = config.getSettingsStore().getExportPaths();
        FileChooser fileChooser = FileChooser.create();
        // The builder results alternate between two variables. The chooser that is finally
        // selected carries the parent, filter, title, start directory and save mode.
        FileChooser fileChooser0 = fileChooser.parent(frame.getFrame());
        fileChooser = fileChooser0.addFileFilter(snapshotType.getFilter());
        fileChooser0 = fileChooser.title("Save snapshot");
        fileChooser = fileChooser0.currentDirectory(new File(exportPaths.getSnapshotsDir()));
        fileChooser0 = fileChooser.fileAccessMode(FileAccessMode.SAVE);
        if (fileChooser0.select()) {
            File selectedFile = fileChooser0.getSelectedFile();
            String name = selectedFile.getName();
            int pos = name.lastIndexOf(".");
            // The extension is appended unless the name already ends in it, ignoring case. For a
            // primary extension .ext, run becomes run.ext, run.EXT is kept, and run.txt becomes
            // run.txt.ext.
            if (pos == -1 || !name.substring(pos).equalsIgnoreCase(snapshotType.getPrimaryExtension())) {
                selectedFile = new File(selectedFile.getParentFile(), name + snapshotType.getPrimaryExtension());
            }
            // The chosen directory becomes the next default and is saved asynchronously. The wait
            // cursor set here is reset only in the copy branch of actionPerformed.
            exportPaths.setSnapshotsDir(selectedFile.getParent());
            config.saveAsync();
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            return selectedFile;
        }
        // Returns null on cancel, leaving the cursor and the stored directory unchanged.
        return null;
    }

    public SaveAction(SessionFrame frame) {
        this.frame = frame;
        putValue(NAME, "Save");
        putValue("toolbarText", new String[]{"Save", "Snapshot"});
        putValue(SMALL_ICON, saveSmallIcon);
        putValue("largeIcon", saveLargeIcon);
        putValue(SHORT_DESCRIPTION, "Save all collected data to a file");
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With an existing snapshot file, the data is copied to the target. Without one, the
        // target is opened in the frame and then saved.
        if (frame.getSnapshotFile() != null) {
            File targetFile = chooseSnapshotFile(frame, SnapshotType.ZENDENO);
            if (targetFile != null) {
                SnapshotOpener.saveSnapshot(targetFile, Collections.emptyMap());
                frame.setCursor(Cursor.getDefaultCursor());
                // The copy runs under a progress dialog owned by the frame window. Afterwards the
                // action disables itself and a status message confirms the save.
                ProgressDialogs.runWithProgress(() -> {
                    SnapshotFiles.copySnapshot(frame.getSnapshotFile(), targetFile,
                            ProfilerConfig.getInstance().getSettingsStore().getCopyOptions());
                    setEnabled(false);
                    frame.getStatusPanel().showMessage("Snapshot was saved to permanent location", saveSmallIcon);
                    return null;
                }, "Copying snapshot ...", frame.getFrame());
            }
        } else {
            File file = chooseSnapshotFile(frame, SnapshotType.ZENDENO);
            if (file != null) {
                frame.getController().openFile(file, false);
                SnapshotOpener.saveSnapshot(file, Collections.emptyMap());
            }
        }
    }
}
