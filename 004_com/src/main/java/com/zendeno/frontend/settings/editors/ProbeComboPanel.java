/*
 * Base editor for actions that name a probe: it fills a ProbeComboBox with the probe types a
 * subclass allows and maps the selection to and from the action's probe name. Subclasses lay out
 * the combo themselves through getTypeCombo.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.backend.ProbeType;
import com.zendeno.backend.triggers.actions.ProbeAction;
import com.zendeno.frontend.components.combos.probes.ProbeComboBox;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Editor panel that contains a probe combo.
 */
abstract public class ProbeComboPanel extends ActionEditor {
    private ProbeComboBox typeCombo;

    public ProbeComboPanel(ActionTableModel model) {
        super(model);
    }

    /**
     * Returns the combo that allows selecting the probe type.
     */
    protected ProbeComboBox getTypeCombo() {
        return typeCombo;
    }

    /**
     * Returns the probe types that should appear in the combo.
     */
    abstract protected EnumSet<ProbeType> getAllowedProbes();

    @Override
    protected void init() {
        super.init();
        typeCombo = registerComponent( new ProbeComboBox() );
        // getAllowedProbes is called during init, so an override must return its set without
        // relying on anything set up later.
        typeCombo.setProbeTypes( new ArrayList<>(getAllowedProbes()) );
    }

    @Override
    protected void save() {
        super.save();
        getProbeModel().setProbeName(getTypeCombo().getSelectedProbeType().getName());
    }

    @Override
    protected void load() {
        super.load();
        ProbeType type = ProbeType.findByName(getProbeModel().getProbeName());
        if (type != null) {
            getTypeCombo().setSelectedItem(type);
        } else {
            getTypeCombo().setSelectedIndex(0);
            getProbeModel().setProbeName(getTypeCombo().getSelectedProbeType().getName());
        }
    }

    protected ProbeAction getProbeModel() {
        return (ProbeAction) getAction();
    }
}
