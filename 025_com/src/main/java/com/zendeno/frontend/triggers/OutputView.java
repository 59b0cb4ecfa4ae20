/*
 * Edits where trigger output goes. A radio group picks standard output, standard error or a file,
 * and the file field and browse button are enabled only while the file choice is selected.
 * loadSettings copies the session's output settings into the widgets, and applySettings validates
 * them and writes them back. The panel listens to its own buttons to keep the enabled state in
 * sync. The last directory browsed to is a static field, so every instance shares it.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.HintLabel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.trigger.LogTarget;
import com.zendeno.trigger.OutputSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class OutputView extends ConfigPanel implements ActionListener {
    public static final String TITLE = FrontendMessages.getMessage("output.view.title");

    /**
     * Shared by all instances; it starts null and is set only after a file is picked in
     * chooseOutputFile.
     */
    private static File lastDirectory = null;

    private RadioButtonGroup<LogTarget> typeList;
    private JTextField fileField;
    private JButton browseButton;

    /**
     * Components must exist before layout adds them and before listeners are attached to them.
     */
    public OutputView(PanelContext context) {
        super(context);
        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == browseButton) {
            chooseOutputFile();
        } else if (typeList.containsSource(source)) {
            updateFieldState();
        }
    }

    /**
     * Ties both file controls to the file target: picking standard output disables the field and
     * the button, and picking file enables them again.
     */
    private void updateFieldState() {
        boolean enabled = typeList.isSelected(LogTarget.FILE);
        fileField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }

    private void createComponents() {
        typeList = new RadioButtonGroup<LogTarget>(LogTarget.values());
        fileField = new JTextField();
        SelectAllUtils.install(fileField);
        new FileIntelliHints(fileField);
        browseButton = ButtonFactory.createBrowseButton();
    }

    private void layoutComponents() {
        setLayout(new MigLayout("fillx, insets 0"));
        add(createSettingsPanel(), "growx");
    }

    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[fill]"));
        ComponentUtil.setTitledBorder(panel, FrontendMessages.getMessage("message.output.settings.title"));
        panel.add(typeList.getButton(LogTarget.STDOUT), "wrap");
        panel.add(typeList.getButton(LogTarget.STDERR), "wrap");
        panel.add(typeList.getButton(LogTarget.FILE), "wrap");
        panel.add(ButtonFactory.createFieldPanel(fileField, browseButton), "growx, split 2, gapleft " + gapLeft);
        panel.add(new HintLabel(FrontendMessages.getText("triggers.output.file", "The file will be saved relative to the " +
                "working directory of the profiled JVM on the machine where the profiled JVM is running."), new JComponent[]{fileField, browseButton}));
        return panel;
    }

    private void addListeners() {
        browseButton.addActionListener(this);
        typeList.addActionListener(this);
    }

    @Override
    protected boolean applySettings() {
        OutputSettings config = getFrontend().getSessionConf().getTriggers();

        String file = fileField.getText().trim();
        if (typeList.getSelected() == LogTarget.FILE && file.length() == 0) {
            clearValidation();
            DialogUtil.showAlert(getOwnerWindow(),
                    FrontendMessages.getMessage("enter.file.name.alert"), null, 2);
            fileField.requestFocus();
            return false;
        }

        // Each change is recorded against the old value before the setter overwrites it. The
        // trimmed file text is stored even when a stream target is selected, so it survives a
        // switch back to file.
        recordChange(typeList.getSelected(), config.getLogTarget());
        config.setLogTarget(typeList.getSelected());

        recordChange(file, config.getLogFile());
        config.setLogFile(file);

        return true;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        OutputSettings config = getFrontend().getSessionConf().getTriggers();
        typeList.setSelected(config.getLogTarget());
        fileField.setText(config.getLogFile());
        updateFieldState();
    }

    /**
     * Opens a save-mode chooser at the last directory used. On confirm, the full path replaces the
     * field text and its parent becomes the next start directory; a cancelled dialog changes
     * nothing.
     */
    private void chooseOutputFile() {
        FileChooser chooser = FileChooser.create().parent(getOwnerWindow()).currentDirectory(lastDirectory)
                .fileAccessMode(FileAccessMode.SAVE).title(com.zendeno.frontend.FrontendMessages.getMessage("choose.output.file.title"));
        if (chooser.select()) {
            File selectedFile = chooser.getSelectedFile();
            lastDirectory = selectedFile.getParentFile();
            fileField.setText(selectedFile.getPath());
        }
    }
}
