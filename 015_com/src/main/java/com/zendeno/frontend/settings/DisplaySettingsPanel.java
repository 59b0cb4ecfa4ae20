/*
 * Settings page for display and persistent-state options, shown under the Miscellaneous tab of
 * GeneralSettingsDialog. init builds the controls, lays them out and wires listeners, in that
 * order. loadValues copies the shared GlobalSettings from ConfigManager into the controls, and
 * applyChanges writes them back. The page can also open a HiddenMessagesDialog and clear the
 * window-size cache.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.MenuItemIconSupport;
import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.gui.SettingsPage;
import com.welneria.framework.gui.WindowSizeCache;
import com.welneria.framework.gui.laf.LafSettingsPanel;
import com.welneria.framework.prefs.ShortcutSchemaData;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.global.GlobalSettings;
import com.zendeno.config.global.HiddenMessage;
import com.zendeno.frontend.DialogUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class DisplaySettingsPanel extends SettingsPage implements ActionListener {

    private LafSettingsPanel appearancePanel;
    private SegmentedSelector<ShortcutSchemaData> toolbarIconChooser;
    private JButton configureButton;
    private HiddenMessagesDialog hiddenMessagesDialog;
    private JCheckBox rememberWindowsCheckBox;
    private JButton clearCacheButton;
    private JTextField viewerCommandField;
    /**
     * The owning dialog is the parent for the message box and for the hidden-messages dialog.
     */
    private GeneralSettingsDialog settingsDialog;
    private JCheckBox highContrastCheckBox;

    public DisplaySettingsPanel(GeneralSettingsDialog owner) {
        super(owner);
        this.settingsDialog = owner;
        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the Configure button is routed here; the Clear Cache button has its own lambda
        // listener.
        if (e.getSource() == configureButton) {
            boolean atleastOneHidden = false;
            GlobalSettings telemetryConfig = ConfigManager.getInstance().getTelemetryConfig();
            // The loop does not stop early, so it visits every message and only records whether
            // any one has isShown() false.
            for (HiddenMessage hm : telemetryConfig.getHiddenMessages().values()) {
                if (!hm.isShown()) {
                    atleastOneHidden = true;
                }
            }
            // If nothing is hidden, an information box appears and the dialog is not opened,
            // because its list would be empty.
            if (!atleastOneHidden) {
                DialogUtil.showMessage(settingsDialog, "Currently all messages are shown.", null, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The dialog is created on first use and reused afterwards; its setVisible reloads the
            // list each time.
            if (hiddenMessagesDialog == null) {
                hiddenMessagesDialog = new HiddenMessagesDialog(settingsDialog);
            }
            hiddenMessagesDialog.setVisible(true);
        }
    }

    @Override
    protected void loadValues() {
        GlobalSettings telemetryConfig = ConfigManager.getInstance().getTelemetryConfig();
        appearancePanel.loadSettings(telemetryConfig);
        toolbarIconChooser.setSelectedValue(telemetryConfig.getShortcutSchema());
        viewerCommandField.setText(telemetryConfig.getViewerCommand());
        rememberWindowsCheckBox.setSelected(telemetryConfig.isRememberWindowSizes());
        highContrastCheckBox.setSelected(telemetryConfig.isHighContrast());
    }

    @Override
    public boolean applyChanges() {
        GlobalSettings telemetryConfig = ConfigManager.getInstance().getTelemetryConfig();
        // The changed flag compares the checkbox against the stored value, so it must be computed
        // before setHighContrast overwrites that value on the next line.
        appearancePanel.saveSettingsChecked(telemetryConfig, highContrastCheckBox.isSelected() != telemetryConfig.isHighContrast());
        telemetryConfig.setHighContrast(highContrastCheckBox.isSelected());
        // Leading and trailing blanks are trimmed, so a field holding only spaces is saved as an
        // empty command.
        telemetryConfig.setViewerCommand(viewerCommandField.getText().trim());

        ShortcutSchemaData oldSchema = telemetryConfig.getShortcutSchema();
        ShortcutSchemaData newSchema = toolbarIconChooser.getSelectedValue();
        // The schema is compared by reference, so icons are reloaded only when the chooser
        // selection differs from the stored schema.
        if (oldSchema != newSchema) {
            telemetryConfig.setShortcutSchema(newSchema);
            MenuItemIconSupport.setIconSchema(null, newSchema);
            MenuItemIconSupport.reloadIcons((String) null);
        }

        telemetryConfig.setRememberWindowSizes(rememberWindowsCheckBox.isSelected());
        return true;
    }

    /**
     * Components must exist before layout and listeners can use them, so the order of these three
     * calls matters.
     */
    protected void init() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    private void createComponents() {
        appearancePanel = new LafSettingsPanel();
        highContrastCheckBox = new JCheckBox("Use high-contrast colors for timelines");

        toolbarIconChooser = new SegmentedSelector<>(ShortcutSchemaData.values());

        configureButton = new JButton("Configure");
        rememberWindowsCheckBox = new JCheckBox("Remember window sizes");
        clearCacheButton = new JButton("Clear Cache");

        viewerCommandField = new JTextField();

    }

    private void layoutComponents() {
        // Two growing columns with automatic wrapping: the appearance and source viewer panels
        // span both columns, and the toolbar and state panels sit side by side.
        setLayout(new MigLayout("insets 0, fillx, wrap", "[grow][grow]"));
        // The high-contrast checkbox goes inside the appearance panel on its own line, not into
        // this page's grid.
        appearancePanel.add(highContrastCheckBox, "newline, spanx");
        add(appearancePanel, "growx, spanx");
        add(createToolbarPanel(), "growx, aligny top");
        add(createStatePanel(), "growx, aligny top");
        add(createSourceViewerPanel(), "growx, spanx");
    }

    private void addListeners() {
        configureButton.addActionListener(this);

        // Clearing takes effect at once and does not wait for applyChanges.
        clearCacheButton.addActionListener(e -> {
            WindowSizeCache.clearAll();
            DialogUtil.showMessage(this, "The cache of the remembered window sizes has been cleared.", null, JOptionPane.INFORMATION_MESSAGE);
        });
    }

    private JPanel createSourceViewerPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("External Source Viewer");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        // The help text documents the $FILE and $LINE placeholders that the command may contain.
        HelpText.addWithHelp(viewerCommandField, "growx", panel, "Enter the start command for an external source viewer with file path $FILE and line number $LINE. Leave empty "
                + "for internal source viewer.");

        return panel;
    }

    private JPanel createToolbarPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Toolbar Icons");
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        toolbarIconChooser.addButtonsTo(panel);
        return panel;
    }

    private JPanel createStatePanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Persistent State");
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]"));
        panel.add(rememberWindowsCheckBox);
        panel.add(EditorUiUtils.createDependent(clearCacheButton, rememberWindowsCheckBox));

        panel.add(new JLabel("Hidden message dialogs:"));
        panel.add(configureButton);

        return panel;
    }
}
