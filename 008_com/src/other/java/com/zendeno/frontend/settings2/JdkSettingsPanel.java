/*
 * Settings page for the JDK list and the default JRE used to launch profiling sessions. On load it
 * refreshes the JRE selector and selects the configuration whose id is stored as the global
 * default, then reloads the JDK chooser. On save it stores the selected JRE's id as the default,
 * repoints sessions whose JVM configuration id no longer resolves, and applies the JDK chooser
 * only if its input is valid. Both constructors build the components right away; the one with a
 * dialog passes it to the base class.
 */
package com.zendeno.frontend.settings2;

import com.sylanex.gui.widgets.BaseSettingsPanel;
import com.sylanex.gui.widgets.HintTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.jvm.config.ui.JdkChooser;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.settings.AgentSettings;
import com.zendeno.export.AppSettings;
import com.zendeno.settings.JvmConfiguration;
import com.zendeno.core.settings.JvmEntry;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.sessionpanels.ProbeSelector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JdkSettingsPanel extends BaseSettingsPanel {
    public static final String KEY = "zendeno.generalSettings.vm";

    /**
     * Edits the JDK entries held by the global agent settings.
     */
    private JdkChooser<JvmEntry> jdkChooser;
    /**
     * Selector for the default JRE configuration, refreshed on every load.
     */
    private ProbeSelector defaultJreCombo;

    public JdkSettingsPanel(GeneralSettingsDialog dialog) {
        super(dialog);
        initAll();
    }

    public JdkSettingsPanel() {
        super(null);
        initAll();
    }

    private void initAll() {
        createComponents();
        layoutComponents();
    }

    @Override
    protected void load() {
        super.load();

        // Refreshed before setSelected so the selector's entries are current when the stored
        // default is matched against them.
        defaultJreCombo.refresh();

        AppSettings generalSettings = ConfigManager.getInstance().getGlobalSettings();
        JvmConfiguration defaultJre = generalSettings.findJvmConfiguration(generalSettings.getDefaultJvmId());
        defaultJreCombo.setSelected(defaultJre);

        jdkChooser.reload();
    }

    @Override
    public boolean save() {
        JvmConfiguration configuration = defaultJreCombo.getSelected();
        // With no selection, the stored default and all session references are left as they are.
        if (configuration != null) {
            String configurationId = configuration.getId();

            ConfigManager cache = ConfigManager.getInstance();
            AppSettings generalSettings = cache.getGlobalSettings();
            generalSettings.setDefaultJvmId(configurationId);

            // sessions that refer to a JVM configuration that no longer exists get the new default
            for (FilterSettings filterSettings : cache.getFilterSettings()) {
                String sessionJvmConfiguration = filterSettings.getJvmConfigurationId();
                // Sessions with an empty id are skipped; a non-empty id that no longer resolves,
                // for example one whose configuration was deleted, is replaced with the new
                // default id.
                if (!"".equals(sessionJvmConfiguration) && generalSettings.findJvmConfiguration(sessionJvmConfiguration) == null) {
                    filterSettings.setJvmConfigurationId(configurationId);
                }
            }
        }

        // The default JVM id and session changes above are already written when this returns
        // false.
        if (jdkChooser.isInputValid()) {
            jdkChooser.apply();
        } else {
            return false;
        }
        return true;
    }

    protected void createComponents() {
        AgentSettings agentSettings = ConfigManager.getInstance().getGlobalSettings().getAgentSettings();
        // The hint text and the help key are passed straight to the chooser.
        jdkChooser = new JdkChooser<JvmEntry>(getDialog(), agentSettings, agentSettings, null,
                " You can override the JDK for each session in the profiling settings.",
                "zendeno.generalSettings.jdkConfig");

        defaultJreCombo = new ProbeSelector(getDialog());
    }

    private void layoutComponents() {
        // One growing column with two rows: the JDK chooser, then the JRE panel.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));

        add(jdkChooser, "growx");
        add(createJrePanel(), "grow");
        GuiHelper.enableHelp(this, KEY);
    }

    private JPanel createJrePanel() {
        JPanel jrePanel = SwingLafUtils.createTitledPanel("JREs For Launching Profiling Sessions");
        // Two columns, label then growing selector, with paragraph spacing between the hint row
        // and the selector row.
        jrePanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
        jrePanel.add(new HintTextArea("The selected JRE will be used as a default for new profiling sessions" +
                " that launch a JVM from ZendeNo."), "spanx, growx");

        jrePanel.add(new JLabel("Default JRE:"));
        jrePanel.add(defaultJreCombo, "growx");
        return jrePanel;
    }

}
