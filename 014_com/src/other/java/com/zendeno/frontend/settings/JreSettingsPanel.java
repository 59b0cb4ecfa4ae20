/*
 * Settings page that combines a JDK list editor with a picker for the default JRE used by new
 * profiling sessions. reload refreshes the picker and selects the JRE whose id is stored as the
 * default. applyChanges stores the picked JRE's key as the new default and points sessions whose
 * JVM configuration no longer exists at it. It then has the editor validate its entries and vetoes
 * the apply when validation fails.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SettingsPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.codeeditor.jdk.JdkConfigPanel;
import com.zendeno.frontend.session2.JreConfigPanel;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.AppSettings;
import com.zendeno.export.JdkInstallation;
import com.zendeno.export.JreInstall;
import com.zendeno.export.JreList;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreSettingsPanel extends SettingsPanel {

    private JdkConfigPanel<JdkInstallation> jreEditor;
    private JreConfigPanel jrePicker;

    public JreSettingsPanel(PreferencesDialog dialog) {
        super(dialog);
        init();
    }

    private void init() {
        createFields();
        layoutPanel();
    }

    @Override
    public void reload() {
        super.reload();
        jrePicker.refreshModel();

        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        JreInstall jre = settings.findJvmConfiguration(settings.getDefaultJvmId());
        jrePicker.setSelectedJre(jre);

        jreEditor.save();
    }

    @Override
    public boolean applyChanges() {
        JreInstall jre = jrePicker.getSelectedJre();
        // With no JRE picked, the default and the session ids stay unchanged, but the editor is
        // still validated.
        if (jre != null) {
            String key = jre.getKey();
            ProfilerConfig config = ProfilerConfig.getInstance();
            AppSettings settings = config.getSettingsStore();
            settings.setDefaultJvmId(key);

            // Only sessions with a non-empty id that no longer resolves are reassigned; e.g. a
            // session pointing at a removed JRE gets the new default key, while a session with an
            // empty id keeps it.
            for (SessionConfig sess : config.getSessions()) {
                String jvmId = sess.getJvmConfigurationId();
                if (!"".equals(jvmId) && settings.findJvmConfiguration(jvmId) == null)
                    sess.setJvmConfigurationId(key);
            }
        }

        if (!jreEditor.validateJdk())
            return false;

        jreEditor.isModified();
        return true;
    }

    protected void createFields() {
        JreList jreList = ProfilerConfig.getInstance().getSettingsStore().getStartupOptions();
        // The editor works on the JRE list from the settings store's startup options, and its note
        // tells users that each session can override the JDK.
        jreEditor = new JdkConfigPanel<JdkInstallation>(getOwner(), jreList, jreList, null, " You can override the JDK for each session in the profiling settings.", null, null);
        jrePicker = new JreConfigPanel(getOwner());
    }

    private void layoutPanel() {
        // One growing column: the editor row first, then the titled default-JRE panel filling the
        // remaining space.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        add(jreEditor, "growx");
        add(createDefaultJrePanel(), "grow");
    }

    private JPanel createDefaultJrePanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("JREs For Launching Profiling Sessions");
        // Two columns, a label and a growing picker, with the explanatory text spanning both.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));

        panel.add(new PlainTextArea("The selected JRE will be used as a default for new profiling sessions that launch a JVM from ZendeNo."), "spanx, growx");
        panel.add(new JLabel("Default JRE:"));
        panel.add(jrePicker, "growx");

        return panel;
    }

}
