/*
 * Imports session settings from a file the user chooses. chooseFile picks the file and remembers
 * its directory. actionPerformed checks that the file exists and loads it as a detached config
 * store. A lazily created import dialog then receives that store as its source, and each failure
 * ends with an error message and no dialog.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.importexport.ImportDialog;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.DirectoryPresets;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public class ImportSettingsAction extends AbstractAction {
    private FrontendFrame frontend;
    private ImportDialog importDialog;

    public ImportSettingsAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "Import Session Settings");
        putValue("SmallIcon", FrontendUtil.spacerIcon);
        putValue("ShortDescription", "Import session settings from a file");
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // null means the chooser was cancelled, so nothing more happens.
        File file = chooseFile();
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            FrontendUtil.showMessage(this.frontend.getWindowHandle(), "The file " + file + " does not exist.", 0);
            return;
        }
        ConfigStore configStore;
        try {
            // Any exception from loading, not only I/O errors, is reported as an invalid config
            // file.
            configStore = ConfigStore.loadDetached(file);
        } catch (Exception ex) {
            FrontendUtil.showMessage(this.frontend.getWindowHandle(), "The file " + file + " does not seem to be a valid config file.", 0);
            return;
        }
        if (this.importDialog == null) {
            this.importDialog = new ImportDialog(this.frontend.getWindowHandle());
        }
        // The source is set on every invocation, so the reused dialog always works on the file
        // just chosen.
        this.importDialog.setSessionSource(configStore);
        this.importDialog.setVisible(true);
    }

    private File chooseFile() {
        ConfigStore configStore = ConfigStore.getInstance();
        DirectoryPresets directoryPresets = configStore.getOptionsStore().getDirectoryPresets();
        // The chooser starts in the directory last remembered for settings export and import.
        JFileChooser chooser = new JFileChooser(directoryPresets.getSettingsExportDir());
        chooser.setDialogTitle("Choose Session Settings File To Import");
        // A result other than 0, JFileChooser.APPROVE_OPTION, means cancel or error, so no file is
        // returned.
        if (chooser.showOpenDialog(this.frontend.getWindowHandle()) != 0) {
            return null;
        }
        File selectedFile = chooser.getSelectedFile();
        // The parent directory is stored and saved to the default config at once, before the file
        // is checked, so the next chooser opens there even if this import fails.
        directoryPresets.setSettingsExportDir(selectedFile.getParent());
        configStore.saveDefault();
        return selectedFile;
    }
}
