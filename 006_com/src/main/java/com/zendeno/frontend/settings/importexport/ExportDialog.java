/*
 * Lets the user write a chosen subset of the global config store's sessions to an XML file. It
 * extends the session selection dialog with a path field that offers file hints and a browse
 * button. The browse button opens a save chooser that starts in the stored export directory and
 * remembers the parent of the chosen file. On confirm, the path is checked and normalized and any
 * overwrite is confirmed before the superclass confirm runs. Only if the dialog is hidden
 * afterwards are the checked sessions saved and the outcome reported.
 */
package com.zendeno.frontend.settings.importexport;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.YesNo;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.DirectoryPresets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ExportDialog extends SessionSelectionDialog {
    private static final String DEFAULT_FILE_NAME = "config.xml";
    private JTextField pathField;
    private JButton browseButton;

    public ExportDialog(AppFrame appframe) {
        super(appframe);
    }

    @Override
    protected ConfigStore getSessionSource() {
        return ConfigStore.getInstance();
    }

    @Override
    protected String getActionName() {
        return "export";
    }

    /**
     * The path field and browse button are built here, next to the superclass's session list,
     * because addListeners and createContent of this class use them.
     */
    @Override
    protected void createButtons() {
        super.createButtons();
        pathField = new JTextField();
        SelectAllUtils.install(pathField);
        new FileIntelliHints(pathField);
        browseButton = FileDialogs.createBrowseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionevent) {
                chooseOutputLocation();
            }

        });
    }

    @Override
    protected JComponent createContent() {
        // The label takes the split cell and the field grows on the x axis, so the path field
        // fills the row's width between the label and the browse button.
        JComponent jcomponent = super.createContent();
        jcomponent.add(new JLabel("Export to:"), "split");
        jcomponent.add(pathField, "growx");
        jcomponent.add(browseButton);
        return jcomponent;
    }

    @Override
    protected void confirm() {
        // The path is trimmed, so a blank or whitespace-only entry is rejected the same way as an
        // empty one: focus goes back to the field and the dialog stays open.
        String s = pathField.getText().trim();
        if (s.length() == 0) {
            pathField.requestFocus();
            FrontendUtil.showMessage(this, "Please enter an output location.", 2);
            return;
        }
        // without an extension the path gets ".xml"; an existing directory gets the default file name
        if (!(new File(s)).exists() && s.indexOf('.') < 0)
            s = s + ".xml";
        else if ((new File(s)).isDirectory())
            s = (new File(s, "config.xml")).getPath();
        // For example, "backup" becomes "backup.xml" and an existing directory "exports" becomes
        // "exports" plus separator plus "config.xml". "v1.2/backup" keeps its name because it
        // contains a dot.
        File file = new File(s);
        // Overwrite is confirmed before super.confirm, so answering No leaves the dialog open.
        if (file.exists() && !file.isDirectory()) {
            String s1 = "The file " + s + " exists.\n" + "\n" + "Do you want to overwrite this file?";
            if (FrontendUtil.askEnumOption(this, s1, YesNo.YES, YesNo.NO, 3) == YesNo.NO)
                return;
        }
        // The superclass may refuse to close, for example when no session is checked. The dialog
        // is then still visible, and that is the signal to write nothing.
        super.confirm();
        if (isVisible())
            return;
        List list = getSelectedSessions();
        try {
            // Any exception from saving is caught and its message shown, so a failed write ends in
            // a dialog rather than propagating. With 1 session the text reads "Saved 1 session",
            // with 3 it reads "Saved 3 sessions".
            ConfigStore.getInstance().saveList(list, file);
            int i = list.size();
            FrontendUtil.showMessage(this, "Saved " + i + " session" + (i != 1 ? "s" : "") + " to " + s, 1);
        } catch (Exception exception) {
            FrontendUtil.showMessage(this, "Could not save to " + s + ".\n\n Reason: " + exception.getMessage(), 0);
        }
    }

    /**
     * Any chooser result other than approve (0) leaves everything unchanged. On approval the
     * chosen file's parent becomes the stored export directory and the default config is saved, so
     * the next browse starts there; only then is the path field filled.
     */
    final void chooseOutputLocation() {
        ConfigStore configstore = ConfigStore.getInstance();
        DirectoryPresets directorypresets = configstore.getOptionsStore().getDirectoryPresets();
        String s = directorypresets.getSettingsExportDir();
        JFileChooser jfilechooser = new JFileChooser(s);
        jfilechooser.setDialogTitle("Choose Output Location");
        if (jfilechooser.showSaveDialog(this) != 0)
            return;
        File file = jfilechooser.getSelectedFile();
        directorypresets.setSettingsExportDir(file.getParent());
        configstore.saveDefault();
        pathField.setText(file.getPath());
    }
}
