/*
 * Toolbar action that saves all collected session data to a snapshot file. chooseSaveFile runs the
 * save dialog, forces the file extension, asks before overwriting, stores the chosen directory in
 * the config and returns the file, or null. actionPerformed passes a non-null file to the session
 * controller's saveSnapshot. The helper is static and takes the file type as a parameter.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.FileChooserUtils;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;

public class SaveSnapshotAction extends ToolbarAction {
  public static final Icon smallIcon = FrontendUtil.loadImage("save_16.png");
  public static final Icon largeIcon = FrontendUtil.loadImage("save_24.png");
  private FrontendFrame frontend;

  public static File chooseSaveFile(FrontendFrame frontend, FileChooserUtils fileType) {
    JFileChooser chooser = new AppFileChooser();
    chooser.setFileFilter(fileType.getFileFilter());
    // Mode 0 is JFileChooser.FILES_ONLY.
    chooser.setFileSelectionMode(0);
    chooser.setDialogTitle("Save snapshot");
    int button = chooser.showSaveDialog(frontend.getWindowHandle());
    // 0 is JFileChooser.APPROVE_OPTION; cancelling or closing the dialog returns null.
    if (button == 0) {
      File file = chooser.getSelectedFile();
      String name = file.getName();
      int dotIndex = name.lastIndexOf(".");
      // The compared suffix starts at the last dot and ignores case. Both "run" and "run.old" get
      // the extension appended, while a name already ending in the extension, in any case, is kept
      // as it is.
      if (dotIndex == -1 || !name.substring(dotIndex).equalsIgnoreCase(fileType.getExtension())) {
        file = new File(file.getParentFile(), name + fileType.getExtension());
      }

      // The existence check runs on the final name, after the extension is added; declining to
      // overwrite returns null, just as cancelling does.
      if (file.exists()) {
        YesNo option = (YesNo) FrontendUtil.askEnumOption(frontend.getWindowHandle(),
                                                          "File already exists. Do you want to overwrite\n" + file + "?",
                                                          YesNo.YES,
                                                          YesNo.NO,
                                                          3);
        if (!option.isYes()) {
          return null;
        }
      }

      ConfigStore configStore = ConfigStore.getInstance();
      // The file's parent directory becomes the snapshots directory, and the config is saved
      // before the file is returned.
      configStore.getOptionsStore().getDirectoryPresets().setSnapshotsDir(file.getParent());
      configStore.saveDefault();
      // Cursor type 3 is Cursor.WAIT_CURSOR; it is set before the caller starts the save.
      frontend.setCursor(Cursor.getPredefinedCursor(3));
      return file;
    } else {
      return null;
    }
  }

  public SaveSnapshotAction(FrontendFrame frontend) {
    this.frontend = frontend;
    this.putValue("Name", "Save");
    this.putValue("toolbarText", new String[]{"Save", "Snapshot"});
    this.putValue("SmallIcon", smallIcon);
    this.putValue("largeIcon", largeIcon);
    this.putValue("ShortDescription", "Save all collected data to a file");

    this.setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    File file = chooseSaveFile(this.frontend, FileChooserUtils.ZENDENO);
    if (file != null) {
      this.frontend.getSessionControl().saveSnapshot(file);
    }

  }
}
