/*
 * Asks the user, through a save-mode file chooser, where to write an HPROF snapshot, together with
 * three yes/no questions, and passes the checked file and answers to a caller-supplied SaveAction.
 * The loop shows the chooser again only when the chosen file is already open in another window;
 * cancel and every other failed check return false after a message.
 */
package com.zendeno.frontend;

import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileChooserQuestion;
import com.zendeno.agent.util.TempFileCleaner;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.ExportPaths;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotSaver {

    public static final String SAVING_MESSAGE = "Saving HPROF heap dump ...";

    private static final FileChooserQuestion liveObjectsOnlyQuestion = new FileChooserQuestion("Save live objects only", true);
    private static final FileChooserQuestion customizeAnalysisQuestion = new FileChooserQuestion("Customize analysis", false);
    private static final FileChooserQuestion deobfuscateQuestion = new FileChooserQuestion("Deobfuscate", false);

    private SnapshotSaver() {}

    /**
     * Wraps any checked exception from the dialog or the action into a RuntimeException.
     */
    public static boolean saveSnapshot(SaveAction action, Window parent) {
        try {
            return doSaveSnapshot(action, parent);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean doSaveSnapshot(SaveAction action, Window parent) throws Exception {
        ProfilerConfig profilerConfig = ProfilerConfig.getInstance();

        ExportPaths exportPaths = profilerConfig.getSettingsStore().getExportPaths();

        FileChooser fileChooser = FileChooser.create()
                .parent(parent)
                .title("Save HPROF snapshot")
                .addFileFilter(SnapshotType.HPROF.getFileFilter())
                .fileAccessMode(FileAccessMode.SAVE)
                .addFileChooserQuestion(liveObjectsOnlyQuestion)
                .addFileChooserQuestion(customizeAnalysisQuestion)
                .addFileChooserQuestion(deobfuscateQuestion)
                .currentDirectory(new File(exportPaths.getSnapshotsDir()));

        while (true) {
            if (fileChooser.select()) {
                File file = fileChooser.getSelectedFile();
                // The name is lowercased before comparing, and the extension is appended when
                // missing, so a chosen name of dump gets the HPROF extension added.
                if (!file.getName().toLowerCase().endsWith(SnapshotType.HPROF.getExtension())) {
                    file = new File(file.getPath() + SnapshotType.HPROF.getExtension());
                }
                // An existing file is deleted right away, before the later checks, and its temp
                // file leftovers are cleaned up; a failed delete stops the save.
                if (file.exists()) {
                    if (!file.delete()) {
                        IconLoader.showMessage(parent, "The selected file exists and cannot be overwritten.", null, 0);
                        return false;
                    } else {
                        TempFileCleaner.cleanup(file);
                    }
                }

                // The directory is remembered and the config saved asynchronously before the
                // remaining checks, so it is kept even when a later check rejects the file.
                File snapshotDir = file.getParentFile();
                exportPaths.setSnapshotsDir(snapshotDir.getPath());
                profilerConfig.saveAsync();

                File normalizedFile;
                try {
                    // The canonical path is used for the writability and already-open checks and
                    // is the file handed to the action.
                    normalizedFile = file.getCanonicalFile();
                } catch (IOException e) {
                    IconLoader.showMessage(parent, "The selected path is invalid.", null, 0);
                    return false;
                }

                if (!snapshotDir.exists() && !snapshotDir.mkdirs()) {
                    IconLoader.showMessage(parent, "The selected directory cannot be created.", null, 0);
                    return false;
                }

                if (!Files.isWritable(normalizedFile.getParentFile().toPath())) {
                    IconLoader.showMessage(parent, "The selected path is not writable.", null, 0);
                    return false;
                }

                // Instead of failing, this warns and shows the chooser again.
                if (FrontendApplication.getInstance().isSnapshotOpen(normalizedFile)) {
                    IconLoader.showWarning(parent, "Snapshot file is open", "The selected file\n\n" + normalizedFile +
                            "\n\nis already opened in another window. Please choose a different snapshot.", 0);
                    continue;
                }

                // The answers are read from the questions after the chooser closes and returned
                // together with the action's own result.
                return action.execute(normalizedFile,
                        liveObjectsOnlyQuestion.isSelected(),
                        customizeAnalysisQuestion.isSelected(),
                        deobfuscateQuestion.isSelected(), parent);
            } else {
                return false;
            }
        }
    }

    public interface SaveAction {
        boolean execute(File file, boolean liveObjectsOnly, boolean customizeAnalysis, boolean deobfuscate, Window parent) throws Exception;
    }

}
