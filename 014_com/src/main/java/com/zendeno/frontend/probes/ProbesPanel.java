/*
 * Settings section that lists the probes of the current session mode in a ProbeTablePanel. reload
 * builds the rows from each ProbeType whose group equals the session mode, in enum order. Each row
 * takes the stored ProbeConfig from the session configuration, or a new one built with true when
 * none is stored. applyChanges closes any open cell editor, and the class-path entries gain the
 * jars collected for the probe file.
 */
package com.zendeno.frontend.probes;

import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.AbstractConfigDialog;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.settings.JarClassPath;
import com.zendeno.settings.ProbeType;
import com.zendeno.probe.config.ProbeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ProbesPanel extends SessionAwarePanel {
    private ProbeTablePanel tablePanel;

    public ProbesPanel(ProbeSettingsPage profilerSettingsDialog) {
        super(profilerSettingsDialog);

        // The table must exist before buildLayout adds it.
        createTable();

        buildLayout();
    }

    public ProbeTablePanel getProbeTable() {
        return tablePanel;
    }

    @Override
    protected void reload() {
        super.reload();
        Map<String, ProbeConfig> probeMap = findSessionDialog().getSessionConf().getProbes();

        ConfigCategory sessionMode = findSessionDialog().getSessionMode();
        List<ProbeConfig> probes = new ArrayList<ProbeConfig>();
        for (ProbeType probeType : ProbeType.values()) {
            if (probeType.getGroup() != sessionMode) {
                continue;
            }
            String probeKey = probeType.getName();
            ProbeConfig probeConfig = probeMap.get(probeKey);
            // A type with no stored config gets a fresh ProbeConfig. It is shown in the table but
            // is not put into the session's map here.
            if (probeConfig == null) {
                probeConfig = new ProbeConfig(probeKey, true);
            }
            probes.add(probeConfig);
        }
        tablePanel.setItems(probes);
    }

    private void createTable() {
        tablePanel = new ProbeTablePanel(this);
    }

    private void buildLayout() {
        {
            setLayout(new MigLayout("insets 0, wrap", "[grow]" , "[][grow]"));

            add(new JLabel(findSessionDialog().getSessionMode().getDescription() + ":"));
            add(tablePanel, "grow");
        }
        // The key string is the same text as ProbeSettingsPanel.PROBES_CONFIG_KEY.
        IconLoader.getInstance().registerListener(this, "zendeno.probes");
    }

    public ProbeSettingsPage findSessionDialog() {
        return (ProbeSettingsPage) super.getPage();
    }

    @Override
    protected boolean applyChanges() {
        tablePanel.stopEditing();
        return true;
    }

    @Override
    public AbstractConfigDialog getPage() {
        return findSessionDialog();
    }

    @Override
    public List<String> getClassPathEntries() {
        // Copies the base entries into a new list before collecting the jar paths for the probe
        // file.
        return JarClassPath.collectJarPaths(new ArrayList<String>(super.getClassPathEntries()), AttachPaths.getProbeFile());
    }

}
