/*
 * Settings page listing the built-in probes of one category in a ProbeTableView. Each time the
 * page is activated it rebuilds the table rows from the session configuration, so changes made to
 * that map elsewhere show up on return. It also serves as the class path source for probe script
 * editors, adding the probe directory's jars to the inherited entries.
 */
package com.zendeno.frontend.probes;

import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.settings.JarPathList;
import com.zendeno.settings.Probe2;
import com.zendeno.settings.ProbeCategory;
import com.zendeno.b.probe.ProbeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class BuiltInProbesPanel extends SettingsView {
    public static final String TITLE = FrontendMessages.getMessage("built.in.probes.view.title");

    private ProbeTableView probeTable;

    private ProbeCategory probeGroup;

    public BuiltInProbesPanel(SettingsHost owner, ProbeCategory probeGroup) {
        super(owner);
        this.probeGroup = probeGroup;
        createTable();
        layoutPanel();
    }

    public ProbeCategory getProbeGroup() {
        return probeGroup;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    public ProbeTableView getProbeTable() {
        return probeTable;
    }

    @Override
    public void onActivate() {
        super.onActivate();
        Map<String, ProbeConfig> probeConfigMap = getOwner().getSessionConf().getProbeConfigMap();
        List<ProbeConfig> items = new ArrayList<ProbeConfig>();

        // Rows follow the declaration order of Probe2 and skip GC probes; a probe with no entry in
        // the map gets a new ProbeConfig for its key, which goes only into the table's list and
        // not into the map.
        for (Probe2 probe : Probe2.values()) {
            if (probe.getCategory() == probeGroup && !probe.isGc()) {
                String key = probe.getKey();
                ProbeConfig probeConfig = probeConfigMap.get(key);
                if (probeConfig == null) {
                    probeConfig = new ProbeConfig(key);
                }
                items.add(probeConfig);
            }
        }
        probeTable.setItems(items);
    }

    private void createTable() {
        probeTable = new ProbeTableView(this);
    }

    private void layoutPanel() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        // The heading is the category's record title followed by a colon; the table below takes
        // all remaining height.
        add(new JLabel(probeGroup.getRecordTitle() + ":"));
        add(probeTable, "grow");
        Dialogs.getInstance().registerHelpKey(this, ProbePanel.PROBES_KEY);
    }

    @Override
    protected boolean validateSettings() {
        probeTable.isRemoteConfigUsed();
        return true;
    }

    @Override
    public List<String> getClassPathEntries() {
        // The inherited list is copied into a new ArrayList before jars are collected into it.
        return JarPathList.collectJars(new ArrayList<String>(super.getClassPathEntries()), ProfilerPaths.getProbeDir());
    }
}
