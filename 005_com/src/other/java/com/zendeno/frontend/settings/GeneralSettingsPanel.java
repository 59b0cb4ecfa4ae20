/*
 * Editor panel for global user-interface settings: language, look and feel with high contrast,
 * toolbar icon size, remembered window sizes and hidden message dialogs. loadSettings copies
 * values from the global AppSettings into the controls, and applySettings writes them back.
 * applySettings stops before any change if the language selector refuses. Construction creates the
 * controls, lays them out and wires the listeners, in that order. The clear-cache and configure
 * buttons act at once rather than on apply.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WindowBoundsStore;
import com.welneria.framework.gui.laf.LookAndFeelSelector;
import com.welneria.framework.gui.language.LanguageSelector;
import com.welneria.framework.i18n.Language;
import com.welneria.framework.listener.IconSize;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.AppSettings;
import com.zendeno.settings.store.MessageFlag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel showing general settings.
 *
 */
public class GeneralSettingsPanel extends EditorComponent implements ActionListener {
    // language controls
    private LanguageSelector languageSelector;

    // look-and-feel
    private LookAndFeelSelector lookAndFeelSelector;

    // icon mode
    private EnumRadioButtonGroup<IconSize> iconSizeSelector;

    // hidden message dialogs
    private JButton configureButton;
    /**
     * Created on the first click that finds a hidden message, then reused for later clicks.
     */
    private HiddenMessagesDialog hiddenMessagesDialog;

    private JCheckBox rememberWindowSizesCheckBox;
    private JButton clearCacheButton;
    /**
     * Parent for the hidden-messages dialog and for the alert shown when no message is hidden.
     */
    private SettingsDialog settingsDialog;
    private JCheckBox highContrastCheckBox;

    public GeneralSettingsPanel(SettingsDialog parent) {
        super(parent);
        settingsDialog = parent;
        initComponents();
    }

    //--- ActionListener --------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == configureButton) {
            boolean hidden = false;
            // Any flag that is not shown counts as hidden. An empty flag map leaves hidden false,
            // so only the alert appears.
            for (MessageFlag flag : ConfigManager.getInstance().getGlobalSettings().getMessageFlags().values()) {
                if (!flag.isShown()) {
                    hidden = true;
                    break;
                }
            }
            if (!hidden) {
                DialogUtil.showMessage(settingsDialog, FrontendMessages.getMessage("all.messages.shown.alert"), null, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (hiddenMessagesDialog == null) {
                hiddenMessagesDialog = new HiddenMessagesDialog(settingsDialog);
            }
            hiddenMessagesDialog.setVisible(true);
        }
    }

    //--- EditorComponent -------------------------------------------------------

    @Override
    protected void loadSettings() {
        AppSettings settings = ConfigManager.getInstance().getGlobalSettings();

        languageSelector.load();
        lookAndFeelSelector.loadFrom(settings);
        iconSizeSelector.setSelectedValue(settings.getIconMode());
        rememberWindowSizesCheckBox.setSelected(settings.isRememberWindowSizes());
        highContrastCheckBox.setSelected(settings.isHighContrast());
    }

    @Override
    public boolean applySettings() {
        AppSettings settings = ConfigManager.getInstance().getGlobalSettings();
        // A false result from the language selector aborts before anything else is written, so
        // changes in the other controls are not applied either.
        if (!languageSelector.apply()) {
            return false;
        }

        // the second argument tells whether the high-contrast setting was changed
        lookAndFeelSelector.saveTo(settings, highContrastCheckBox.isSelected() != settings.isHighContrast());
        // Must come after saveTo, because the changed flag compares the checkbox with the stored
        // value; storing first would always pass false. Example: stored false and checkbox true
        // passes true, then true is stored.
        settings.setHighContrast(highContrastCheckBox.isSelected());

        IconSize oldIconSize = settings.getIconMode();
        IconSize newIconSize = iconSizeSelector.getSelectedValue();
        // The toolbar is resized and refreshed only when the size actually changed.
        if (oldIconSize != newIconSize) {
            settings.setIconMode(newIconSize);
            ToolbarAction.setTagSize(null, newIconSize);
            ToolbarAction.refreshGroup(null);
        }

        settings.setRememberWindowSizes(rememberWindowSizesCheckBox.isSelected());
        return true;
    }

