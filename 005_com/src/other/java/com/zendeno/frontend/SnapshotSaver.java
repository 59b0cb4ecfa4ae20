/*
 * Asks the user where to save an HPROF or PHD heap snapshot and checks the chosen location. It
 * then passes the canonical file and the user's checkbox answers to a caller-supplied SaveAction.
 * The chooser is shown again only when the chosen file is open in another window. Cancelling or
 * any failed check returns false after an error dialog where one applies. The last used directory
 * is stored in the settings and saved.
 */
package com.zendeno.frontend;

import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileChooserQuestion;
import com.zendeno.agent.util.FileUtils;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings.config.DirectorySettings;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotSaver {
    /**
     * Performs the actual write; its boolean result is returned unchanged by saveSnapshot.
     */
    public interface SaveAction {
        boolean execute(File file, boolean saveLiveObjectsOnly, boolean customizeAnalysis, boolean deobfuscate, Window parentWindow) throws Exception;
    }

    /**
     * The questions are static, so every call shares them and reads their state after the chooser
     * closes.
     */
    private static final FileChooserQuestion SAVE_LIVE_OBJECTS_ONLY_QUESTION = new FileChooserQuestion(Messages2.getMessage("save.live.objects.only.checkbox"), true);
    private static final FileChooserQuestion CUSTOMIZE_ANALYSIS_QUESTION = new FileChooserQuestion(Messages2.getMessage("customize.analysis.checkbox"), false);
    private static final FileChooserQuestion DEOBFUSCATE_QUESTION = new FileChooserQuestion(Messages2.getMessage("deobfuscate.checkbox"), false);

    private SnapshotSaver() {
    }

    public static String getSavingMessage(boolean usePhdFormat) {
        return usePhdFormat ? Messages2.getMessage("saving.phd.snapshot") : Messages2.getMessage("saving.hprof.snapshot");
    }

    /**
     * Wraps checked exceptions from saveSnapshot in a RuntimeException.
     */
    public static boolean save(SaveAction saveAction, Window parentWindow, boolean usePhdFormat) {
        try {
            return saveSnapshot(saveAction, parentWindow, usePhdFormat);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean saveSnapshot(SaveAction saveAction, Window parentWindow, boolean usePhdFormat) throws Exception {
        ConfigManager configManager = ConfigManager.getInstance();
        DirectorySettings directorySettings = configManager.getSettingsStore().getDirectorySettings();
        SnapshotFileType snapshotType = usePhdFormat ? SnapshotFileType.PHD : SnapshotFileType.HPROF;
        FileChooser fc = FileChooser.create().parent(parentWindow)
                .title(usePhdFormat ? Messages2.getMessage("save.phd.snapshot.action") : Messages2.getMessage("save.hprof.snapshot.action"))
                .addFileFilter(snapshotType.getFileFilter()).fileAccessMode(FileAccessMode.SAVE);
        // The live-objects question is offered only for HPROF.
        if (!usePhdFormat) {
            fc.addFileChooserQuestion(SAVE_LIVE_OBJECTS_ONLY_QUESTION);
        }
        fc.addFileChooserQuestion(CUSTOMIZE_ANALYSIS_QUESTION).addFileChooserQuestion(DEOBFUSCATE_QUESTION).currentDirectory(new File(directorySettings.getDirectory()));
        boolean retry;
        do {
            retry = false;
            if (fc.select()) {
                File selectedFile = fc.getSelectedFile();
                // The name is lowercased before the check, so "dump.HPROF" keeps its name, while
                // "dump" gets the primary extension appended.
                if (!selectedFile.getName().toLowerCase().endsWith(snapshotType.getPrimaryExtension())) {
                    selectedFile = new File(selectedFile.getPath() + snapshotType.getPrimaryExtension());
                }
                // An existing file is deleted before the remaining checks. If deletion fails, the
                // save stops.
                if (selectedFile.exists()) {
                    if (!selectedFile.delete()) {
                        Dialogs.showError(parentWindow, Messages2.getMessage("file.cannot.be.overwritten.alert"), null, 0);
                        return false;
                    }
                    // Waits until the file is really gone so the new snapshot does not collide
                    // with it.
                    FileUtils.waitUntilDeleted(selectedFile);
                }
                File parent = selectedFile.getParentFile();
                // The directory is remembered and saved even if a later check fails.
                directorySettings.setDirectory(parent.getPath());
                configManager.saveAsync();
                File canonicalFile;
                try {
                    // A path that cannot be made canonical is reported as invalid.
                    canonicalFile = selectedFile.getCanonicalFile();
                } catch (IOException e2) {
                    Dialogs.showError(parentWindow, Messages2.getMessage("selected.path.invalid.alert"), null, 0);
                    return false;
                }
                if (!parent.exists() && !parent.mkdirs()) {
                    Dialogs.showError(parentWindow, Messages2.getMessage("selected.directory.cannot.be.created.alert"), null, 0);
                    return false;
                }
                // Writability is checked on the canonical parent, which is only known to exist
                // after the directory was created above.
                if (!Files.isWritable(canonicalFile.getParentFile().toPath())) {
                    Dialogs.showError(parentWindow, Messages2.getMessage("selected.path.not.writable.alert"), null, 0);
                    return false;
                }
                // a snapshot that is open in another window cannot be overwritten, so ask again
                if (FrontendApplication.getInstance().isFileOpen(canonicalFile)) {
                    Dialogs.showWarning(parentWindow, Messages2.getMessage("snapshot.open.in.other.window.alert"), Messages2.getFormattedMessage("hprof.snapshot.open.in.other.window.message", "The selected file\n\n{0,comment:file path}\n\nis already opened in another window. Please choose a different snapshot.").format(canonicalFile), 0);
                    retry = true;
                } else {
                    // The answers are read from the shared questions after select() has returned.
                    return saveAction.execute(canonicalFile, SAVE_LIVE_OBJECTS_ONLY_QUESTION.isSelected(), CUSTOMIZE_ANALYSIS_QUESTION.isSelected(), DEOBFUSCATE_QUESTION.isSelected(), parentWindow);
                }
            }
        } while (retry);
        // Reached only when the user cancels the chooser.
        return false;
    }

    public static boolean isSnapshotAvailable(EventBus eventBus) {
        return eventBus.getSnapshotState().isAvailable();
    }
}
