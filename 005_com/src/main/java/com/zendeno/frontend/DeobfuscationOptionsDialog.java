package com.zendeno.frontend;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.HistoryComboBoxModel;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.profile.DeobfuscationOptions;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DeobfuscationOptionsDialog extends AbstractDialog {
    private static final int DIALOG_WIDTH = 430;

    private JComboBox<String> mappingFileCombo;
    private JButton browseButton;
    private EnumComboPanel<ObfuscatorType> obfuscatorTypeSelector;

    public DeobfuscationOptionsDialog(FrontendContext frontendContext) {
        super(frontendContext.getWindow());
        initialize2();
    }

    public DeobfuscationOptions getCredentials() {
        if (isReady()) {
            return null;
        }

        String mappingFile = (String) mappingFileCombo.getSelectedItem();
        assert mappingFile != null;

        File file = obfuscatorTypeSelector.getSelectedValue() == ObfuscatorType.NONE ? null : new File(mappingFile);

        return new DeobfuscationOptions(obfuscatorTypeSelector.getSelectedValue(), file);
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("deobfuscation.options.title");
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        obfuscatorTypeSelector = new EnumComboPanel<>(ObfuscatorType.values());
        mappingFileCombo = getSettings().createComboBox();
        browseButton = ComponentFactory.createSquareButton();

        // This runs after both the selector and the combo exist, because it reads the first and
        // writes the second. It gives the combo the right initial state before any selection event
        // fires.
        updateMappingFileEnabled();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        obfuscatorTypeSelector.addActionListener(e -> updateMappingFileEnabled());
        browseButton.addActionListener(e -> chooseMappingFile());
    }

    private void updateMappingFileEnabled() {
        // The combo is enabled for every type except NONE.
        boolean b = obfuscatorTypeSelector.getSelectedValue() != ObfuscatorType.NONE;
        mappingFileCombo.setEnabled(b);
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        mainPanel.add(createOptionsPanel());

        return mainPanel;
    }

    private JPanel createOptionsPanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("deobfuscation.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[][]"));

        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("deobfuscation.obfuscator.type.label")), obfuscatorTypeSelector));
        panel.add(obfuscatorTypeSelector);

        // The browse button is tied to the combo through bindEnabled, and updateMappingFileEnabled
        // is the only code here that enables or disables the combo.
        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("deobfuscation.mapping.file.label")), mappingFileCombo));
        panel.add(ComponentFactory.createButtonPanel(mappingFileCombo, SwingLafUtils.bindEnabled(browseButton, mappingFileCombo)), "growx, wmin 100");

        return panel;
    }

    @Override
    protected int getBaseWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }

    @Override
    protected void applySize() {
        ObfuscatorType selectedValue = obfuscatorTypeSelector.getSelectedValue();

        // Example: with a non-NONE type and an empty or null path, a warning appears and the
        // method returns without calling super.applySize. A non-empty path is added to the history
        // first.
        if (selectedValue != ObfuscatorType.NONE) {
            String mappingFile = (String) mappingFileCombo.getSelectedItem();
            if (mappingFile == null || mappingFile.isEmpty()) {
                Dialogs.showMessage(this, FrontendMessages.getMessage("enter.mapping.file.alert"), null, JOptionPane.WARNING_MESSAGE);
                return;
            } else {
                getSettings().addToHistory(mappingFile);
            }
        }

        super.applySize();
    }

    private void chooseMappingFile() {
        FileChooser fileChooser = FileChooser.create().title(FrontendMessages.getMessage("select.mapping.file.title"));

        // If select() is false, the combo keeps its current value. A chosen path only becomes the
        // selected item; it enters the history later, in applySize.
        if (fileChooser.select()) {
            mappingFileCombo.setSelectedItem(fileChooser.getSelectedFile().getPath());
        }
    }

    private HistoryComboBoxModel getSettings() {
        return HistoryComboBoxModel.getInstance("obfuscationFile");
    }
}
