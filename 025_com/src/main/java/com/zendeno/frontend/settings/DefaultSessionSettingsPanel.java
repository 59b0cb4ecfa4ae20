/*
 * Settings tab for the default session and the JREs used by launched sessions, stacked as three
 * sections in one growing column. The sections are buttons to edit or reset the default session, a
 * combo box for the default JRE, and a list panel over the global startup options. loadSettings
 * fills the picker and the list from ConfigManager. applyChanges stores the picked JRE as the
 * default, moves sessions whose JVM can no longer be resolved onto it, and then validates and
 * applies the list panel.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SettingsPanel;
import com.welneria.shared.gui.config.ConfigListPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.export.JdkInstallation;
import com.zendeno.config.jvm.JvmInfo;
import com.zendeno.export.JreList;
import com.zendeno.export.AppSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ui.JreConfigDialog;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.launch.JdkLibraryPanel;
import com.zendeno.frontend.launch.JreComboBox;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DefaultSessionSettingsPanel extends SettingsPanel {

    /**
     * Public names set on the two buttons through setName.
     */
    public static final String EDIT_DEFAULTS_BUTTON_NAME = "editDefaultsButton";
    public static final String RESET_DEFAULTS_BUTTON_NAME = "resetDefaultsButton";

    private JButton editButton;
    private JButton resetButton;

    private JreConfigDialog jreDialog;
    private ConfigListPanel<JdkInstallation> jreConfigPanel;
    private JreComboBox jrePicker;

    public DefaultSessionSettingsPanel(Window dialog) {
        super(dialog);
        initComponents();
        layoutComponents();
    }

    private void initComponents() {
        editButton = new JButton(FrontendMessages.getMessage("edit.default.session.settings.action"));
        editButton.setName(EDIT_DEFAULTS_BUTTON_NAME);
        editButton.addActionListener(e -> openJreSettings());

        resetButton = new JButton(FrontendMessages.getMessage("reset.default.session.settings.action"));
        resetButton.setName(RESET_DEFAULTS_BUTTON_NAME);
        resetButton.addActionListener(e -> resetDefaults());

        JreList jvmList = ConfigManager.getInstance().getGlobalSettings().getStartupOptions();
        // The same JreList from the global startup options is passed for two of the constructor
        // arguments.
        jreConfigPanel = new ConfigListPanel<JdkInstallation>(getParentWindow(), jvmList, jvmList, null, FrontendMessages.getMessage("jdk.config.extra.info.label"), null, JdkLibraryPanel.DESCRIPTION);

        jrePicker = new JreComboBox();
    }

    private void layoutComponents() {
        // A single growing column, where " wrap" puts each added section on its own row.
        setLayout(new MigLayout(" wrap", "[grow]"));
        add(createDefaultSessionPanel(), "growx");
        add(createJrePanel(), "grow");
        add(jreConfigPanel, "growx");
    }

    private JPanel createDefaultSessionPanel() {
        JPanel panel = ComponentUtil.createTitledPanel(FrontendMessages.getMessage("default.session.title"),
                FrontendMessages.getMessage("general.settings.default.info.label"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(editButton, "wrap para");
        panel.add(new HtmlTextPane(FrontendMessages.getMessage("general.settings.default.reset.info.label")), "growx, wrap para");
        panel.add(resetButton);
        return panel;
    }

    private JPanel createJrePanel() {
        JPanel panel = ComponentUtil.createTitledPanel(FrontendMessages.getMessage("jres.for.launched.sessions.title"),
                FrontendMessages.getText("session.default.jre", "The selected JRE will be used as a default for new profiling sessions that launch a JVM from ZendeNo."));
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new JLabel(FrontendMessages.getMessage("default.jre.label")));
        panel.add(jrePicker, "growx");
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        // The picker's entries are reloaded before the default is selected, so the selection is
        // made against the current JRE list.
        jrePicker.reloadModel();
        AppSettings profilerDefaults = ConfigManager.getInstance().getGlobalSettings();
        // Resolves the stored default JVM id to its JvmInfo, and the picker receives whatever
        // findById returns.
        JvmInfo selectedJre = profilerDefaults.findById(profilerDefaults.getDefaultJvmId());
        jrePicker.selectJre(selectedJre);

        jreConfigPanel.reloadEntries();
    }

    @Override
    public boolean applyChanges() {
        JvmInfo jvmInfo = jrePicker.getSelectedJre();
        // With no JRE picked, the default and the sessions are left unchanged, and only the list
        // panel is validated and applied.
        if (jvmInfo != null) {
            String id = jvmInfo.getId();

            ConfigManager configRegistry = ConfigManager.getInstance();
            AppSettings profilerDefaults = configRegistry.getGlobalSettings();

            // sessions that refer to a JVM which can no longer be found get the new default JVM
            profilerDefaults.setDefaultJvmId(id);
            List<SessionConfig> allConfigs = configRegistry.getSessions();
            for (SessionConfig sessionConfig : allConfigs) {
                String oldDefaultJVM = sessionConfig.getJvmConfigurationId();
                // A session keeps its id when the id is empty or still resolves. For example, a
                // session pointing at a removed JVM "a" while "b" is picked ends up with "b".
                if (!"".equals(oldDefaultJVM) && profilerDefaults.findById(oldDefaultJVM) == null) {
                    sessionConfig.setJvmConfigurationId(id);
                }
            }
        }

        // By this point the default JVM and the session reassignments are already written, so
        // returning false here does not undo them.
        if (!jreConfigPanel.isInputValid()) {
            return false;
        }
        jreConfigPanel.applyChanges();

        return true;
    }

    private void openJreSettings() {
        // The dialog is created on first use and reused afterwards. Each open hands it the current
        // default session again.
        if (jreDialog == null) {
            jreDialog = new JreConfigDialog(getParentWindow());
        }
        jreDialog.setSessionConfig(ConfigManager.getInstance().getDefaultSession());
        jreDialog.setVisible(true);

        // The cancel state is read right after setVisible returns. The whole configuration is
        // saved only when the dialog was not cancelled.
        if (!jreDialog.isCanceled()) {
            ConfigManager.getInstance().saveConfig();
        }
    }

    private void resetDefaults() {
        // Takes effect immediately, independent of applyChanges, and the user is then told about
        // it.
        ConfigManager.getInstance().resetDefaultSession();
        DialogUtil.showMessage(this, FrontendMessages.getMessage(".default.session.settings.reset.alert"), null, 1);
    }

}
