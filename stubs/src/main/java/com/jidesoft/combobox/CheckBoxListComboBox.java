// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import java.util.Arrays;
import java.util.stream.Collectors;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

/**
 * Combo box for choosing several items: the popup is a check box list, and the selected item is
 * the array of checked items.
 */
public class CheckBoxListComboBox extends AbstractComboBox {
    private final ComboBoxModel<?> itemModel;
    private final Class<?> type;
    private Object[] selectedObjects = new Object[0];

    public CheckBoxListComboBox(Object[] items, Class<?> type) {
        this(new DefaultComboBoxModel<Object>(items), type);
    }

    public CheckBoxListComboBox(ComboBoxModel<?> model, Class<?> type) {
        super(new DefaultComboBoxModel<>());
        this.itemModel = model;
        this.type = type;
        setPopupVolatile(true);
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public PopupPanel createPopupComponent() {
        MultiSelectListChooserPanel panel = createListChooserPanel(itemModel, type, null);
        panel.setSelectedValues(selectedObjects);
        panel.addPropertyChangeListener(PopupPanel.SELECTED_PROPERTY, e -> {
            Object v = e.getNewValue();
            setSelectedObjects(v instanceof Object[] ? (Object[]) v : new Object[0]);
        });
        return panel;
    }

    /** Makes the chooser panel shown in the popup. */
    protected MultiSelectListChooserPanel createListChooserPanel(ComboBoxModel model, Class<?> valueType,
                                                                 ConverterContext converterContext) {
        return new CheckBoxListChooserPanel(model, valueType, converterContext, getDialogOKAction(),
                getDialogCancelAction()) {
            @Override
            protected void setupList(JList list) {
                super.setupList(list);
                CheckBoxListComboBox.this.setupList(list);
            }
        };
    }

    /** Lets a subclass adjust the list of the popup. */
    protected void setupList(JList list) {
    }

    public Object[] getSelectedObjects() {
        return selectedObjects.clone();
    }

    public void setSelectedObjects(Object[] objects) {
        selectedObjects = objects == null ? new Object[0] : objects.clone();
        setSelectedItem(selectedObjects.clone());
    }

    @Override
    public String convertElementToString(Object item) {
        if (item instanceof Object[]) {
            return Arrays.stream((Object[]) item).map(String::valueOf).collect(Collectors.joining(", "));
        }
        return super.convertElementToString(item);
    }
}
