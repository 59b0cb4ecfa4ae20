/*
 * Settings panel for the probes of one ConfigCategory. The ProbeTable created in the constructor
 * renders and edits the rows, and refresh builds those rows from the session configuration,
 * keeping only ProbeType values in this panel's category, in their declaration order. The panel
 * also supplies the excluded-name list that editor bindings use when resolving option values, and
 * acts as the class path provider for those bindings.
 */
package com.zendeno.frontend.probes;

import com.zendeno.attach.AgentJar;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.backend.ProbeNameFilter;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.probes.ProbeSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.settings.SettingsPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ProbesView extends SettingsPanel {
    public static final String TITLE = FrontendMessages.getMessage("built.in.probes.view.title");
    private ProbeTable probeTable;

    private ConfigCategory group;

    public ProbesView(SettingsHost host, ConfigCategory group) {
        super(host);

        this.group = group;

        // The table must exist before buildLayout adds it to the panel.
        createProbeTable();
        buildLayout();
    }

    public ConfigCategory getGroup() {
        return group;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    public ProbeTable getProbeTable() {
        return probeTable;
    }

    @Override
    public void refresh() {
        super.refresh();

        Map<String, ProbeSettings> probeSettingsMap = getHost().getSessionConf().getProbeSettingsMap();

        List<ProbeSettings> orderedProbes = new ArrayList<>();
        for (ProbeType probeType : ProbeType.values()) {
            if (probeType.getCategory() == group) {
                String name = probeType.getName();
                ProbeSettings probeSettings = probeSettingsMap.get(name);
                // Example: if the session map has no entry for a type in this category, a new
                // ProbeSettings(name) takes its place in the row list; that new object is not put
                // back into the map.
                if (probeSettings == null) {
                    probeSettings = new ProbeSettings(name);
                }
                orderedProbes.add(probeSettings);
            }
        }

        probeTable.setItems(orderedProbes);
    }

    private void createProbeTable() {
        probeTable = new ProbeTable(this);
    }

    private void buildLayout() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));

        add(new JLabel(group.getDescription() + ":"));
        add(probeTable, "grow");

        // The key is the same string as ProbeEditorPanel.PROBES_KEY.
        FrontendUi.getUiSettings().addSettingsListener(this, "zendeno.probes");
    }

    @Override
    protected boolean isNewSession() {
        // Refreshes the table's probes on every call and always reports a new session.
        probeTable.refreshProbes();
        return true;
    }

    @Override
    public List<String> getExcludedNames() {
        // The inherited list is copied into a new ArrayList, and that copy goes to ProbeNameFilter
        // together with the agent jar location.
        return ProbeNameFilter.excluding(new ArrayList<>(super.getExcludedNames()), AgentJar.getLocation());
    }
}
