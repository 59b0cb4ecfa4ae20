/*
 * Builds a dialog that asks for a snapshot file name and whether only live objects are saved, and
 * exposes both through getters. The text field and check box are created in createButtons, and
 * createContentComponent adds them to the layout, so it relies on createButtons having run first.
 */
package com.zendeno.frontend;

import com.app.ui.CascadeFrame;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.MessageLabel;
import com.app.ui.OkCancelDialog;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SaveSnapshotPanel extends OkCancelDialog {

    private static final String SETTINGS_KEY = "zendeno.sessions.saving";


    private JTextField fileField;
    private JCheckBox liveObjectsOnlyBox;
    private MessageLabel hintLabel;


    public SaveSnapshotPanel(CascadeFrame parent) {
        super(parent);
        buildDialog();
    }


    public String getSnapshotFileName() {
        // Surrounding whitespace is removed, so a name made only of spaces counts as empty.
        return fileField.getText().trim();
    }


    public boolean isLiveObjectsOnly() {
        return liveObjectsOnlyBox.isSelected();
    }


    protected String getHelpKey() {
        return SETTINGS_KEY;
    }


    protected String getDialogTitle() {
        return "Save an HPROF snapshot";
    }


    protected JComponent createContentComponent() {
        // Uses two columns with the second growing; the hint label spans both columns below the
        // file row, followed by the check box.
        JPanel contentPanel = new JPanel(new MigLayout("insets 0", "[][grow]", "[][]unrel[]"));
        LookAndFeelUtils.setTitledBorder(contentPanel, "Parameters");

        contentPanel.add(new JLabel("Snapshot file"));
        contentPanel.add(fileField, "growx, wrap");
        hintLabel = new MessageLabel("The snapshot file will be given an .hprof extension and will "
                                     + "be saved on the computer where the profiled JVM is running. "
                                     + "The path will be interpreted as relative to the current directory "
                                     + "of the profiled JVM.");
        contentPanel.add(hintLabel, "span 2, growx, wrap");
        contentPanel.add(liveObjectsOnlyBox);

        return contentPanel;
    }


    protected int getPreferredWidth() {
        return 500;
    }


    protected int getPreferredHeight() {
        return -1;
    }


    protected void createButtons() {
        super.createButtons();
        fileField = new JTextField();
        // The check box starts selected.
        liveObjectsOnlyBox = new JCheckBox("Save live objects only", true);
    }


    protected void onCancel() {
        // An empty name keeps the dialog open: it focuses the field and shows a message instead of
        // calling the base onCancel.
        if (getSnapshotFileName().length() == 0) {
            fileField.requestFocus();
            FrontendUtil.showMessage(this, "Please enter an snapshot file name.", 2);
            return;
        }
        super.onCancel();
    }

}
