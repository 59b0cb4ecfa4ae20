// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.swing.CheckBoxList;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JList;
import javax.swing.ListModel;

/** Multi-select chooser whose list has a check box in front of each item. */
public class CheckBoxListChooserPanel extends MultiSelectListChooserPanel {
    public CheckBoxListChooserPanel(ComboBoxModel<?> model, Class<?> type) {
        super(model, type);
    }

    public CheckBoxListChooserPanel(ComboBoxModel<?> model, Class<?> type, ConverterContext converterContext,
                                    Action okAction, Action cancelAction) {
        super(model, type, converterContext, okAction, cancelAction);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected JList<Object> createList(ComboBoxModel<?> model) {
        return new CheckBoxList((ListModel) model);
    }

    @Override
    public Object[] getSelectedValues() {
        return ((CheckBoxList) _list).getCheckBoxListSelectedValues();
    }

    @Override
    public void setSelectedValues(Object[] values) {
        ((CheckBoxList) _list).setSelectedObjects(values == null ? new Object[0] : values);
    }
}
