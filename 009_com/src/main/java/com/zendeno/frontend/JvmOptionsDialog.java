package com.zendeno.frontend;

import com.welneria.framework.gui.ComboHistory;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.FileFieldFactory;
import com.welneria.framework.gui.OkCancelDialog;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.core.config.PortConfig;
import com.zendeno.core.deobfuscation.AgentMode;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JvmOptionsDialog extends OkCancelDialog {
    private static final int PREFERRED_WIDTH = 430;

    private JComboBox<String> mappingFileCombo;
    private JButton browseButton;
    private EnumComboBox<AgentMode> obfuscatorTypeBox;

    public JvmOptionsDialog(FrontendFrame owner) {
        super(owner.getWindow());
        initDialog();
    }

    public PortConfig getResult() {
        if (isCanceled()) {
            return null;
        }
        String fileName = (String) mappingFileCombo.getSelectedItem();
        assert fileName != null;
        // Example: type NONE gives PortConfig(NONE, null); any other type gives a File built from
        // the combo text as typed, so a relative path stays relative.
        File mappingFile = obfuscatorTypeBox.getSelectedValue() == AgentMode.NONE ? null : new File(fileName);
        return new PortConfig(obfuscatorTypeBox.getSelectedValue(), mappingFile);
    }

    @Override
    protected String getDialogTitle2() {
        return FrontendMessages.getMessage("deobfuscation.options.title");
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        obfuscatorTypeBox = new EnumComboBox<AgentMode>(AgentMode.values());
        mappingFileCombo = getSettings().createComboBox();

        browseButton = FileFieldFactory.createBrowseButton();

        // Sets the enabled state for the type selected at creation, because the selection listener
        // is only added later, in addListeners.
        updateEnabledState();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        obfuscatorTypeBox.addSelectionListener(e -> updateEnabledState());

        browseButton.addActionListener(e -> browseMappingFile());
    }

    private void updateEnabledState() {
        // Only NONE disables the mapping field; every other mode needs a file.
        boolean enabled = obfuscatorTypeBox.getSelectedValue() != AgentMode.NONE;
        mappingFileCombo.setEnabled(enabled);
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        panel.add(createOptionsPanel());
        return panel;
    }

    private JPanel createOptionsPanel() {
        JPanel panel = EdtRunner.createTitledPanel(FrontendMessages.getMessage("deobfuscation.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[][]"));
        // bindEnabled ties each label, and below the browse button, to the enabled state of its
        // field, so they change together.
        panel.add(EdtRunner.bindEnabled(new JLabel(FrontendMessages.getMessage("deobfuscation.obfuscator.type.label")), obfuscatorTypeBox));
        panel.add(obfuscatorTypeBox);
        panel.add(EdtRunner.bindEnabled(new JLabel(FrontendMessages.getMessage("deobfuscation.mapping.file.label")), mappingFileCombo));
        // wmin 100 keeps the file field panel at least 100 pixels wide while it grows with the
        // second column.
        panel.add(FileFieldFactory.createFieldPanel(mappingFileCombo, EdtRunner.bindEnabled(browseButton, mappingFileCombo)), "growx, wmin 100");
        return panel;
    }

    @Override
    protected int getContentWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getContentHeight() {
        return -1;
    }

    @Override
    protected void confirm() {
        // The file check applies only when a mode needs one: a null or empty entry shows a warning
        // and returns before super.confirm, so nothing is confirmed.
        if (obfuscatorTypeBox.getSelectedValue() != AgentMode.NONE) {
            String fileName = (String) mappingFileCombo.getSelectedItem();
            if (fileName == null || fileName.isEmpty()) {
                Resources.showMessage(this, FrontendMessages.getMessage("enter.mapping.file.alert"), null, JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Only accepted files are added to the history.
            getSettings().addEntry(fileName);
        }

        super.confirm();
    }

    private void browseMappingFile() {
        FileChooser chooser = FileChooser.create().title(FrontendMessages.getMessage("select.mapping.file.title"));
        // select returning false leaves the combo as it was; otherwise the chosen path becomes the
        // combo's selected item.
        if (chooser.select()) {
            mappingFileCombo.setSelectedItem(chooser.getSelectedFile().getPath());
        }
    }

    private ComboHistory getSettings() {
        return ComboHistory.forKey("obfuscationFile");
    }
}
