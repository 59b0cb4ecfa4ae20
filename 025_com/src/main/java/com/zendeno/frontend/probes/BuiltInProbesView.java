/*
 * Hosts the built-in probe settings of one probe category as a configuration panel: a label over a
 * master-detail table of probe configurations. On each refresh it collects the session's
 * configuration for every probe of that category, creates and stores any that are missing, and
 * hands them to the table. Detail panels report edits back through checkModified and
 * linkDefinition, which feed the inherited change tracking. Closing the panel first stops any cell
 * editing.
 */
package com.zendeno.frontend.probes;

import com.zendeno.attach.AttachDefaults;
import com.zendeno.core.ListUtil;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.Probe;
import com.zendeno.core.SessionConfigSource;
import com.zendeno.core.probes.ProbeConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;
import com.zendeno.settings.ProbeCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class BuiltInProbesView extends ConfigPanel implements SessionConfigSource {

    public static final String TITLE = FrontendMessages.getMessage("built.in.probes.view.title");

    private ProbeConfigView probesView;
    private ProbeCategory probeType;
    /**
     * Maps an editor title to the definition name last linked under it.
     */
    private final Map<String, String> linkedDefinitions = new HashMap<>();

    public BuiltInProbesView(PanelContext parent, ProbeCategory probeType) {
        super(parent);
        this.probeType = probeType;
        createProbesView();
        layoutView();
    }

    public ProbeCategory getProbeType() {
        return probeType;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    public ProbeConfigView getProbesView() {
        return probesView;
    }

    @Override
    public void refresh() {
        super.refresh();
        Map<String, ProbeConfig> probeIdToProbeConfigMap = getSessionContext().getSessionConf().getProbeConfigs();
        List<ProbeConfig> configs = new ArrayList<ProbeConfig>();
        // Walking Probe.values() keeps the rows in enum declaration order; for a category of three
        // probes where one has no stored config, all three rows still appear, the missing one with
        // a fresh default config.
        for (Probe probe : Probe.values()) {
            if (probe.getType() == probeType) {
                String id = probe.getId();
                ProbeConfig config = probeIdToProbeConfigMap.get(id);
                if (config == null) {
                    // A new config is put into the session map, so the session saves what is
                    // edited on it.
                    config = new ProbeConfig(id);
                    probeIdToProbeConfigMap.put(id, config);
                }
                configs.add(config);
            }
        }
        probesView.setItems(configs);
    }

    private void createProbesView() {
        probesView = new ProbeConfigView(this);
    }

    private void layoutView() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        add(new JLabel(probeType.getDisplayName() + ":"));
        add(probesView, "grow");
        DialogUtil.getHelpSupport().registerHelp(this, ProbeConfigPanel.PROBES_HELP_KEY);
    }

    @Override
    protected boolean onClose() {
        // Ends any edit still open in the table before the panel closes.
        probesView.stopEditing();
        return true;
    }

    @Override
    public List<String> getDefinitionNames() {
        // Merges the built-in definition names into a copy of the inherited list rather than into
        // the inherited list itself.
        return ListUtil.merge(new ArrayList<>(super.getDefinitionNames()), AttachDefaults.getBuiltInNames());
    }

    @Override
    public SessionConfig getSessionConfig() {
        return getConfig();
    }

    /**
     * The probe settings can be changed unless the session is being shown read-only.
     */
    public boolean isWritable() {
        return isEnabled();
    }

    public void checkModified(Object newValue, Object oldValue) {
        // Entry point for detail panels to the inherited change check; they pass the new value
        // before storing it.
        checkChanged(newValue, oldValue);
    }

    @Override
    public void recordChange(Object newValue, Object oldValue) {
        super.recordChange(newValue, oldValue);
    }

    @Override
    public boolean applyChanges() {
        return super.applyChanges();
    }

    /**
     * Remembers the definition an editor's entry refers to; a changed link marks the settings as
     * modified.
     */
    public void linkDefinition(String definitionName, String editorTitle) {
        // put returns the title's previous link, so the first link for a title records no change
        // and only a later relink is compared; for example, linking A then B under one title
        // checks B against A.
        String previous = linkedDefinitions.put(editorTitle, definitionName);
        if (previous != null) {
            checkChanged(definitionName, previous);
        }
    }

}
