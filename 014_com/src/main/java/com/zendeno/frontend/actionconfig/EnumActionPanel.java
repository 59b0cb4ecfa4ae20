/*
 * Serves as the base panel for actions that name one built-in probe. A subclass supplies the
 * allowed probe types, which fill a chooser. The name of the chosen probe is stored on the
 * ProbeAction. Subclasses place the chooser in their layout through getCombo.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.frontend.widgets.selector.probes.BuiltInProbeChooser;
import com.zendeno.settings.ProbeType;
import com.zendeno.trigger.action.ProbeAction;

import java.util.ArrayList;
import java.util.EnumSet;

public abstract class EnumActionPanel extends ActionPanel {
    private BuiltInProbeChooser enumCombo;

    public EnumActionPanel(ActionListPanel p) { super(p); }

    protected BuiltInProbeChooser getCombo() {
        return enumCombo;
    }

    protected abstract EnumSet<ProbeType> allowedValues();

    @Override
    protected void createComponents() {
        super.createComponents();

        enumCombo = new BuiltInProbeChooser();
        // The EnumSet is copied into a list in enum declaration order, so the chooser lists probes
        // in that order.
        enumCombo.setProbes(new ArrayList<>(allowedValues()));
    }

    @Override
    protected void applyToAction() {
        super.applyToAction();
        getConfig().setProbeName(enumCombo.getSelected().getName());
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();

        ProbeAction a = getConfig();
        // findByName gives null for a missing or unknown name, and that case takes the else
        // branch.
        ProbeType type = ProbeType.findByName(a.getProbeName());
        if (type != null) {
            enumCombo.setSelectedItem(type);
        } else {
            // With no match the first entry is selected and its name is written back to the action
            // at once, so the stored name agrees with the display even before applyToAction. This
            // needs a non-empty allowed set.
            enumCombo.setSelectedIndex(0);
            getConfig().setProbeName(enumCombo.getSelected().getName());
        }
    }

    protected ProbeAction getConfig() {
        return (ProbeAction) getAction();
    }
}
