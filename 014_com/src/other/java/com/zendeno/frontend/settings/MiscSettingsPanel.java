/*
 * Miscellaneous preferences tab for look and feel, toolbar icon mode, hidden messages, remembered
 * window sizes and an external source viewer command. loadSettings copies values from the
 * ProfilerConfig settings store into the widgets, and saveSettings writes them back;
 * LookAndFeelPanel loads and saves its own part. Listeners added in initialize open the hidden
 * messages dialog, clear the remembered window sizes, and keep Clear Cache enabled only while
 * remembering sizes is selected.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SettingsPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WindowState;
import com.welneria.framework.util.EditorSettings;
import com.zendeno.frontend.IconLoader;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.AppSettings;
import com.zendeno.export.HiddenMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MiscSettingsPanel extends SettingsPanel implements ActionListener {
    private LookAndFeelPanel lookAndFeelPanel;
    /**
     * Radio buttons for each EditorSettings value; the selection is stored in the settings as the
     * icon mode.
     */
    private RadioButtonGroup<EditorSettings> lookAndFeelCombo;
    /**
     * Help text shown above the command field; the resize listener in addListeners makes its
     * wrapping follow the panel width.
     */
    private PlainTextArea sourceViewerText;
    private JTextField sourceViewerField;
    private JButton hiddenMessagesButton;
    /**
     * Created on first use and reused for later openings.
     */
    private HiddenMessagesDialog hiddenMessagesDialog;
    private JCheckBox rememberSizesBox;
    private JButton clearCacheButton;

    public MiscSettingsPanel(PreferencesDialog dialog) {
        super(dialog);
        this.initialize();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == this.hiddenMessagesButton) {
            // Scans every stored message flag; a single flag that is not shown is enough to open
            // the dialog, and otherwise the user only gets an info message.
            boolean anyHidden = false;

            for (HiddenMessage message : ProfilerConfig.getInstance().getSettingsStore().getMessageFlags().values()) {
                if (!message.isShown()) {
                    anyHidden = true;
                }
            }

            if (!anyHidden) {
                IconLoader.showMessage(this.getParentComponent(), "Currently all messages are shown.", null, 1);
            } else {
                if (this.hiddenMessagesDialog == null) {
                    this.hiddenMessagesDialog = new HiddenMessagesDialog(this.getParentComponent());
                }

                this.hiddenMessagesDialog.setVisible(true);
            }
        }

    }

    @Override
    public void loadSettings() {
        AppSettings config = ProfilerConfig.getInstance().getSettingsStore();
        this.lookAndFeelPanel.load();
        this.lookAndFeelCombo.setSelectedValue(config.getIconMode());
        this.sourceViewerField.setText(config.getExternalSourceViewerCommand());
        this.rememberSizesBox.setSelected(config.isRememberWindowSizes());
        this.updateClearCacheButton();
    }

    @Override
    public boolean saveSettings() {
        // A look and feel change needs a restart, so the user is told before the values are saved.
        if (this.lookAndFeelPanel.hasChanges()) {
            IconLoader.showMessage(this.getParentComponent(), "Delayed configuration change", "The selected look and feel will be activated when ZendeNo is restarted.", 1);
        }

        AppSettings config = ProfilerConfig.getInstance().getSettingsStore();
        // Surrounding whitespace is trimmed, so a blank entry is stored as the empty string.
        config.setExternalSourceViewerCommand(this.sourceViewerField.getText().trim());
        EditorSettings currentIconMode = config.getIconMode();
        EditorSettings selectedIconMode = this.lookAndFeelCombo.getSelectedValue();
        // The toolbar is resized and refreshed only when the icon mode actually changed.
        if (currentIconMode != selectedIconMode) {
            config.setIconMode(selectedIconMode);
            ToolbarAction.setGroupSize(null, selectedIconMode);
            ToolbarAction.refreshGroup((String)null);
        }

        config.setRememberWindowSizes(this.rememberSizesBox.isSelected());
        // The result of the look and feel panel's own save decides whether saving this tab
        // succeeds; the other values have already been written by then.
        return this.lookAndFeelPanel.save();
    }

    /**
     * Components must exist before layout and listener registration, because both use the fields.
     */
    protected void initialize() {
        this.createComponents();
        this.layoutComponents();
        this.addListeners();
    }

    private void createComponents() {
        this.lookAndFeelPanel= new LookAndFeelPanel();
        SwingLafUtils.setTitledBorder(this.lookAndFeelPanel, "Look And Feel");
        this.lookAndFeelCombo = new RadioButtonGroup<>(EditorSettings.values());
        this.sourceViewerField = new JTextField();
        this.sourceViewerText = new PlainTextArea();
        this.sourceViewerText.setText("Enter the start command for an external source viewer with file path $FILE and line number $LINE. Leave empty for internal source viewer.\n");
        this.hiddenMessagesButton = new JButton("Configure Hidden Messages");
        this.rememberSizesBox = new JCheckBox("Remember window sizes");
        this.clearCacheButton = new JButton("Clear Cache");
    }

    private void layoutComponents() {
        this.setLayout(new MigLayout("insets 0, fillx", "[grow][grow]"));
        // The look and feel panel is left out when isAix is true; the toolbar panel then spans the
        // first row on its own.
        if (!PlatformUtils.current.isAix()) {
            this.add(this.lookAndFeelPanel, "growx");
        }

        this.add(this.createToolbarPanel(), "growx, spanx, wrap");
        this.add(this.createHiddenMessagesPanel(), "growx");
        this.add(this.createWindowSizesPanel(), "growx, wrap");
        this.add(this.createSourceViewerPanel(), "growx, spanx, wrap");
    }

    private void addListeners() {
        this.hiddenMessagesButton.addActionListener(this);
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // Invalidating the text area on resize makes the layout measure it again, so its
                // wrapped help text follows the panel width.
                MiscSettingsPanel.this.sourceViewerText.invalidate();
                MiscSettingsPanel.this.validate();
            }
        });
        this.clearCacheButton.addActionListener((event) -> {
            // Clears the remembered sizes right away, without waiting for the dialog to be
            // applied.
            WindowState.clearAll();
            IconLoader.showMessage(this, "The cache of the remembered window sizes has been cleared.", null, 1);
        });
        this.rememberSizesBox.addActionListener((event) -> {
            this.updateClearCacheButton();
        });
    }

    /**
     * Called on load and on each toggle of the checkbox, so the button state always follows the
     * checkbox.
     */
    private void updateClearCacheButton() {
        this.clearCacheButton.setEnabled(this.rememberSizesBox.isSelected());
    }

    private JPanel createSourceViewerPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("External Source Viewer");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(this.sourceViewerText, "growx");
        panel.add(this.sourceViewerField, "growx");
        return panel;
    }

    private JPanel createToolbarPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Toolbar Icons");
        // BoxLayout axis 1 is Y_AXIS, which stacks the radio buttons vertically.
        panel.setLayout(new BoxLayout(panel, 1));
        this.lookAndFeelCombo.addButtonsTo(panel);
        return panel;
    }

    private JPanel createHiddenMessagesPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Hidden Messages");
        panel.setLayout(new MigLayout("insets 0"));
        panel.add(this.hiddenMessagesButton);
        return panel;
    }

    private JPanel createWindowSizesPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Window Sizes");
        panel.setLayout(new MigLayout("insets 0", "[][]", "[]"));
        panel.add(this.rememberSizesBox);
        panel.add(this.clearCacheButton);
        return panel;
    }
}
