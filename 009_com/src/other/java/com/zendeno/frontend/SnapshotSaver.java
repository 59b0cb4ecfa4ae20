/*
 * Runs the save dialog for a heap snapshot and hands the chosen file to a caller-supplied
 * SnapshotSaveAction. The saveOperation flag picks the format, the dialog title and whether the
 * live-objects question is shown. The three question checkboxes are static, so their selections
 * carry over between dialogs. doSaveSnapshot checks the chosen path, stores its directory in the
 * shared Configuration and shows the chooser again while the file is open in another window;
 * saveSnapshot rethrows any failure wrapped in a RuntimeException.
 */
package com.zendeno.frontend;

import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileChooserQuestion;
import com.zendeno.agent.util.FileUtil;
import com.zendeno.model.Configuration;
import com.zendeno.config.paths.PathSettings;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SnapshotSaver {
   private static final FileChooserQuestion saveLiveObjectsQuestion;
   private static final FileChooserQuestion customizeQuestion;
   private static final FileChooserQuestion deobfuscateQuestion;

   private SnapshotSaver() {
   }

   public static String getSavingLabel(boolean saveOperation) {
      return saveOperation ? Messages.get("saving.phd.snapshot") : Messages.get("saving.hprof.snapshot");
   }

   /**
    * Any exception from the dialog or from the action is rethrown wrapped in a RuntimeException.
    */
   public static boolean saveSnapshot(SnapshotSaver.SnapshotSaveAction action, Window window, boolean saveOperation) {
      try {
         return doSaveSnapshot(action, window, saveOperation);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns false when the user cancels or a path check fails; otherwise returns whatever the
    * action returns.
    */
   public static boolean doSaveSnapshot(SnapshotSaver.SnapshotSaveAction action, Window window, boolean saveOperation) throws Exception {
      Configuration bootWorkspace = Configuration.getInstance();
      PathSettings pathSettings = bootWorkspace.getGeneralSettings().getPathSettings();
      SnapshotFormat snapshotFormat = saveOperation ? SnapshotFormat.PHD : SnapshotFormat.HPROF;
      FileChooser fileChooser = (FileChooser)((FileChooser)FileChooser.create().parent(window)).title(saveOperation ? Messages.get("save.phd.snapshot.action") : Messages.get("save.hprof.snapshot.action"));
      fileChooser.addFileFilter(snapshotFormat.getFileFilter()).fileAccessMode(FileAccessMode.SAVE);
      // The live-objects question is offered only for the HPROF branch.
      if (!saveOperation) {
         fileChooser.addFileChooserQuestion(saveLiveObjectsQuestion);
      }

      // The chooser opens in the last snapshot directory stored in the path settings.
      fileChooser.addFileChooserQuestion(customizeQuestion).addFileChooserQuestion(deobfuscateQuestion).currentDirectory(new File(pathSettings.getSnapshotDirectory()));

      // the chooser is shown again when the selected snapshot is open in another window
      while(true) {
         while(true) {
            if (!fileChooser.select()) {
               return false;
            }

            File selectedFile = fileChooser.getSelectedFile();
            // The extension check ignores case; a name without the extension gets it appended to
            // the full path.
            if (!selectedFile.getName().toLowerCase().endsWith(snapshotFormat.getExtension())) {
               selectedFile = new File(selectedFile.getPath() + snapshotFormat.getExtension());
            }

            // An existing file is deleted right after selection, before the directory and
            // writability checks, and the code waits until the deletion is complete.
            if (selectedFile.exists()) {
               if (!selectedFile.delete()) {
                  Resources.showAlert(window, Messages.get("file.cannot.be.overwritten.alert"), (String)null, 0);
                  return false;
               }

               FileUtil.awaitDeletion(selectedFile);
            }

            // The directory is stored and the configuration saved before the checks below, so it
            // is remembered even when a check fails.
            File selectedDirectory = selectedFile.getParentFile();
            pathSettings.setSnapshotDirectory(selectedDirectory.getPath());
            bootWorkspace.save();

            File canonicalFile;
            try {
               canonicalFile = selectedFile.getCanonicalFile();
            } catch (IOException e) {
               Resources.showAlert(window, Messages.get("selected.path.invalid.alert"), (String)null, 0);
               return false;
            }

            // A missing directory is created, including its parents; failure aborts with an alert.
            if (!selectedDirectory.exists() && !selectedDirectory.mkdirs()) {
               Resources.showAlert(window, Messages.get("selected.directory.cannot.be.created.alert"), (String)null, 0);
               return false;
            }

            // Writability is checked on the canonical parent path, so links in the chosen path are
            // resolved first.
            if (!Files.isWritable(canonicalFile.getParentFile().toPath())) {
               Resources.showAlert(window, Messages.get("selected.path.not.writable.alert"), (String)null, 0);
               return false;
            }

            if (!FrontendApplication.getInstance().isSnapshotOpen(canonicalFile)) {
               // All three question states are passed, including live-objects for the PHD branch,
               // where that question was not shown and keeps its previous value.
               return action.execute(canonicalFile, saveLiveObjectsQuestion.isSelected(), customizeQuestion.isSelected(), deobfuscateQuestion.isSelected(), window);
            }

            Resources.showAlertWithDetails(window, Messages.get("snapshot.open.in.other.window.alert"), Messages.getFormat("hprof.snapshot.open.in.other.window.message", "The selected file\n\n{0,comment:file path}\n\nis already opened in another window. Please choose a different snapshot.").format(canonicalFile), 0);
         }
      }
   }

   public static boolean isLiveObjectsOnly(ProfilingController sessionController) {
      return sessionController.getHeapDumpOptions().isLiveObjectsOnly();
   }

   static {
      saveLiveObjectsQuestion = new FileChooserQuestion(Messages.get("save.live.objects.only.checkbox"), true);
      customizeQuestion = new FileChooserQuestion(Messages.get("customize.analysis.checkbox"), false);
      deobfuscateQuestion = new FileChooserQuestion(Messages.get("deobfuscate.checkbox"), false);
   }

   /**
    * Performs the actual save once doSaveSnapshot has a checked file and the three question
    * states; its result becomes the dialog's result.
    */
   public interface SnapshotSaveAction {
      boolean execute(File file, boolean liveObjectsOnly, boolean customize, boolean deobfuscate, Window window) throws Exception;
   }
}
