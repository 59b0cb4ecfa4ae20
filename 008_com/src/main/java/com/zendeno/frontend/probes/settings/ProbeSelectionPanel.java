/*
 * Base for panels that pick a probe for a ProbeAction through a ProbeComboBox created in
 * initRenderer. reset stores the selected probe's agent class name in the action. update maps the
 * stored name back to a ProbeType and selects the first entry when no type matches.
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.frontend.window.probes.controls.ProbeComboBox;
import com.zendeno.model.ProbeType;
import com.zendeno.model.trigger.action.ProbeAction;

public abstract class ProbeSelectionPanel extends TriggerPanel {
    private ProbeComboBox probeCombo;

    public ProbeSelectionPanel(ActionTablePanel owner) {
        super(owner);
    }

    /**
     * Returns null until initRenderer has run.
     */
    protected ProbeComboBox getProbeCombo() {
        return probeCombo;
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        probeCombo = new ProbeComboBox();
    }

    @Override
    public void reset() {
        getSettings().setName(probeCombo.getSelectedProbe().getAgentClassName());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        String probeName = getSettings().getProbeName();
        ProbeType type = ProbeType.findByAgentClassName(probeName);
        if (type != null)
            probeCombo.setSelectedItem(type);
        else
            probeCombo.setSelectedIndex(0);
    }

    protected ProbeAction getSettings() {
        return (ProbeAction) getItem();
    }
}
