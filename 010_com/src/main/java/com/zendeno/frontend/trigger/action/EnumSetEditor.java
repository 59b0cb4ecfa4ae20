/*
 * Base editor for actions that store one flag id. A combo box offers the allowed flag types; load
 * selects the stored flag and save writes the selected flag's id back. Subclasses supply the
 * allowed set, and the model item must implement FlagModel.
 */
package com.zendeno.frontend.trigger.action;

import com.zendeno.config.FlagType;
import com.zendeno.trigger.action.FlagModel;
import com.zendeno.frontend.view.common.flags.FlagComboBox;

import java.util.ArrayList;
import java.util.EnumSet;

public abstract class EnumSetEditor extends ActionEditor {
    private FlagComboBox flagSelector;

    public EnumSetEditor(ActionSelector parent) {
        super(parent);
    }

    protected FlagComboBox getFlagSelector() {
        return flagSelector;
    }

    protected abstract EnumSet<FlagType> getAllowedFlags();

    @Override
    protected void createComponents() {
        super.createComponents();
        flagSelector = registerComponent(new FlagComboBox());
        // Copies the set into a list, so the combo keeps the set's iteration order, which for an
        // EnumSet is declaration order.
        ArrayList<FlagType> list = new ArrayList<FlagType>(getAllowedFlags());
        flagSelector.setItems(list);
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        FlagModel flagModel = getFlagModel();
        FlagType selectedType = flagSelector.getSelectedFlag();
        // Only the numeric id is stored; loadSettings maps it back through FlagType.fromId.
        flagModel.setFlagId(selectedType.getId());
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        FlagModel flagModel = getFlagModel();
        FlagType selectedType = FlagType.fromId(flagModel.getFlagId());
        if (selectedType != null) {
            flagSelector.setSelectedItem(selectedType);
        } else {
            // unknown stored flag: select the first entry and store it in the model
            flagSelector.setSelectedIndex(0);
            getFlagModel().setFlagId(flagSelector.getSelectedFlag().getId());
        }
    }

    protected FlagModel getFlagModel() {
        return (FlagModel)getItem();
    }


}
