/*
 * Lets the user pick a saved session configuration file and opens an import dialog on it.
 * actionPerformed asks chooseSessionFile for a file, checks that the file exists and loads it as a
 * ConfigManager, and shows an error dialog and stops if either step fails, so only a loaded
 * configuration reaches the dialog. The chooser starts in the remembered session directory and
 * writes the chosen file's parent back into the global file settings.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sessiontransfer.ImportSessionsDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.model.FileSettings;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class ImportSessionSettingsAction extends ToolbarAction {
    private FrontendContext frame;
    /**
     * Created on first use and reused, so later imports show the same dialog with a fresh source
     * configuration set on it.
     */
    private ImportSessionsDialog importDialog;

    public ImportSessionSettingsAction(FrontendContext frame) {
        this.frame = frame;
        setName(FrontendMessages.getMessage("import.session.settings.action"));
        putValue(Action.SMALL_ICON, Dialogs.blankIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("import.session.settings.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        File sessionFile = chooseSessionFile();
        // A null file means the chooser was cancelled, so nothing is reported.
        if (sessionFile == null) return;

        if (!sessionFile.exists()) {
            Dialogs.showMessage(frame.getWindow(), FrontendMessages.getMessage("import.failed.alert"),
                    FrontendMessages.getMessage("file.0.does.not.exist", sessionFile), JOptionPane.ERROR_MESSAGE);
            return;
        }

        ConfigManager sourceConf;
        // Any exception while loading, not only an I/O error, is reported as an invalid
        // configuration file.
        try {
            sourceConf = ConfigManager.loadFromFile(sessionFile);
        } catch (Exception e1) {
            Dialogs.showMessage(frame.getWindow(), FrontendMessages.getMessage("import.failed.alert"),
                    FrontendMessages.getMessage("file.0.not.valid.config.file", sessionFile), JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (importDialog == null) {
            importDialog = new ImportSessionsDialog(frame.getWindow());
        }
        importDialog.setSessionManager(sourceConf);
        importDialog.setVisible(true);
    }

    private File chooseSessionFile() {
        ConfigManager confManager = ConfigManager.getInstance();
        FileSettings fileSettings = confManager.getGlobalSettings().getFileSettings();
        File initialDirectory = new File(fileSettings.getSessionDirectory());

        FileChooser fileChooser = FileChooser.create()
                .parent(frame.getWindow())
                .currentDirectory(initialDirectory)
                .title(FrontendMessages.getMessage("choose.session.settings.import.title"));

        // On cancel the remembered directory is left unchanged.
        if (!fileChooser.select()) return null;

        File selection = fileChooser.getSelectedFile();
        // The directory is remembered even if the file later turns out to be missing or invalid,
        // and the settings are saved asynchronously.
        fileSettings.setSessionDirectory(selection.getParent());
        confManager.saveAsync();

        return selection;
    }
}
