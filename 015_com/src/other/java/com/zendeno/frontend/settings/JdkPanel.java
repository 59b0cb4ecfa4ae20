/*
 * Settings page for the JDK list and for the default JRE used by new profiling sessions.
 * loadValues fills the JRE selector from the stored default JVM id and reloads the JDK list.
 * applyChanges saves the selected default and points sessions whose JVM no longer exists at it. It
 * then validates and commits the JDK list, returning false if the input is invalid.
 */
package com.zendeno.frontend.settings;

import com.welneria.editor.jdk.ui.JdkListPanel;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.SettingsPage;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.global.GlobalSettings;
import com.zendeno.config.global.JdkSource;
import com.zendeno.config.global.JdkType;
import com.zendeno.config.global.JvmInstall;
import com.zendeno.frontend.dialogs.jdk.JdkSelector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JdkPanel extends SettingsPage {

    private JdkListPanel<JdkSource> jdkList;
    private JdkSelector defaultJreSelector;

    public JdkPanel(GeneralSettingsDialog owner) {
        super(owner);
        init();
    }

    @Override
    protected void loadValues() {
        super.loadValues();
        // The selector is cleared before the stored default is selected again.
        defaultJreSelector.clear();
        GlobalSettings settings = ConfigManager.getInstance().getTelemetryConfig();
        JvmInstall defaultJre = settings.findJvm(settings.getDefaultJvmId());
        defaultJreSelector.select(defaultJre);

        // The JDK list is reloaded on every load, so edits that were not applied are dropped.
        jdkList.reload();
    }

    @Override
    public boolean applyChanges() {
        JvmInstall selectedJvm = defaultJreSelector.getSelected();
        // With no JRE selected, the default id and the sessions stay unchanged, and only the JDK
        // list is validated and committed.
        if (selectedJvm != null) {
            String defaultJvmId = selectedJvm.getId();
            ConfigManager cm = ConfigManager.getInstance();
            GlobalSettings settings = cm.getTelemetryConfig();
            settings.setDefaultJvmId(defaultJvmId);
            for (SessionConfig sessionConfig : cm.getSessions()) {
                String sessionJvmId = sessionConfig.getJvmConfigurationId();
                // An empty session id is left alone. A non-empty id that findJvm cannot resolve,
                // for example one whose JVM was removed, is replaced by the new default id.
                if (!"".equals(sessionJvmId) && settings.findJvm(sessionJvmId) == null) {
                    sessionConfig.setJvmConfigurationId(defaultJvmId);
                }
            }
        }
        // Returning false reports the page as not applied, and in that case the JDK list is not
        // committed.
        if (!jdkList.isInputValid()) {
            return false;
        }
        jdkList.commit();
        return true;
    }

    private void init() {
        createComponents();
        layoutComponents();
    }

    private void createComponents() {
        JdkType jdkType = ConfigManager.getInstance().getTelemetryConfig().getJdkType();
        // The JDK type from the global settings is passed in both type positions.
        jdkList = new JdkListPanel<>(getOwnerWindow(), jdkType, jdkType, null,
                "You can override this default JDK for each session in the \"Code Editor\" settings.",
                null, "The runtime libraries of the design time JDK are used for code completion and script compilation."
                + "If you configure a Javadoc location, you get context sensitive Javadoc display for standard Java classes.",
                false);
        defaultJreSelector = new JdkSelector(getOwnerWindow());
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        add(jdkList, "growx");
        add(createJrePanel(), "grow");
    }

    private JPanel createJrePanel() {
        JPanel jreSelectionPanel = EditorUiUtils.createTitledPanel("JREs For Launching Profiling Sessions");
        jreSelectionPanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
        jreSelectionPanel.add(new MultiLineLabel("The selected JRE will be used as a default for new profiling sessions that"
                + " launch a JVM from ZendeNo."), "spanx, growx");
        jreSelectionPanel.add(new JLabel("Default JRE:"));
        jreSelectionPanel.add(defaultJreSelector, "growx");
        return jreSelectionPanel;
    }
}
