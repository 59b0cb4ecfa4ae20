/*
 * Settings page for look and feel, toolbar icon mode, an external source viewer command, hidden
 * messages and remembered window sizes. Load and save read and write the GeneralSettings object of
 * the AnalysisCache singleton, which GeneralSettingsDialog saves on accept. Save writes the fields
 * in order and returns the look-and-feel panel's own save result, so that panel decides whether
 * saving succeeds. The Clear Cache button is enabled exactly when the remember-sizes box is
 * checked, updated on load and on every click of the box.
 */
package com.zendeno.frontend.settings2;

import com.sylanex.gui.widgets.BaseSettingsPanel;
import com.sylanex.gui.widgets.EnumChooser;
import com.sylanex.gui.widgets.HintTextArea;
import com.sylanex.widgets.ScreenUtils;
import com.sylanex.gui.widgets.ToolbarUtils;
import com.sylanex.widgets.WindowPlacer;
import com.sylanex.gui.util.Flags;
import com.sylanex.gui.util.IconMode;
import com.zendeno.model.AnalysisCache;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.settings.MessageFlag;
import com.zendeno.frontend.GuiHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MiscSettingsPanel extends BaseSettingsPanel implements ActionListener {
    private static final String KEY = "zendeno.generalSettings.misc";

    /**
     * Loaded and saved alongside this page's own fields; its modified state triggers a restart
     * notice on save.
     */
    private LookAndFeelPanel lookAndFeelPanel;

    private EnumChooser<IconMode> toolbarIconsChooser;
    private HintTextArea sourceViewerHint;
    private JTextField sourceViewerField;
    private JButton hiddenMessagesButton;
    /**
     * Created on first use and reused for later clicks.
     */
    private StartupBaseDialog hiddenMessagesDialog;
    private JCheckBox rememberSizesCheckBox;
    private JButton clearCacheButton;

    /**
     * Only this constructor builds the components; the no-arg one leaves every field null.
     */
    public MiscSettingsPanel(GeneralSettingsDialog dialog) {
        super(dialog);
        initComponents();
    }

    public MiscSettingsPanel() {
        super(null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == hiddenMessagesButton) {
            boolean haveHiddenMessages = false;
            // Scans every flag; a single flag not marked shown is enough to open the dialog.
            for (MessageFlag flag : AnalysisCache.getInstance().getGeneralSettings().getMessageFlags().values()) {
                if (!flag.isShown()) {
                    haveHiddenMessages = true;
                }
            }
            // With no hidden messages there is nothing to configure, so an information message is
            // shown instead of the dialog.
            if (!haveHiddenMessages) {
                GuiHelper.showMessage(getOwnerComponent(), "Currently all messages are shown.", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (hiddenMessagesDialog == null) {
                hiddenMessagesDialog = new StartupBaseDialog(getOwnerComponent());
            }
            hiddenMessagesDialog.setVisible(true);
        }
    }

    @Override
    protected void load() {
        GeneralSettings generalSettings = AnalysisCache.getInstance().getGeneralSettings();

        lookAndFeelPanel.load();

        // The Clear Cache enablement must be refreshed after the checkbox is set, since
        // setSelected does not fire the action listener.
        toolbarIconsChooser.setSelected(generalSettings.getIconMode());
        sourceViewerField.setText(generalSettings.getExternalSourceViewerCommand());
        rememberSizesCheckBox.setSelected(generalSettings.isRememberWindowSizes());
        updateClearCacheEnabled();
    }

    @Override
    public boolean save() {
        // The notice is shown before anything is saved, and only when the look and feel was
        // changed.
        if (lookAndFeelPanel.isModified()) {
            GuiHelper.showMessage(getOwnerComponent(), "The selected look and feel will be activated when ZendeNo is restarted.", JOptionPane.INFORMATION_MESSAGE);
        }

        GeneralSettings generalSettings = AnalysisCache.getInstance().getGeneralSettings();

        // Trimmed so that a command of only spaces is stored as an empty string.
        generalSettings.setExternalSourceViewerCommand(sourceViewerField.getText().trim());

        IconMode newIconMode;
        IconMode currentIconMode = generalSettings.getIconMode();
        // Comparing first means the toolbars are refreshed only when the mode actually changes.
        if (currentIconMode != (newIconMode = toolbarIconsChooser.getSelected())) {
            generalSettings.setIconMode(newIconMode);
            ToolbarUtils.applyIconMode(null, newIconMode);
            ToolbarUtils.refresh(null);
        }

        generalSettings.setRememberWindowSizes(rememberSizesCheckBox.isSelected());

        // The result of this page depends only on the look-and-feel panel's save.
        return lookAndFeelPanel.save();
    }

    protected void initComponents() {
        createComponents();
        layoutComponents();
        addListeners();
    }

    private void createComponents() {
        lookAndFeelPanel = new LookAndFeelPanel();
        ScreenUtils.setTitle(lookAndFeelPanel, "Look And Feel");

        toolbarIconsChooser = new EnumChooser<IconMode>(IconMode.values());

        sourceViewerField = new JTextField();
        sourceViewerHint = new HintTextArea();
        sourceViewerHint.setText("Enter the start command for an external source viewer with file path $FILE " +
                "and line number $LINE. Leave empty for internal source viewer.\n");
        hiddenMessagesButton = new JButton("Configure Hidden Messages");

        rememberSizesCheckBox = new JCheckBox("Remember window sizes");
        clearCacheButton = new JButton("Clear Cache");
    }

    private void layoutComponents() {
        GuiHelper.enableHelp(this, KEY);

        // Two growing columns: toolbar icons span both; hidden messages and window sizes share one
        // row; the source viewer spans the last row.
        setLayout(new MigLayout("insets 0, fillx", "[grow][grow]"));

        if (!Flags.isLookAndFeelSupported()) {
            add(lookAndFeelPanel, "growx");
        }
        add(createToolbarPanel(), "growx, spanx, wrap");
        add(createHiddenMessagesPanel(), "growx");
        add(createWindowSizesPanel(), "growx, wrap");

        add(createSourceViewerPanel(), "growx, spanx, wrap");
    }

    private void addListeners() {
        hiddenMessagesButton.addActionListener(this);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Invalidates the hint so its text rewraps at the new width before the panel is
                // validated.
                sourceViewerHint.invalidate();
                validate();
            }
        });

        clearCacheButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears the remembered sizes immediately, independent of whether the dialog is
                // later accepted or cancelled.
                WindowPlacer.clearSizeCache();
                GuiHelper.showMessage(MiscSettingsPanel.this, "The cache of the remembered window sizes has been cleared.", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        rememberSizesCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Keeps Clear Cache enabled only while remembering window sizes is on.
                updateClearCacheEnabled();
            }
        });
    }

    private void updateClearCacheEnabled() {
        clearCacheButton.setEnabled(rememberSizesCheckBox.isSelected());
    }

    private JPanel createSourceViewerPanel() {
        JPanel panel = ScreenUtils.createTitledPanel("External Source Viewer");
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Hint and text field stack in one column and both stretch to the panel width.
        gbc.weightx = 1;

        panel.add(sourceViewerHint, gbc);

        gbc.gridy++;
        panel.add(sourceViewerField, gbc);

        return panel;
    }

    private JPanel createToolbarPanel() {
        JPanel panel = ScreenUtils.createTitledPanel("Toolbar Icons");
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        toolbarIconsChooser.addTo(panel);

        return panel;
    }

    private JPanel createHiddenMessagesPanel() {
        JPanel panel = ScreenUtils.createTitledPanel("Hidden Messages");
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        // Overrides the HORIZONTAL fill set above so the button keeps its preferred width.
        gbc.fill = GridBagConstraints.NONE;
        panel.add(hiddenMessagesButton, gbc);

        return panel;
    }

    private JPanel createWindowSizesPanel() {
        JPanel panel = ScreenUtils.createTitledPanel("Window Sizes");
        // Checkbox and Clear Cache button sit side by side on one row.
        panel.setLayout(new MigLayout("insets 0", "[][]", "[]"));

        panel.add(rememberSizesCheckBox);
        panel.add(clearCacheButton);

        return panel;
    }

}
