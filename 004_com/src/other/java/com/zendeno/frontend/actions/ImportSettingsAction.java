/*
 * Lets the user pick a settings file, loads it as a separate App configuration and hands it to the
 * import dialog. Cancelling ends the action silently. A missing file or any load failure shows an
 * error and stops before the dialog is touched. The chosen file's folder is remembered in the
 * general path settings for the next import.
 */
package com.zendeno.frontend.actions;

import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.backend.App;
import com.zendeno.backend.settings.PathSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.transfer.ImportSettingsDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public class ImportSettingsAction
extends AbstractAction {
    private MainWindow frame;
    private ImportSettingsDialog importDialog;

    public ImportSettingsAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("import.session.settings.action"));
        this.putValue("SmallIcon", FrontendUi.blankIcon);
        this.putValue("ShortDescription", FrontendMessages.getMessage("import.session.settings.description"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        App app;
        // Null means the chooser was cancelled.
        File selectedFile = this.chooseFile();
        if (selectedFile == null) {
            return;
        }
        if (!selectedFile.exists()) {
            FrontendUi.showMessage(this.frame.getWindow(), FrontendMessages.getMessage("import.failed.alert"), FrontendMessages.getMessage("file.0.does.not.exist", selectedFile), 0);
            return;
        }
        try {
            // Any exception from loading counts as an invalid configuration file.
            app = App.load(selectedFile);
        }
        catch (Exception e) {
            FrontendUi.showMessage(this.frame.getWindow(), FrontendMessages.getMessage("import.failed.alert"), FrontendMessages.getMessage("file.0.not.valid.config.file", selectedFile), 0);
            return;
        }
        if (this.importDialog == null) {
            this.importDialog = new ImportSettingsDialog(this.frame.getWindow());
        }
        // The dialog is reused, so it gets the newly loaded configuration before every showing.
        this.importDialog.setConfig(app);
        this.importDialog.setVisible(true);
    }

    private File chooseFile() {
        File selectedFile;
        App app = App.getInstance();
        PathSettings pathSettings = app.getGeneralSettings().getPathSettings();
        // The chooser starts in the directory used for the last import.
        File currentDir = new File(pathSettings.getImportDirectory());
        FileChooser chooser = (FileChooser)((FileChooser)((FileChooser)FileChooser.create().parent(this.frame.getWindow())).currentDirectory(currentDir)).title(FrontendMessages.getMessage("choose.session.settings.import.title"));
        if (!chooser.select()) {
            return null;
        }
        File file = selectedFile = chooser.getSelectedFile();
        // The folder is saved straight after selection, before the file is checked or loaded, so
        // even a failed import changes the next starting directory.
        pathSettings.setImportDirectory(selectedFile.getParent());
        app.save();
        return file;
    }
}
