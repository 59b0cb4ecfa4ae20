/*
 * The miscellaneous tab of the general settings dialog, covering language, theme and high
 * contrast, toolbar icon size, window-size persistence, hidden message dialogs and an external
 * source viewer command. init builds the controls, lays them out and then registers the listeners.
 * loadSettings copies the values from App's GeneralSettings into the controls, and applySettings
 * writes them back. The configure button is handled by actionPerformed; the clear-cache button has
 * its own listener.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.FormUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SettingsTab;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WindowPlacement;
import com.welneria.framework.gui.laf.ThemeSettingsPanel;
import com.welneria.framework.gui.language.LanguageSelector;
import com.welneria.framework.locale.Language;
import com.welneria.framework.util.IconSize;
import com.zendeno.backend.App;
import com.zendeno.backend.config.FilterRule;
import com.zendeno.backend.config.GeneralSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class GeneralSettingsPanel extends SettingsTab implements ActionListener {

    //----------------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------------

    private GeneralSettingsDialog settingsDialog;

    private LanguageSelector languageSelector;
    private ThemeSettingsPanel lookAndFeelSelector;
    private RadioButtonGroup<IconSize> iconSizeSelector;
    private JButton configureButton;
    private HiddenMessagesDialog hiddenMessagesDialog;
    private JCheckBox rememberWindowSizesCheckBox;
    private JButton clearCacheButton;
    private JTextField externalViewerField;
    private JCheckBox highContrastCheckBox;

    //----------------------------------------------------------------------
    // Initialization
    //----------------------------------------------------------------------

    public GeneralSettingsPanel(GeneralSettingsDialog dialog) {
        super(dialog);
        this.settingsDialog = dialog;
        init();
    }

    //----------------------------------------------------------------------
    // ActionListener implementation
    //----------------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == configureButton) {
            // A rule that is not shown counts as a hidden message. An empty rule map therefore
            // counts as having nothing hidden.
            boolean hiddenMessages = false;
            for (FilterRule rule : App.getInstance().getGeneralSettings().getMessageSettings().values()) {
                if (!rule.isShown()) {
                    hiddenMessages = true;
                    break;
                }
            }
            // With nothing hidden, the user only sees an information message and no dialog is
            // opened.
            if (!hiddenMessages) {
                FrontendUi.showMessage(settingsDialog, FrontendMessages.getMessage("all.messages.shown.alert"), null,
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The dialog is created on first use and reused on later clicks.
            if (hiddenMessagesDialog == null)
                hiddenMessagesDialog = new HiddenMessagesDialog(settingsDialog);
            hiddenMessagesDialog.setVisible(true);
            return;
        }
    }

    //----------------------------------------------------------------------
    // SettingsTab implementation
    //----------------------------------------------------------------------

    @Override
    protected void loadSettings() {
        // The language selector and theme panel load their own state; the other controls are
        // filled from the GeneralSettings getters.
        GeneralSettings settings = App.getInstance().getGeneralSettings();
        languageSelector.load();
        lookAndFeelSelector.loadSettings(settings);
        iconSizeSelector.setSelectedValue(settings.getIconSize());
        externalViewerField.setText(settings.getExternalSourceViewer());
        rememberWindowSizesCheckBox.setSelected(settings.isRememberWindowSizes());
        highContrastCheckBox.setSelected(settings.isHighContrast());
    }

    @Override
    public boolean applySettings() {
        GeneralSettings settings = App.getInstance().getGeneralSettings();

        // The language step comes first. If it fails, false is returned before any other setting
        // is written.
        if (!languageSelector.apply())
            return false;
        // This runs before setHighContrast, so the comparison still sees the stored value and the
        // flag is true only when the checkbox differs from it.
        lookAndFeelSelector.notifyIfChanged(settings, highContrastCheckBox.isSelected() != settings.isHighContrast());
        settings.setHighContrast(highContrastCheckBox.isSelected());
        // The command is trimmed before it is stored. An empty field means the internal viewer is
        // used, as the help text explains.
        settings.setExternalSourceViewer(externalViewerField.getText().trim());
        IconSize size = settings.getIconSize();
        IconSize selectedSize = iconSizeSelector.getSelectedValue();
        // The icon size and the toolbar refresh are touched only when the selection differs from
        // the stored size, so an unchanged size causes no refresh.
        if (size != selectedSize) {
            settings.setIconSize(selectedSize);
            ToolbarAction.setGroupIconSize(null, selectedSize);
            ToolbarAction.refreshButtonGroup((String)null);
        }
        settings.setRememberWindowSizes(rememberWindowSizesCheckBox.isSelected());
        return true;
    }

    //----------------------------------------------------------------------
    // Panel initialization
    //----------------------------------------------------------------------

    protected void init() {
        // Order matters: layout and listener registration both use the controls, which are null
        // until createControls has run.
        createControls();
        layoutPanel();
        registerListeners();
    }

    private void createControls() {
        // Only English and Simplified Chinese are offered.
        languageSelector = new LanguageSelector(EnumSet.of(Language.ENGLISH, Language.SIMPLIFIED_CHINESE));
        lookAndFeelSelector = new ThemeSettingsPanel();
        highContrastCheckBox = new JCheckBox(FrontendMessages.getMessage("use.high.contrast.colors.checkbox"));
        iconSizeSelector = new RadioButtonGroup<>(IconSize.values());
        configureButton = new JButton(FrontendMessages.getMessage("configure.action"));
        rememberWindowSizesCheckBox = new JCheckBox(FrontendMessages.getMessage("remember.window.sizes.checkbox"));
        clearCacheButton = new JButton(FrontendMessages.getMessage("clear.cache.action"));
        externalViewerField = new JTextField();
    }

    private void layoutPanel() {
        setLayout(new MigLayout("insets 0, fillx, wrap", "[grow][grow]"));
        add(languageSelector, "growx, spanx");
        // The high-contrast checkbox goes on its own line inside the theme panel, so it is laid
        // out there rather than in this panel's grid.
        lookAndFeelSelector.add(highContrastCheckBox, "newline, spanx");
        add(lookAndFeelSelector, "growx, spanx");
        // These two panels sit side by side in the two grow columns. The language, theme and
        // external viewer panels span both columns.
        add(createToolbarIconsPanel(), "growx, aligny top");
        add(createPersistentStatePanel(), "growx, aligny top");
        add(createExternalViewerPanel(), "growx, spanx");
    }

    private void registerListeners() {
        configureButton.addActionListener(this);
        // This button gets its own lambda instead of the shared actionPerformed. It clears the
        // window placement cache and confirms with a message.
        clearCacheButton.addActionListener(e -> {
            WindowPlacement.clearCache();
            FrontendUi.showMessage(this, FrontendMessages.getMessage("window.size.cache.cleared"), null, JOptionPane.INFORMATION_MESSAGE);
        });
    }

    //----------------------------------------------------------------------
    // Helper methods
    //----------------------------------------------------------------------

    private JPanel createExternalViewerPanel() {
        JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("external.source.viewer.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // The help text names $FILE and $LINE as the placeholders for the file path and line
        // number in the command.
        FormUtils.addWithHelpText(externalViewerField, "growx", panel
                , FrontendMessages.getHtml("general.settings.external.source.viewer"
                        , "Enter the start command for an external source viewer with file path $FILE and line number $LINE. Leave empty for internal source viewer."));
        return panel;
    }

    private JPanel createToolbarIconsPanel() {
        JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("toolbar.icons.title"));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        iconSizeSelector.addTo(panel);
        return panel;
    }

    private JPanel createPersistentStatePanel() {
        JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("persistent.state.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]"));
        panel.add(rememberWindowSizesCheckBox);
        // The clear-cache button is passed through bindEnabled together with the
        // remember-window-sizes checkbox before it is added.
        panel.add(GuiUtils.bindEnabled(clearCacheButton, rememberWindowSizesCheckBox));
        panel.add(new JLabel(FrontendMessages.getMessage("hidden.message.dialogs.label")));
        panel.add(configureButton);
        return panel;
    }
}
