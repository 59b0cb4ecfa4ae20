/*
 * Settings page for the JDK used by the application and the default JRE for launched profiling
 * sessions. initialize creates both sub-panels from the shared GeneralSettings of ConfigStore and
 * lays them out. onReset refreshes the JRE list and selects the configured default. isComplete
 * stores the chosen default, repoints sessions whose JRE id no longer resolves, and only then
 * validates and applies the JDK panel.
 */
package com.zendeno.frontend.generalsettings;

import com.welneria.framework.gui.PagePanel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.jdk.settings.RuntimeJrePanel;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.sessionsettings.JreSelectorPanel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.export.JreInstall;
import com.zendeno.settings.JavaEditorSettings;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreSettingsPanel extends PagePanel {

    public static final String helpTopic = "zendeno.generalSettings.vm";

    private RuntimeJrePanel jdkConfigPanel;
    private JreSelectorPanel jreSelector;

    public JreSettingsPanel(GeneralSettingsDialog generalSettingsDialog) {
        super(generalSettingsDialog);
        initialize();
    }

    /**
     * Unlike the no-arg constructor of GeneralSettingsPanel, this one builds the components too.
     */
    public JreSettingsPanel() {
        super(null);
        initialize();
    }

    private void initialize() {
        createComponents();
        layoutComponents();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The JRE list is refreshed before the selection is set, so a newly added default can be
        // found in the selector.
        jreSelector.refreshJres();
        GeneralSettings generalSettings = ConfigStore.getInstance().getOptionsStore();
        // The default id is looked up to a JreInstall. If findJvmConfiguration finds no match,
        // whatever it returns is passed straight to the selector.
        JreInstall ss = generalSettings.findJvmConfiguration(generalSettings.getDefaultJvmId());
        jreSelector.setSelectedJre(ss);
        jdkConfigPanel.applyChanges();
    }

    @Override
    public boolean isComplete() {
        // With no JRE selected, the default id and sessions are left unchanged and only the JDK
        // panel is checked.
        JreInstall selectedConfiguration = jreSelector.getSelectedJre();
        if (selectedConfiguration != null) {
            String newDefaultId = selectedConfiguration.getId();

            ConfigStore configStore = ConfigStore.getInstance();
            GeneralSettings generalSettings = configStore.getOptionsStore();
            generalSettings.setDefaultJvmId(newDefaultId);
            // setting JVM id for existing sessions that reference deleted JVM configurations
            List<Session> sessions = configStore.getSessions();
            for (Session sessionConfig2 : sessions) {
                String jvmConfigurationId = sessionConfig2.getJvmConfigurationId();
                // Sessions with an empty id are skipped. Only a non-empty id that no longer
                // resolves to a configuration is replaced with the new default.
                if (!"".equals(jvmConfigurationId) && generalSettings.findJvmConfiguration(jvmConfigurationId) == null) {
                    sessionConfig2.setJvmConfigurationId(newDefaultId);
                }
            }
        }

        // The default JRE and session ids are written before this check, so they stay changed even
        // when false is returned.
        boolean ok = jdkConfigPanel.validateSelection();
        if (!ok)
            return false;
        // Runs only after validation passes.
        jdkConfigPanel.updateIfChanged();
        return true;
    }

    protected void createComponents() {
        JavaEditorSettings startupSettings = ConfigStore.getInstance().getOptionsStore().getStartupSettings();
        // The startup settings object is passed in both of the first two settings positions.
        jdkConfigPanel = new RuntimeJrePanel(getOwnerPage(), startupSettings, startupSettings, null,
                " You can override the JDK for each session in the profiling settings.",
                "zendeno.generalSettings.jdkConfig");
        jreSelector = new JreSelectorPanel(getOwnerPage());
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        add(jdkConfigPanel, "growx");
        add(createJrePanel(), "grow");
        FrontendUtil.enableHelp(this, helpTopic);
    }

    private JPanel createJrePanel() {
        JPanel jrePanel = SwingUtils.createTitledPanel("JREs For Launching Profiling Sessions");
        // Two columns: the intro text spans both, then the label and the growing selector share
        // the second row.
        jrePanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
        jrePanel.add(new WrappingTextLabel("The selected JRE will be used as a default for new profiling sessions " +
                                           "that launch a JVM from ZendeNo."), "spanx, growx");
        jrePanel.add(new JLabel("Default JRE:"));
        jrePanel.add(jreSelector, "growx");
        return jrePanel;
    }
}
