/*
 * Imports session settings: the user picks a file, the file is loaded as a ProfilerConfig, and the
 * result is handed to a reused import dialog. A cancelled chooser ends the action quietly. A
 * missing file, or one that ProfilerConfig.loadFrom rejects, produces an error dialog and stops
 * the import. Picking a file records its folder as the settings export directory in the global
 * ProfilerConfig and saves that asynchronously, even if the import then fails.
 */
package com.zendeno.frontend.actions;

import com.install4j.runtime.filechooser.FileChooser;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.config.importexport.ImportDialog;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.ExportPaths;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class ImportSessionSettingsAction extends AbstractAction
{
    private SessionFrame session;

    private ImportDialog importDialog;

    public ImportSessionSettingsAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Import Session Settings");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
        putValue(SHORT_DESCRIPTION, "Import session settings from a file");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // chooseFile returns null when the chooser is cancelled.
        File file = chooseFile();
        if (file == null) return;

        // Existence is checked before loading, so a missing file gets its own message instead of
        // the generic invalid-file one.
        if (!file.exists())
        {
            IconLoader.showMessage(session.getFrame(), "Import failed", "The file " + file + " does not exist.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        ProfilerConfig config;
        try
        {
            config = ProfilerConfig.loadFrom(file);
        }
        catch (Exception e1)
        {
            // Any exception from loadFrom is reported as an invalid config file, and the exception
            // itself is discarded.
            IconLoader.showMessage(session.getFrame(), "Import failed", "The file " + file + " does not seem to be a valid config file.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // setConfig runs before setVisible, so the reused dialog shows the file just loaded rather
        // than the config from an earlier import.
        if (importDialog == null) importDialog = new ImportDialog(session.getFrame());
        importDialog.setConfig(config);

        importDialog.setVisible(true);
    }

    private File chooseFile()
    {
        ProfilerConfig config = ProfilerConfig.getInstance();
        ExportPaths exportPaths = config.getSettingsStore().getExportPaths();

        // The chooser opens in the settings export directory stored in the shared configuration's
        // export paths.
        File dir = new File(exportPaths.getSettingsExportDir());
        FileChooser chooser = FileChooser.create().
                parent(session.getFrame()).
                currentDirectory(dir).
                title("Choose Session Settings File To Import");

        if (!chooser.select()) return null;

        File selectedFile = chooser.getSelectedFile();
        // The parent folder is stored on every confirmed selection, before the file is validated.
        // The shared config is then saved asynchronously.
        exportPaths.setSettingsExportDir(selectedFile.getParent());
        config.saveAsync();
        return selectedFile;
    }
}
