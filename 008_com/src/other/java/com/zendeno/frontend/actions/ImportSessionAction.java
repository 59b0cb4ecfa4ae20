/*
 * A menu action that imports session settings. It asks for a file, starting in the last-used
 * directory, and checks that the file exists. It loads the file into its own Configuration and
 * passes that to a lazily built import dialog. Any failure on the way shows an error message and
 * returns before the dialog appears.
 */
package com.zendeno.frontend.actions;

import com.zendeno.model.Configuration;
import com.zendeno.model.settings.DirectorySettings;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.dialogs.session.ImportSessionDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ImportSessionAction extends AbstractAction {
    private MainWindow frame;
    private ImportSessionDialog importDialog;

    public ImportSessionAction(MainWindow frame) {
        this.frame = frame;
        putValue(AbstractAction.NAME, "Import Session Settings");
        putValue(AbstractAction.SMALL_ICON, GuiHelper.emptyIcon);
        putValue(AbstractAction.SHORT_DESCRIPTION, "Import session settings from a file");
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // A null result means the chooser was cancelled, and nothing is reported.
        File file = chooseImportFile();
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            GuiHelper.showMessage(frame.getParentComponent(),
                "The file " + file + " does not exist.", JOptionPane.ERROR_MESSAGE);
            return;
        }
        final Configuration cache;
        try {
            // Any exception from loading is reported as an invalid config file, whatever its type,
            // and its own message is not shown.
            cache = Configuration.load(file);
        } catch (Exception ex) {
            GuiHelper.showMessage(frame.getParentComponent(), "The file " + file + " does not seem to be a valid config file.",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (importDialog == null) {
            importDialog = new ImportSessionDialog(frame.getParentComponent());
        }
        // The configuration is set on every trigger, so a reused dialog gets the newly loaded one
        // before it is shown.
        importDialog.setCache(cache);
        importDialog.setVisible(true);
    }

    /**
     * If the user approves, the chosen file's parent directory is written back into the global
     * Configuration, which is then saved. Any other outcome returns null and saves nothing.
     */
    private File chooseImportFile() {
        Configuration cache = Configuration.getInstance();
        DirectorySettings lastDir = cache.getSettingsHolder().getDirectoryPresets();
        String lastDirectory = lastDir.getLastDirectory();
        JFileChooser fileChooser = new JFileChooser(lastDirectory);
        fileChooser.setDialogTitle("Choose Session Settings File To Import");
        if (fileChooser.showOpenDialog(frame.getParentComponent()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File selectedFile = fileChooser.getSelectedFile();
        lastDir.setLastDirectory(selectedFile.getParent());
        cache.save();
        return selectedFile;
    }
}
