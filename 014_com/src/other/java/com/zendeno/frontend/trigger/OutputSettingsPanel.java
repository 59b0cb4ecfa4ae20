/*
 * Settings tab that chooses where trigger messages go: standard output, standard error or a file.
 * The radio group drives whether the file field and browse button are enabled. readSettings copies
 * the session's trigger settings into the widgets, and applyChanges checks the input and writes it
 * back, refusing FILE mode with no file name.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.settings.trigger.OutputMode;
import com.zendeno.settings.trigger.TriggerSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class OutputSettingsPanel extends SessionAwarePanel implements ActionListener
{
    /**
     * Shared by all instances so the file chooser reopens in the last chosen directory; null until
     * the first selection.
     */
    private static File lastDirectory = null;

    private RadioButtonGroup<OutputMode> outputModes;
    private JTextField fileField;
    private JButton browseButton;

    public OutputSettingsPanel(TriggerSettingsPage parent) {
        super(parent);
        findSessionDialog();
        layoutComponents();
        addListeners();
    }

    /**
     * Clicks on the browse button open the chooser, and clicks on any radio button refresh the
     * file widgets' enabled state.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == browseButton) {
            browseForFile();
        }
        else if (outputModes.isGroupButton(source)) {
            updateFileFieldState();
        }
    }

    private void updateFileFieldState() {
        boolean fileSelected = outputModes.isSelected(OutputMode.FILE);
        fileField.setEnabled(fileSelected);
        browseButton.setEnabled(fileSelected);
    }

    private void findSessionDialog() {
        // Creates the widgets only; layoutComponents and addListeners depend on them existing and
        // run after this in the constructor.
        outputModes = new RadioButtonGroup<OutputMode>(OutputMode.values());
        fileField = new JTextField();
        SelectAllUtils.install(fileField);
        new FileIntelliHints(fileField);
        browseButton = StyledListCellRendererBase.createBrowseButton();
    }

    private void layoutComponents() {
        setLayout(new MigLayout("fillx, insets 0"));
        add(buildOutputPanel(), "growx");
    }

    private JPanel buildOutputPanel() {
        JPanel outputMessagePanel = new JPanel(new MigLayout("fillx, insets 0", "[fill]", "[]0[]0[]0[]"));
        SwingLafUtils.setTitledBorder(outputMessagePanel, "Message Output Settings");
        outputMessagePanel.add(outputModes.getButton(OutputMode.STDOUT), "wrap");
        outputMessagePanel.add(outputModes.getButton(OutputMode.STDERR), "wrap");
        outputMessagePanel.add(outputModes.getButton(OutputMode.FILE), "wrap");
        // The split makes the field and button share one row, and the left gap of RADIO_WIDTH
        // indents them.
        outputMessagePanel.add(fileField, "growx, split 3, gapleft " + RADIO_WIDTH);
        outputMessagePanel.add(browseButton);
        outputMessagePanel.add(new ComponentGroup("The file will be saved relative to the working directory of the profiled JVM on the machine where the profiled JVM is running.", new JComponent[] {fileField, browseButton}));
        return outputMessagePanel;
    }

    private void addListeners() {
        browseButton.addActionListener(this);
        outputModes.addActionListener(this);
    }

    protected boolean applyChanges() {
        TriggerSettings triggerSettings = getPage().getSessionConf().getTriggerSettings();
        String newFile = fileField.getText().trim();
        // The name is trimmed first, so a file name of only spaces counts as empty and blocks
        // applying in FILE mode.
        if (outputModes.getSelectedValue() == OutputMode.FILE && newFile.length() == 0) {
            // Brings this tab to the front before the message so the user sees the empty field,
            // then focuses it.
            showPanel();
            IconLoader.showMessage(getParentTab(), "Please enter a file name.", null, 2);
            fileField.requestFocus();
            return false;
        }

        // Each check compares the new value with the stored one before the setter overwrites it.
        checkModified(outputModes.getSelectedValue(), triggerSettings.getOutputMode());
        triggerSettings.setOutputMode(outputModes.getSelectedValue());

        // The file name is stored whatever mode is selected, so it is kept when switching back to
        // FILE later.
        checkModified(newFile, triggerSettings.getOutputFile());
        triggerSettings.setOutputFile(newFile);

        return true;
    }

    protected void readSettings() {
        super.readSettings();
        TriggerSettings triggerSettings = getPage().getSessionConf().getTriggerSettings();
        outputModes.setSelectedValue(triggerSettings.getOutputMode());
        fileField.setText(triggerSettings.getOutputFile());
        // Syncs the enabled state with the loaded mode, since setting the selection in code may
        // not fire the radio listener.
        updateFileFieldState();
    }

    private void browseForFile() {
        // SAVE access mode lets the user name a file that does not exist yet; cancelling leaves
        // the field and lastDirectory unchanged.
        FileChooser fileChooser = FileChooser.create().parent(getParentTab()).currentDirectory(lastDirectory).fileAccessMode(FileAccessMode.SAVE).title("Choose output file");
        if (fileChooser.select()) {
            File file = fileChooser.getSelectedFile();
            lastDirectory = file.getParentFile();
            fileField.setText(file.getPath());
        }
    }
}
