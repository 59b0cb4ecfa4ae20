/*
 * Asks the user for a heap snapshot file and hands the chosen file to a caller-supplied
 * SnapshotExecutor. The host's snapshot options choose between PHD and HPROF, which sets the
 * title, file filter and required extension. The chooser is shown again only when the chosen file
 * is already open in another window. Any other failed check shows an error and returns false, and
 * dismissing the chooser also returns false.
 */
package com.zendeno.frontend;

import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileChooserQuestion;
import com.zendeno.agent.util.FileCleanup;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.directories.DirectoryStore;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotSaver {
    /**
     * The questions are static and shared, so their selection state carries over between calls and
     * is read after the chooser closes.
     */
    private static final FileChooserQuestion liveOnlyQuestion = new FileChooserQuestion("Save live objects only", true);
    private static final FileChooserQuestion customizeQuestion = new FileChooserQuestion("Customize analysis", false);
    private static final FileChooserQuestion deobfuscateQuestion = new FileChooserQuestion("Deobfuscate", false);

    private SnapshotSaver() {
    }

    public static String savingStatus(ActionHost actionHost) {
        return "Saving " + snapshotTypeLabel(actionHost) + " snapshot ...";
    }

    public static boolean saveSnapshot(SnapshotExecutor executor, Window parent, ActionHost actionHost) {
        try {
            return trySaveSnapshot(executor, parent, actionHost);
        } catch (Exception e) {
            // Wraps every checked exception in a RuntimeException for callers that cannot declare
            // throws Exception.
            throw new RuntimeException(e);
        }
    }

    public static boolean trySaveSnapshot(SnapshotExecutor executor, Window parent, ActionHost actionHost) throws Exception {
        ConfigManager configManager = ConfigManager.getInstance();
        DirectoryStore directoryStore = configManager.getTelemetryConfig().getSnapshotDirectory();
        HeapFormat heapFormat = usesPhdFormat(actionHost) ? HeapFormat.PHD : HeapFormat.HPROF;
        FileChooser fileChooser =
                FileChooser.create().parent(parent).title("Save " + snapshotTypeLabel(actionHost) + " snapshot")
                        .addFileFilter(heapFormat.fileFilter()).fileAccessMode(FileAccessMode.SAVE);
        // The live-only question is offered only when the host's snapshot options report live
        // objects.
        if (actionHost.getSnapshotOptions().hasLiveObjects())
            fileChooser.addFileChooserQuestion(liveOnlyQuestion);
        fileChooser.addFileChooserQuestion(customizeQuestion)
                .addFileChooserQuestion(deobfuscateQuestion)
                .currentDirectory(new File(directoryStore.getDirectory()));
        boolean canceled;
        do {
            canceled = false;
            File selectedFile;
            if (fileChooser.select()) {
                selectedFile = fileChooser.getSelectedFile();
                // The extension check ignores case; a name such as "dump" without the format's
                // extension becomes "dump" plus that extension.
                if (!selectedFile.getName().toLowerCase().endsWith(heapFormat.extension())) {
                    selectedFile = new File(selectedFile.getPath() + heapFormat.extension());
                }

                if (selectedFile.exists()) {
                    // An existing file is deleted right away, before the path and writability
                    // checks below run.
                    if (!selectedFile.delete()) {
                        Dialogs.showError(parent, "The selected file exists and cannot be overwritten.", null, 0);
                        return false;
                    }

                    FileCleanup.clean(selectedFile);
                }

                File parentFile = selectedFile.getParentFile();
                // The chosen directory is stored and saved asynchronously even if a later check
                // rejects the file.
                directoryStore.setDirectory(parentFile.getPath());
                configManager.saveAsync();
                File canonicalFile;
                try {
                    // The canonical file is what the writability check, the open-file check and
                    // the executor all receive.
                    canonicalFile = selectedFile.getCanonicalFile();
                } catch (IOException e) {
                    Dialogs.showError(parent, "The selected path is invalid.", null, 0);
                    return false;
                }

                if (!parentFile.exists() && !parentFile.mkdirs()) {
                    Dialogs.showError(parent, "The selected directory cannot be created.", null, 0);
                    return false;
                }

                if (!Files.isWritable(canonicalFile.getParentFile().toPath())) {
                    Dialogs.showError(parent, "The selected path is not writable.", null, 0);
                    return false;
                }

                // Sets canceled and continues, so the loop shows the chooser again instead of
                // returning.
                if (FrontendApplication.getInstance().isFileOpen(canonicalFile)) {
                    Dialogs.showMessage(parent, "Snapshot file is open", "The selected file\n\n" + canonicalFile +
                            "\n\nis already opened in another window. Please choose a different snapshot.", 0);
                    canceled = true;
                    continue;
                }

                return executor.execute(canonicalFile, liveOnlyQuestion.isSelected(),
                        customizeQuestion.isSelected(), deobfuscateQuestion.isSelected(), parent);
            }
        } while (canceled);
        // Reached when the user dismisses the chooser.
        return false;
    }

    private static String snapshotTypeLabel(ActionHost actionHost) {
        return usesPhdFormat(actionHost) ? "PHD" : "HPROF";
    }

    private static boolean usesPhdFormat(ActionHost actionHost) {
        return actionHost.getSnapshotOptions().isPhdFormat();
    }

    public interface SnapshotExecutor {
        boolean execute(File file, boolean liveObjectsOnly, boolean manualMode,
                        boolean doDeobfuscation, Window parent) throws Exception;
    }
}
