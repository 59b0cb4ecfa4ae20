/*
 * The general-settings tab for JDKs and JREs. It combines a JdkConfigPanel table of configured
 * JDKs with a selector for the default JRE used by launched sessions. loadSettings refreshes the
 * selector, selects the stored default and loads the table. applySettings stores the chosen
 * default, moves sessions whose JRE id no longer resolves onto it, and then validates and saves
 * the table.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultilineLabel;
import com.welneria.framework.gui.SettingsTab;
import com.welneria.codeeditor.jdk.JdkConfigPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.config.GeneralSettings;
import com.zendeno.backend.config.Jre;
import com.zendeno.backend.config.JreConfigItem;
import com.zendeno.backend.config.JreConfigList;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.session.JdkSettingsPanel;
import com.zendeno.frontend.session.JresPanel;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class JreSettingsPanel extends SettingsTab {

    //----------------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------------

    private JdkConfigPanel<JreConfigItem> jreTable;
    private JresPanel jreSelector;

    //----------------------------------------------------------------------
    // Constructors/initializers
    //----------------------------------------------------------------------

    public JreSettingsPanel(GeneralSettingsDialog dlg) {
        super(dlg);
        // This builds the table and the selector, then lays them out.
        createComponents();
    }

    private void createComponents() {
        createTable();
        layoutPanel();
    }

    //----------------------------------------------------------------------
    // SettingsTab implementation
    //----------------------------------------------------------------------

    @Override
    protected void loadSettings() {
        super.loadSettings();
        // The list is refreshed before the stored default is selected, so that the default can be
        // among the choices.
        jreSelector.refreshJres();

        GeneralSettings settings = ConfigManager.getInstance().getGeneralSettings();
        // The default is looked up by its stored id in GeneralSettings.
        Jre selectedJre = settings.getJre(settings.getDefaultJreId());
        jreSelector.selectJre(selectedJre);

        jreTable.loadData();
    }

    @Override
    public boolean applySettings() {
        Jre selectedJre = jreSelector.getSelectedJre();
        // Without a selected JRE, neither the default nor any session is changed, and only the
        // table is validated and saved.
        if (selectedJre != null) {
            String uuid = selectedJre.getId();

            ConfigManager app = ConfigManager.getInstance();
            GeneralSettings settings = app.getGeneralSettings();
            settings.setDefaultJreId(uuid);

            // fix all sessions that reference a non-existing Jre
            for (SessionConfig config : app.getSessions()) {
                String jreUUID = config.getJreId();
                // Sessions with an empty JRE id are skipped. Any other id that GeneralSettings
                // cannot resolve is replaced with the new default id.
                if (!"".equals(jreUUID) && settings.getJre(jreUUID) == null)
                    config.setJreId(uuid);
            }
        }
        // Validation runs after the default JRE and session updates above. saveData is reached
        // only when validation passes.
        if (!jreTable.validateInput())
            return false;
        jreTable.saveData();

        return true;
    }

    //----------------------------------------------------------------------
    // Helper methods
    //----------------------------------------------------------------------

    protected void createTable() {
        JreConfigList jreList = ConfigManager.getInstance().getGeneralSettings().getJreConfigList();
        // The same JreConfigList is passed for two parameters, and the label text and
        // JdkSettingsPanel description are shown with the table.
        jreTable = new JdkConfigPanel<>(getParentWindow(), jreList, jreList, null,
                FrontendMessages.getMessage("jdk.config.extra.info.label"), null, JdkSettingsPanel.jdkDescription);
        jreSelector = new JresPanel(getParentWindow());
    }

    private void layoutPanel() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        add(jreTable, "growx");
        add(createJrePanel(), "grow");
    }

    private JPanel createJrePanel() {
        JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("jres.for.launched.sessions.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
        panel.add(new MultilineLabel(FrontendMessages.getText("session.default.jre",
                "The selected JRE will be used as a default for new profiling sessions that launch a JVM from ZendeNo.")), "spanx, growx");
        panel.add(new JLabel(FrontendMessages.getMessage("default.jre.label")));
        panel.add(jreSelector, "growx");
        return panel;
    }
}
