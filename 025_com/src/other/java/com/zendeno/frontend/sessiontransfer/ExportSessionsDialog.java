/*
 * Lets the user check sessions from the global registry and export them to an XML file. okPressed
 * first normalizes the typed path and asks before overwriting a file, then lets the base dialog
 * check the selection, and exports only once the dialog has closed; the outcome is reported on the
 * owner of the dialog. The browse button fills the path field with a chosen directory and
 * remembers its parent in the export settings.
 */
package com.zendeno.frontend.sessiontransfer;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.FrameworkMessages;
import com.welneria.framework.gui.ParentWindow;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.config.ConfigRegistry;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.preferences.ExportSettings;
import com.zendeno.frontend.DialogUtil;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Export dialog where a set of session settings can be chosen and exported to a directory/file.
 */
public class ExportSessionsDialog extends SessionSelectionDialog {

    /**
     * File name used when the typed path is an existing directory.
     */
    private static final String DEFAULT_CONFIG_FILE_NAME = "zendeno_config.xml";
    private JTextField outputPathField;
    private JButton browseButton;


    public ExportSessionsDialog(ParentWindow parent) {
        super(parent);
    }

    @Override
    protected ConfigRegistry getSessionManager() {
        // Exports always offer the sessions of the global registry.
        return ConfigRegistry.getInstance();
    }

    @Override
    protected String getNoSessionMessage() {
        return com.zendeno.frontend.tags.Messages.getString("no.session.selected.export.message");
    }

    @Override
    protected String getTitleText() {
        return com.zendeno.frontend.tags.Messages.getString("select.sessions.for.export.title");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        outputPathField = new JTextField();
        // Installs the JIDE select-all behaviour on the path field and attaches file path
        // completion hints to it.
        SelectAllUtils.install(outputPathField);
        new FileIntelliHints(outputPathField);
        browseButton = ButtonFactory.createBrowseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        browseButton.addActionListener(event -> browseOutputDirectory());
    }

    @Override
    protected JComponent createContentComponent() {
        JComponent dialog = super.createContentComponent();
        dialog.add(new JLabel(com.zendeno.frontend.tags.Messages.getString("export.to.label")), "split");
        dialog.add(outputPathField, "growx");
        dialog.add(browseButton);
        return dialog;
    }

    @Override
    protected void okPressed() {
        String outputPath = outputPathField.getText().trim();
        // Normalizes the path. For example, the missing path "out/all" becomes "out/all.xml",
        // while an existing directory "out" becomes "out/zendeno_config.xml". The dot test covers
        // the whole path, so a missing "my.dir/all" stays unchanged.
        if (outputPath.length() == 0) {
            outputPathField.requestFocus();
            DialogUtil.showMessage(this, com.zendeno.frontend.tags.Messages.getString("enter.output.location.alert"), null, JOptionPane.WARNING_MESSAGE);
            return;
        } else if (!new File(outputPath).exists() && outputPath.indexOf('.') < 0) {
            outputPath = outputPath + ".xml";
        } else if (new File(outputPath).isDirectory()) {
            outputPath = new File(outputPath, DEFAULT_CONFIG_FILE_NAME).getPath();
        }

        File outFile = new File(outputPath);
        // Asks only for an existing regular file; any answer other than NO goes on to overwrite.
        if (outFile.exists() && !outFile.isDirectory()) {
            if (DialogUtil.showQuestion(this, FrameworkMessages.getString("confirm.overwrite.alert"),
                    FrameworkMessages.getString("confirm.overwrite.message", new Object[]{outputPath}), DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE) == DialogOption.NO) {
                return;
            }
        }

        // The base check leaves the dialog visible when no session is checked; the export runs
        // only after it has closed.
        super.okPressed();
        if (isVisible()) return;

        List<SessionConfig> selectedSessions = getSelectedSessions();
        try {
            // Any exception from the export is reported with its message and the final path; the
            // dialog is already closed either way.
            ConfigRegistry.getInstance().exportSessions(selectedSessions, outFile);
            DialogUtil.showMessage(getDialogOwner(), com.zendeno.frontend.tags.Messages.getString("export.successful.alert"),
                    com.zendeno.frontend.tags.Messages.getString("export.successful.message", selectedSessions.size(), outputPath), JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            DialogUtil.showMessage(getDialogOwner(), com.zendeno.frontend.Messages.getString("export.failed.alert"),
                    com.zendeno.frontend.tags.Messages.getMessageFormat("export.failed.message",
                            "Could not save to {0,comment:file path}.\n\nReason: {1,comment:error message}")
                            .format(outputPath, e.getMessage()), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens the chooser at the remembered export directory. The parent of the chosen directory is
     * stored and the registry saved at once, and the field gets the chosen directory itself, which
     * okPressed then completes with the default file name if the directory exists.
     */
    private void browseOutputDirectory() {
        ConfigRegistry registry = ConfigRegistry.getInstance();
        ExportSettings exportSettings = registry.getGeneralSettings().getExportSettings();
        File currentDirectory = new File(exportSettings.getDirectory());
        DirectoryChooser directoryChooser = DirectoryChooser.create().parent(this).currentDirectory(currentDirectory)
                .title(com.zendeno.frontend.tags.Messages.getString("choose.output.directory.title"));
        if (directoryChooser.select()) {
            File selectedDirectory = directoryChooser.getSelectedDirectory();
            exportSettings.setDirectory(selectedDirectory.getParent());
            registry.save();
            outputPathField.setText(selectedDirectory.getPath());
        }
    }

}
