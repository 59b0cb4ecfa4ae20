/*
 * Dialog that writes the checked sessions to an XML file. On confirm, initialize turns the typed
 * path into a target file, asks before overwriting, then lets the base class check the selection
 * and close the dialog. Only once the dialog has closed are the sessions saved through
 * ProfilerConfig and the outcome reported to the parent window. The browse button fills the path
 * field with a chosen directory, which initialize then maps to a config.xml inside it.
 */
package com.zendeno.frontend.sessiondialog;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.welneria.framework.gui.YesNo;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.ExportPaths;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ExportSessionsDialog extends SessionSelectDialog {
    private static final String CONFIG_FILE_NAME = "config.xml";

    private JTextField pathField;
    private JButton browseButton;
    
    public ExportSessionsDialog(CascadingFrame parent) {
        super(parent);
    }

    /**
     * Sessions offered for export come from the global configuration.
     */
    @Override
    protected ProfilerConfig getLayoutConstraints() {
        return ProfilerConfig.getInstance();
    }

    @Override
    protected String getActionName() {
        return "export";
    }

    /**
     * The path field and browse button are created here so they exist before computeSize places
     * them.
     */
    @Override
    protected void createButtons() {
        super.createButtons();
        pathField =  new JTextField();        
        SelectAllUtils.install(pathField);
        new FileIntelliHints(pathField);
        
        browseButton = StyledListCellRendererBase.createBrowseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        
        browseButton.addActionListener(e -> chooseDirectory());
    }

    /**
     * Appends the path row below the session list built by the base layout.
     */
    @Override
    protected JComponent computeSize() {
        JComponent component = super.computeSize();
        component.add(new JLabel("Export to:"), "split");
        component.add(pathField, "growx");
        component.add(browseButton);
        return component;
    }

    @Override
    protected void initialize() {
        // Path validation runs before the base selection check, so a missing path is reported even
        // when no session is checked.
        String path = pathField.getText().trim();
        
        if (path.length() == 0) {
            pathField.requestFocus();
            DialogUtil.showMessage(this, "Please enter an output location.", null, JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Example: "out", which does not exist, becomes "out.xml"; an existing directory "exports"
        // becomes "exports/config.xml" with the platform separator; any other path is used as
        // typed.
        if (new File(path).exists() == false && path.indexOf('.') < 0) {
            // no extension given
            path += ".xml";
        } else if (new File(path).isDirectory()) {
            path = new File(path, CONFIG_FILE_NAME).getPath();
        }
        
        File targetFile = new File(path);
        
        // Only an existing plain file needs confirmation; answering No keeps the dialog open.
        if (targetFile.exists() && targetFile.isDirectory() == false) {
            // confirm overwrite
            if (DialogUtil.showOptionDialog(this, "Confirm overwrite", "The file " + path + 
                    " exists.\n\nDo you want to overwrite this file?", YesNo.YES, YesNo.NO, 
                    JOptionPane.QUESTION_MESSAGE) == YesNo.NO) {
                return;
            }
        }
        
        // If nothing is checked, the base class warns and returns with the dialog still visible.
        super.initialize();
        
        if (isVisible()) return; // dialog was not closed
        
        List<SessionConfig> sessions = getSelectedSessions();
        // write to file
        try {
            ProfilerConfig.getInstance().save(sessions, targetFile);
            
            int count = sessions.size();
            DialogUtil.showMessage(this.getParentWindow(), "Export successful", "Saved " + count + " session" + 
                    (count == 1 ? "" : "s") + " to " + path, JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            DialogUtil.showMessage(this.getParentWindow(), "Export failed", "Could not save to " + path + 
                    ".\n\n Reason: " + e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void chooseDirectory() {
        ProfilerConfig conf = ProfilerConfig.getInstance();
        ExportPaths paths = conf.getSettingsStore().getDirectoryPresets();
        File initialDir = new File(paths.getSettingsExportDir());
        DirectoryChooser chooser = (DirectoryChooser) ((DirectoryChooser) (DirectoryChooser.create().parent(this))).
                currentDirectory(initialDir).title("Choose Output Directory");
        if (chooser.select()) {
            File selectedDir = chooser.getSelectedDirectory();
            // The parent of the chosen folder is stored as the preset, so the next chooser opens
            // one level above it; saveAsync persists that preset.
            paths.setSettingsExportDir(selectedDir.getParent());
            conf.saveAsync();
            pathField.setText(selectedDir.getPath());
        }
    }
}
