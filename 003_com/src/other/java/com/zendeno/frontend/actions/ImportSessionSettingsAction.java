/*
 * Lets the user pick a saved configuration file, loads it into a separate ConfigManager and passes
 * it to a settings import dialog. The chooser opens in the remembered import directory. After any
 * selection that directory is updated and the global configuration is saved asynchronously, even
 * if the file then proves missing or invalid. A missing file or a read failure ends with an error
 * dialog. The import dialog is created on the first successful load and reused afterwards.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.GuiAction;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.settings.McpLog;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.ui.settings.ImportSettingsDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

public class ImportSessionSettingsAction extends GuiAction {
  private FrontendSession session;
  /**
   * Created lazily in actionPerformed and kept for later imports, so it only receives a new config
   * each time.
   */
  private ImportSettingsDialog settingsDialog;

  public ImportSessionSettingsAction(FrontendSession session) {
    this.session = session;
    setActionName(Messages.get("import.session.settings.action"));
    putValue("ShortDescription", Messages.get("import.session.settings.description"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    File config1 = chooseFile();
    // A null file means the chooser was dismissed without a selection, so nothing is reported.
    if (config1 == null) return;

    if (!config1.exists()) {
      Dialogs.showMessage(session.getParentFrame(), Messages.get("import.failed.alert"), Messages.get("file.0.does.not.exist", config1), JOptionPane.ERROR_MESSAGE);
      return;
    }
    ConfigManager config;
    try {
      // Any exception from reading is reported to the user as an invalid config file, without the
      // exception details.
      config = ConfigManager.readConfigFile(config1);
    } catch (Exception e1) {
      Dialogs.showMessage(session.getParentFrame(), Messages.get("import.failed.alert"), Messages.get("file.0.not.valid.config.file", config1), JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (settingsDialog == null) settingsDialog = new ImportSettingsDialog(session.getParentFrame());
    settingsDialog.setImportConfig(config);
    settingsDialog.setVisible(true);
  }

  private File chooseFile() {
    ConfigManager config = ConfigManager.getInstance();
    McpLog importExportPreferences = config.getCatalog().getDirectoryPreferences();
    File sessionDir = new File(importExportPreferences.getImportDirectory());
    FileChooser fileChooser = FileChooser.create()
        .parent(session.getParentFrame())
        .currentDirectory(sessionDir)
        .title(Messages.get("choose.session.settings.import.title"));
    if (fileChooser.select()) {
      File file = fileChooser.getSelectedFile();
      // Remembers the selected file's folder so the next import starts there; the directory is
      // stored before the file is checked.
      importExportPreferences.setImportDirectory(file.getParent());
      config.saveAsync();
      return file;
    } else {
      return null;
    }
  }
}
