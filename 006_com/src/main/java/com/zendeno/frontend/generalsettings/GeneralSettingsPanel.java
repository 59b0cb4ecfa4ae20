/*
 * Builds and drives the miscellaneous page of the general settings dialog: look and feel, toolbar
 * icon size, hidden messages, remembered window sizes and the external source viewer command.
 * initialize creates the components, lays them out and wires the listeners, in that order, because
 * layout and wiring use the fields that creation fills. onReset copies values from the shared
 * GeneralSettings object of ConfigStore into the widgets, and isComplete writes them back. Small
 * listener classes in the same package call back into this panel through its package-private
 * members sourceViewerNote and updateClearCacheEnabled.
 */
package com.zendeno.frontend.generalsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.PagePanel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.settings.MessageSetting;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class GeneralSettingsPanel extends PagePanel implements ActionListener {

    /**
     * Help key registered for the whole page in layoutComponents; HiddenMessagesDialog uses the
     * same key string.
     */
    private static final String helpTopic = "zendeno.generalSettings.misc";

    private LookAndFeelPanel lookAndFeelPanel;
    private RadioButtonGroup lookAndFeelSelector;
    /**
     * Package-private so SettingsResizeRevalidator can invalidate it when the panel is resized.
     */
    WrappingTextLabel sourceViewerNote;
    private JTextField sourceViewerCommandField;
    private JButton hiddenMessagesButton;
    /**
     * Created lazily on the first click that finds a hidden message, then reused for later clicks.
     */
    private HiddenMessagesDialog hiddenMessagesDialog;
    private JCheckBox rememberSizesBox;
    private JButton clearCacheButton;

    public GeneralSettingsPanel(GeneralSettingsDialog generalSettingsDialog) {
        super(generalSettingsDialog);
        initialize();
    }

    /**
     * Passes a null owner and does not call initialize, so none of the components exist until
     * initialize is called.
     */
    public GeneralSettingsPanel() {
        super(null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only the hidden-messages button registers this panel as its listener. The other buttons
        // use their own listener classes.
        if (source == hiddenMessagesButton) {
            boolean hidden = false;
            // Scans every message flag, and any disabled flag counts as a hidden message. The loop
            // does not stop early, so the result is true as soon as at least one flag is disabled.
            for (MessageSetting messageFlag : (Collection<MessageSetting>) ConfigStore.getInstance().getOptionsStore().getMessageFlags().values()) {
                if (!messageFlag.isEnabled()) {
                    hidden = true;
                }
            }
            // When every flag is enabled there is nothing to configure, so the user gets a notice
            // and no dialog is opened.
            if (!hidden) {
                FrontendUtil.showMessage(getPage(), "Currently all messages are shown.", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (hiddenMessagesDialog == null) {
                hiddenMessagesDialog = new HiddenMessagesDialog(getPage());
            }
            // HiddenMessagesDialog overrides setVisible(true) to rebuild its list, so a reused
            // dialog still shows the current set of hidden flags.
            hiddenMessagesDialog.setVisible(true);
        }
    }

    @Override
    protected void onReset() {
        // The same GeneralSettings instance is read here and written in isComplete, so the widgets
        // reflect whatever the store holds at reset time.
        GeneralSettings generalSettings = ConfigStore.getInstance().getOptionsStore();
        lookAndFeelPanel.loadSettings();
        lookAndFeelSelector.setSelectedValue(generalSettings.getIconMode());
        sourceViewerCommandField.setText(generalSettings.getExternalSourceViewerCommand());
        rememberSizesBox.setSelected(generalSettings.isRememberWindowSizes());
        // Runs after the checkbox is set, so the Clear Cache button starts enabled only when
        // remembering sizes is on.
        updateClearCacheEnabled();
    }

    @Override
    public boolean isComplete() {
        // The look and feel is compared before applySettings stores it. Once stored, isChanged
        // would report false.
        if (lookAndFeelPanel.isChanged()) {
            FrontendUtil.showMessage(getPage(), "The selected look and feel will be activated when ZendeNo is restarted.",
                                     JOptionPane.INFORMATION_MESSAGE);
        }

        GeneralSettings generalSettings = ConfigStore.getInstance().getOptionsStore();

        // Surrounding whitespace is dropped, so a field holding only spaces is saved as an empty
        // command.
        String commandLine = sourceViewerCommandField.getText().trim();
        generalSettings.setExternalSourceViewerCommand(commandLine);

        IconSize oldIconMode = generalSettings.getIconMode();
        IconSize newIconMode = (IconSize) lookAndFeelSelector.getSelectedValue();
        // Enum identity comparison. The toolbar icon size is refreshed only when the choice
        // actually changed, which avoids a needless refresh of every toolbar.
        if (oldIconMode != newIconMode) {
            generalSettings.setIconMode(newIconMode);
            ToolbarAction.setTagSize(null, newIconMode);
            ToolbarAction.refreshGroup((String)null);
        }

        // Saved unconditionally; the Clear Cache button state is kept in step separately by
        // RememberSizesListener.
        generalSettings.setRememberWindowSizes(rememberSizesBox.isSelected());

        // The page is complete only if the look-and-feel panel accepts its settings. The other
        // values above have already been written by this point either way.
        return lookAndFeelPanel.applySettings();
    }

    /**
     * Must run once per instance: layoutComponents and addListeners dereference fields that
     * createComponents sets.
     */
    protected void initialize() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    private void createComponents() {
        lookAndFeelPanel = new LookAndFeelPanel();
        SwingUtils.setTitledBorder(lookAndFeelPanel, "Look And Feel");
        lookAndFeelSelector = new RadioButtonGroup(IconSize.values());
        sourceViewerCommandField = new JTextField();
        sourceViewerNote = new WrappingTextLabel();
        sourceViewerNote.setText("Enter the start command for an external source viewer with file path $FILE " +
                                 "and line number $LINE. Leave empty for internal source viewer.\n");
        hiddenMessagesButton = new JButton("Configure Hidden Messages");
        rememberSizesBox = new JCheckBox("Remember window sizes");
        clearCacheButton = new JButton("Clear Cache");
    }

    private void layoutComponents() {
        FrontendUtil.enableHelp(this, helpTopic);
        setLayout(new MigLayout("insets 0, fillx", "[grow][grow]"));
        // The look-and-feel panel is added only off macOS. On macOS it is still created and read
        // in onReset and isComplete, but never shown.
        if (!SystemUtil.isMacOs()) {
            add(lookAndFeelPanel, "growx");
        }
        // The column spec gives two growing columns. On macOS the icons panel takes the first cell
        // instead, and it spans and wraps in both cases.
        add(createToolbarIconsPanel(), "growx, spanx, wrap");
        add(createHiddenMessagesPanel(), "growx");
        add(createWindowSizesPanel(), "growx, wrap");
        add(createSourceViewerPanel(), "growx, spanx, wrap");
    }

    private void addListeners() {
        hiddenMessagesButton.addActionListener(this);
        addComponentListener(new SettingsResizeRevalidator(this));
        clearCacheButton.addActionListener(new ClearCacheListener(this));
        rememberSizesBox.addActionListener(new RememberSizesListener(this));
    }

    /**
     * Called from onReset and from RememberSizesListener whenever the checkbox is toggled, so the
     * button follows the checkbox state.
     */
    final void updateClearCacheEnabled() {
        clearCacheButton.setEnabled(rememberSizesBox.isSelected());
    }

    private JPanel createSourceViewerPanel() {
        JPanel sourceViewerPanel = SwingUtils.createTitledPanel("External Source Viewer");
        sourceViewerPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // The note sits in row 0 and the command field in row 1. Both stretch horizontally with
        // weight 1.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        sourceViewerPanel.add(sourceViewerNote, gbc);
        gbc.gridy++;
        sourceViewerPanel.add(sourceViewerCommandField, gbc);
        return sourceViewerPanel;
    }

    private JPanel createToolbarIconsPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Toolbar Icons");
        BoxLayout boxLayout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(boxLayout);
        lookAndFeelSelector.addButtonsTo(panel);
        return panel;
    }

    private JPanel createHiddenMessagesPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Hidden Messages");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // RELATIVE places each added component below the previous one in column 0.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(hiddenMessagesButton, gbc);
        return panel;
    }

    private JPanel createWindowSizesPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Window Sizes");
        panel.setLayout(new MigLayout("insets 0", "[][]", "[]"));
        panel.add(rememberSizesBox);
        panel.add(clearCacheButton);
        return panel;
    }

}
