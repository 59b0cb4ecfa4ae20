/*
 * Combines several general-settings sections in one panel: look-and-feel choice, a reset button
 * for warning messages, the external source viewer command and the browser command panel.
 * onCreated loads each editor from the JVM registry. isInputValid writes them back and returns
 * whether the saves succeeded. The reset button acts on the registry's message flags at once,
 * apart from that save path.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.LookAndFeelUtils;
import com.app.ui.MessageDialogs;
import com.app.ui.MessageLabel;
import com.app.ui.ValidatingPanel;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.FrontendApplication;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MiscSettingsPanel extends ValidatingPanel implements ActionListener {

    private static final String HELP_KEY = "zendeno.generalSettings.misc";

    private LookAndFeelPanel lookAndFeelPanel;
    private BrowserConfigPanel browserPanel;
    private MessageLabel viewerHelpLabel;
    private JTextField viewerCommandField;
    private JButton resetWarningsButton;

    /**
     * Builds all child components immediately through initialize.
     */
    public MiscSettingsPanel(GeneralSettingsDialog dialog) {
        super(dialog);
        initialize();
    }

    /**
     * Passes a null dialog and skips initialize. No child components exist until initialize is
     * called, so onCreated and isInputValid need that call first.
     */
    public MiscSettingsPanel() {
        super(null);
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == resetWarningsButton) {
            // Resets only when askOption2 returns 0. The reset applies to the registry's
            // MessageFlags right away, whether or not the dialog is later confirmed.
            boolean reset = FrontendUtil.askOption2(getOwner(), "Really reset all warning messages to visible?",
                    MessageDialogs.YES_NO_OPTIONS, 3) == 0;
            if (reset) {
                AppServices.getFrontend().getJvmRegistry().getMessageFlags().reset();
            }
        }
    }

    /**
     * Fills the look-and-feel, browser and viewer editors from the registry. All three must
     * already have been created.
     */
    protected void onCreated() {
        lookAndFeelPanel.load();
        browserPanel.loadFromSettings();
        JvmRegistry jvmRegistry = AppServices.getFrontend().getJvmRegistry();
        viewerCommandField.setText(jvmRegistry.getExternalSourceViewerCommand());
    }

    public boolean isInputValid() {
        // isModified compares against the registry's stored value, so it has to run before
        // lookAndFeelPanel.save writes the new value.
        if (lookAndFeelPanel.isModified()) {
            FrontendUtil.showMessage(getOwner(), "The selected look and feel will be activated when " +
                    "ZendeNo is restarted.", 1);
        }
        // The viewer command is stored before the && chain, so it is saved even if a later save
        // reports false. The browser panel saves only when the look-and-feel save returns true.
        AppServices.getFrontend().getJvmRegistry().setExternalSourceViewerCommand(viewerCommandField.getText().trim());
        return lookAndFeelPanel.save() && browserPanel.saveToSettings();
    }

    protected void initialize() {
        createComponents();
        layoutPanel();
        addListeners();
    }

    private void createComponents() {
        lookAndFeelPanel = new LookAndFeelPanel();
        LookAndFeelUtils.setTitledBorder(lookAndFeelPanel, "Look And Feel");

        viewerCommandField = new JTextField();
        viewerHelpLabel = new MessageLabel();
        viewerHelpLabel.setText("Enter the start command for an external source viewer with file path " +
                "$FILE and linenumber $LINE. Leave empty for internal source viewer.\n");

        browserPanel = new BrowserConfigPanel();
        LookAndFeelUtils.setTitledBorder(browserPanel, "Browser Start Command");

        resetWarningsButton = new JButton("Reset All Warning Messages To Visible");
    }

    private void layoutPanel() {
        FrontendUtil.enableHelp(this, HELP_KEY);
        // With wrap, each add below starts a new row, and growx stretches each section to the
        // panel width.
        setLayout(new MigLayout("insets 0, wrap, fillx"));

        // When the look-and-feel section is left out, it is still loaded and saved. An untouched
        // selection makes its save write nothing.
        if (!PlatformInfo.isAquaLookAndFeel() && !FrontendApplication.getInstance().isEmbedded()) {
            add(lookAndFeelPanel, "growx");
        }
        add(createWarningsPanel(), "growx");
        add(createViewerPanel(), "growx");
        add(browserPanel, "growx");
    }

    private void addListeners() {
        resetWarningsButton.addActionListener(this);

        // Re-lays out the viewer help label for the new width, the same resize handling
        // BrowserConfigPanel uses.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                viewerHelpLabel.invalidate();
                validate();
            }
        });
    }

    private JPanel createViewerPanel() {
        JPanel panel = LookAndFeelUtils.createTitledPanel("External Source Viewer");
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        panel.add(viewerHelpLabel, gbc);
        ++gbc.gridy;
        panel.add(viewerCommandField, gbc);

        return panel;
    }

    private JPanel createWarningsPanel() {
        JPanel panel = LookAndFeelUtils.createTitledPanel("Warning Messages");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        // Setting NONE overrides the HORIZONTAL fill above, so the button keeps its preferred
        // width. RELATIVE would stack further rows below it.
        gbc.fill = GridBagConstraints.NONE;
        panel.add(resetWarningsButton, gbc);

        return panel;
    }
}
