package com.zendeno.frontend.probesettings;

import com.zendeno.frontend.probes.ui.EmptyProbeMessage;
import com.zendeno.settings.Probe2;
import com.zendeno.probe.action.NamedAction;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Base for action panels that pick a Probe2 from a combo filled with the subclass's getTypes. The
 * selection is stored in the action as its name: ensureBuilt looks the name up by key, and
 * updateColors writes the selected key back.
 */
public abstract class TypedActionPanel extends ActionPanel {

    private EmptyProbeMessage typeCombo;

    public TypedActionPanel(ActionTableModel owner) {
        super(owner);
    }

    protected EmptyProbeMessage getTypeCombo() {
        return typeCombo;
    }

    protected abstract EnumSet<Probe2> getTypes();

    @Override
    protected void initRenderer() {
        super.initRenderer();

        typeCombo = makeWrapperTransparent(new EmptyProbeMessage());
        typeCombo.setItems(new ArrayList<>(getTypes()));
    }

    @Override
    protected void updateColors() {
        super.updateColors();

        getNamedAction().setName(typeCombo.getSelectedValue().getKey());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();

        // A name that findByKey cannot match falls back to the first listed type, and that key is
        // written into the action at once. The stored name then matches the combo even before a
        // save. getTypes must return at least one type for this fallback to work.
        Probe2 type = Probe2.findByKey(getNamedAction().getName());
        if (type != null) typeCombo.setSelectedItem(type);
        else {
            typeCombo.setSelectedIndex(0);
            getNamedAction().setName(typeCombo.getSelectedValue().getKey());
        }
    }

    protected NamedAction getNamedAction() {
        return (NamedAction)getValue();
    }

}
