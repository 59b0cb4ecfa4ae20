/*
 * Binds a combo box of probes to the probe name stored in the option. `initUi` fills the combo
 * from the subclass's `getValues`. `refresh` selects the stored probe, or falls back to the first
 * entry and writes that name back. `apply` stores the selected name, so `initUi` must run before
 * either of them.
 */
package com.zendeno.frontend.b.k.c.panels;

import com.zendeno.config.Probe;
import com.zendeno.config.probe.options.EnumComboActions;
import com.zendeno.frontend.components.widgets.combo.EnumComboBox;

import java.util.ArrayList;
import java.util.EnumSet;

public abstract class EnumComboPanel extends OptionPanel {

    private EnumComboBox combo;

    public EnumComboPanel(PanelContext context) {
        super(context);
    }

    protected EnumComboBox getCombo() {
        return combo;
    }

    protected abstract EnumSet<Probe> getValues();



    @Override
    protected void initUi() {
        super.initUi();
        combo = registerComponent(new EnumComboBox());
        // The `EnumSet` is copied into a list in its iteration order, which is the enum's
        // declaration order, so index 0 in `refresh` is the first declared value in the set.
        combo.setValues(new ArrayList<Probe>(getValues()));
    }

    @Override
    protected void apply() {
        super.apply();
        getSettings().setProbeName(combo.getSelectedValue().getName());
    }

    @Override
    protected void refresh() {
        super.refresh();

        Probe probe = Probe.findByName(getSettings().getProbeName());
        if(probe != null) {
            combo.setSelectedItem(probe);
        } else {
            combo.setSelectedIndex(0);
            getSettings().setProbeName(combo.getSelectedValue().getName());
        }
    }

    protected EnumComboActions getSettings() {
        return (EnumComboActions) getOptions();
    }


}
