/*
 * Saves the current snapshot to a file the user picks. chooseSnapshotFile shows a save dialog in
 * the remembered snapshot folder, appends the format's extension when it is missing, stores the
 * folder in global settings and switches to a wait cursor. When the frame holds a temporary
 * snapshot, actionPerformed copies it to the chosen file under a progress dialog and points the
 * frame at the new file. Otherwise the static saveSnapshot has the session handler write it. Both
 * paths add the file to the recent files.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ProgressRunner;
import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.config.GlobalSettings;
import com.zendeno.config.general.FolderSettings;
import com.zendeno.core.snapshot.io.SnapshotCopier;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.RecentFiles;
import com.zendeno.frontend.SnapshotFileType;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

public class SaveSnapshotAction extends ToolbarAction {
  public final static ActionIcon icon = Dialogs.loadIcon("save.svg");
  private Frontend frame;

  /**
   * Returns true once a file was chosen and the write was requested, and false when the chooser
   * was cancelled.
   */
  public static boolean saveSnapshot(Frontend frontend) {
    File file = chooseSnapshotFile(frontend);
    if (file != null) {
      frontend.getSessionHandler().writeSnapshot(file, false);
      RecentFiles.add(file, Collections.emptyMap());
      return true;
    }
    return false;
  }
  
  public static File chooseSnapshotFile(Frontend frontend) {
    // JFR snapshots are saved as JFR, and every other snapshot is saved in the ZENDENO format.
    SnapshotFileType snapFmt = frontend.isJfrSnapshot() ? SnapshotFileType.JFR : SnapshotFileType.ZENDENO;
    GlobalSettings settings = GlobalSettings.getInstance();
    FolderSettings folders = settings.getGeneralSettings().getFolderSettings();
    FileChooser fileChooser = FileChooser.create().parent(frontend.getMainWindow())
      .addFileFilter(snapFmt.getFileFilter()).title(FrontendMessages.getString("save.snapshot.title"))
      .currentDirectory(new File(folders.getSnapshotDirectory())).fileAccessMode(FileAccessMode.SAVE);
    if (fileChooser.select()) {
      File snapFile = fileChooser.getSelectedFile();
      String fileName = snapFile.getName();
      int idx = fileName.lastIndexOf(".");
      // Compares the text from the last dot onward, ignoring case. For an extension ".x", "run"
      // becomes "run.x", "run.X" stays, and "run.txt" becomes "run.txt.x".
      if (idx == -1 || !fileName.substring(idx).equalsIgnoreCase(snapFmt.getExtension())) {
        snapFile = new File(snapFile.getParentFile(), fileName + snapFmt.getExtension());
      }
      folders.setSnapshotDirectory(snapFile.getParent());
      settings.save();

      // The wait cursor stays for callers that write next; the temporary-snapshot path resets it
      // to the default before copying.
      frontend.updateCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      return snapFile;
    }
    return null;
  }

  public SaveSnapshotAction(Frontend frame) {
    this.frame = frame;

    setActionName(FrontendMessages.getString("save.snapshot.action"));
    setToolbarText(FrontendMessages.getString("save.snapshot.toolbar"));
    icon.applyTo(this);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getString("save.snapshot.description"));
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (frame.getTemporarySnapshot()!=null) {
      File snapFile = chooseSnapshotFile(frame);
      if (snapFile!=null) {
        RecentFiles.add(snapFile, Collections.emptyMap());
        // Resets the cursor set by chooseSnapshotFile, because the progress dialog shows the copy
        // instead.
        frame.updateCursor(Cursor.getDefaultCursor());
        ProgressRunner.runWithProgress(() -> {
          SnapshotCopier.copy(frame.getTemporarySnapshot(), snapFile, GlobalSettings.getInstance().getGeneralSettings().isCompressSnapshots());
          return null;
        }, FrontendMessages.getString("copying.snapshot.label"), frame.getMainWindow());

        // Disabled once the copy finishes, and the frame then points at the saved file.
        setEnabled(false);
        frame.getStatusBar().showNotification(FrontendMessages.getString("snapshot.saved.to.permanent.location.label"), icon.getIcon());
        frame.setSnapshotFile(snapFile);
      }
    } else {
      saveSnapshot(frame);
    }
  }
}