    //--- Initialization Methods ------------------------------------------------

    /**
     * Creates and initializes the panel's subcomponents.
     */
    protected void initComponents() {
        // Order matters: layout places the created controls, and the listeners need the buttons to
        // exist.
        createControls();
        layoutComponents();
        addListeners();
    }

    /**
     * Initializes all controls.
     */
    private void createControls() {
        // language
        languageSelector = new LanguageSelector(EnumSet.of(Language.ENGLISH, Language.SIMPLIFIED_CHINESE));

        // look-and-feel
        lookAndFeelSelector = new LookAndFeelSelector();
        highContrastCheckBox = new JCheckBox(FrontendMessages.getMessage("use.high.contrast.colors.checkbox"));

        // icon mode
        iconSizeSelector = new EnumRadioButtonGroup<IconSize>(IconSize.values());

        // hidden message dialogs
        configureButton = new JButton(FrontendMessages.getMessage("configure.action"));

        // persistent window sizes
        rememberWindowSizesCheckBox = new JCheckBox(FrontendMessages.getMessage("remember.window.sizes.checkbox"));
        clearCacheButton = new JButton(FrontendMessages.getMessage("clear.cache.action"));
    }

    /**
     * Adds all controls to the panel.
     */
    private void layoutComponents() {
        // Two growing columns. The language and look-and-feel sections span both, and the toolbar
        // icon and persistent state panels share the last row side by side.
        setLayout(new MigLayout("insets 0, fillx, wrap", "[grow][grow]"));
        add(languageSelector, "growx, spanx");
        // The high-contrast checkbox is placed inside the look-and-feel selector, on its own line.
        lookAndFeelSelector.add(highContrastCheckBox, "newline, spanx");
        add(lookAndFeelSelector, "growx, spanx");
        add(createToolbarIconsPanel(), "growx, aligny top");
        add(createPersistentStatePanel(), "growx, aligny top");
    }

    /**
     * Add listeners to all controls.
     */
    private void addListeners() {
        configureButton.addActionListener(this);
        // Clearing happens at once when clicked and does not wait for OK. It clears only stored
        // window bounds, not this panel's settings.
        clearCacheButton.addActionListener(e -> {
            WindowBoundsStore.clearPreferences();
            DialogUtil.showMessage(this, FrontendMessages.getMessage("window.size.cache.cleared"), null, JOptionPane.INFORMATION_MESSAGE);
        });
    }

    /**
     * Creates the panel for setting the icon size.
     *
     * @return the panel for setting the icon size
     */
    private JPanel createToolbarIconsPanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("toolbar.icons.title"));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // One radio button per IconSize value goes into the vertical BoxLayout.
        iconSizeSelector.addTo(panel);
        return panel;
    }

    /**
     * Creates the panel for setting the persistent state.
     *
     * @return the panel for setting the persistent state
     */
    private JPanel createPersistentStatePanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("persistent.state.title"));
        // With wrap and two column constraints, rows break after two cells: first the checkbox and
        // clear-cache button, then the label and configure button.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][]"));
        panel.add(rememberWindowSizesCheckBox);
        // bindEnabled links the clear-cache button to the remember-window-sizes checkbox, and its
        // result fills the second cell.
        panel.add(SwingLafUtils.bindEnabled(clearCacheButton, rememberWindowSizesCheckBox));
        panel.add(new JLabel(FrontendMessages.getMessage("hidden.message.dialogs.label")));
        panel.add(configureButton);
        return panel;
    }

}
