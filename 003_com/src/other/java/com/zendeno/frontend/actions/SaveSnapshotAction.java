/*
 * Saves the session's snapshot to a file the user chooses. The snapshot extension for the session
 * type (JFR or the native format) is appended when the chosen name lacks it. If the session holds
 * a temporary snapshot file, the action copies it to the target under a progress dialog, makes the
 * target the session's snapshot file and disables itself. Otherwise it asks the snapshot
 * controller to save. chooseSaveFile remembers the chosen directory, saves the configuration
 * asynchronously and switches the frame to a wait cursor. The copy path resets the cursor, but
 * saveSnapshot does not reset it itself.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.GuiAction;
import com.welneria.framework.gui.IconResource;
import com.welneria.framework.gui.ProgressExecutor;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.settings.McpLog;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ListenerFactory;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.SnapshotFileType;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

public class SaveSnapshotAction extends GuiAction {
  public static final IconResource icon = Dialogs.loadIcon("save.svg");

  private FrontendSession frame;

  /**
   * Returns false only when the chooser is dismissed, and true once the save has been issued and
   * the file registered.
   */
  public static boolean saveSnapshot(FrontendSession frame) {
    File file = chooseSaveFile(frame);
    if (file == null) return false;
    frame.getSnapshotController().save(file, false);
    ListenerFactory.register(file, Collections.emptyMap());
    return true;
  }

  public static File chooseSaveFile(FrontendSession frame) {
    SnapshotFileType type = frame.isJfrSession() ? SnapshotFileType.JFR : SnapshotFileType.ZENDENO;
    ConfigManager config = ConfigManager.getInstance();
    McpLog importExportPreferences = config.getCatalog().getDirectoryPreferences();
    FileChooser fileChooser = FileChooser.create()
        .parent(frame.getParentFrame())
        .addFileFilter(type.getFileFilter())
        .title(Messages.get("save.snapshot.title"))
        .currentDirectory(new File(importExportPreferences.getSnapshotDirectory()))
        .fileAccessMode(FileAccessMode.SAVE);

    if (!fileChooser.select()) return null;
    File file = fileChooser.getSelectedFile();

    // append the snapshot extension if the chosen name lacks it
    String currentFileName = file.getName();
    int index = currentFileName.lastIndexOf(".");
    // For example, "run" has no dot, so the extension is appended; "run.txt" has a different
    // suffix and becomes "run.txt" followed by the extension. A name already ending in the
    // extension, in any letter case, is kept as chosen.
    if (index == -1 || !currentFileName.substring(index).equalsIgnoreCase(type.getExtension())) {
      file = new File(file.getParentFile(), currentFileName + type.getExtension());
    }
    importExportPreferences.setSnapshotDirectory(file.getParent());
    config.saveAsync();
    // The wait cursor is set only after a file is chosen; a cancelled chooser returns null earlier
    // and leaves the cursor alone.
    frame.setFrameCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    return file;
  }

  public SaveSnapshotAction(FrontendSession frame) {
    this.frame = frame;
    setActionName(Messages.get("save.snapshot.action"));
    setToolbarText(Messages.get("save.snapshot.toolbar"));
    icon.applyTo(this);
    putValue("ShortDescription", Messages.get("save.snapshot.description"));
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // A temporary file means the snapshot already exists on disk, so it is copied rather than
    // saved again.
    if (frame.getTemporarySnapshotFile() != null) {
      File targetFile = chooseSaveFile(frame);
      if (targetFile != null) {
        ListenerFactory.register(targetFile, Collections.emptyMap());
        // Undoes the wait cursor that chooseSaveFile set, because the progress dialog shows the
        // copy's progress.
        frame.setFrameCursor(Cursor.getDefaultCursor());
        ProgressExecutor.runWithProgress(() -> {
          com.zendeno.core.snapshot.io.SnapshotCopier.copy(frame.getTemporarySnapshotFile(), targetFile, ConfigManager.getInstance().getCatalog().getSnapshotSettings());
          return null;
        }, Messages.get("copying.snapshot.label"), frame.getParentFrame());
        // Once runWithProgress returns, the snapshot counts as permanent: the action disables
        // itself and the session points at the copied file.
        setEnabled(false);
        frame.getStatusBar().showMessage(Messages.get("snapshot.saved.to.permanent.location.label"), icon.getIcon());
        frame.setSnapshotFile(targetFile);
      }
    } else {
      saveSnapshot(frame);
    }
  }
}
