// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * {@link ExComboBox} for choosing several of its items with a check box list; the selected item
 * is the Object[] of the checked items.
 */
public class CheckBoxListExComboBox extends ExComboBox {
    private int[] selectedIndices = new int[0];

    public CheckBoxListExComboBox(ComboBoxModel<?> model, Class<?> valueType) {
        super(model);
        setType(valueType);
        setPopupVolatile(true);
    }

    /** Lets a subclass adjust the list of the popup. */
    protected void setupList(JList list) {
    }

    /** Makes the chooser panel shown in the popup. */
    protected MultiSelectListChooserPanel createListChooserPanel(ComboBoxModel model, Class<?> valueType,
                                                                 ConverterContext converterContext) {
        return new CheckBoxListChooserPanel(model, valueType, converterContext, getDialogOKAction(),
                getDialogCancelAction()) {
            @Override
            protected void setupList(JList list) {
                super.setupList(list);
                CheckBoxListExComboBox.this.setupList(list);
            }
        };
    }

    @Override
    public PopupPanel createPopupComponent() {
        MultiSelectListChooserPanel panel = createListChooserPanel(getModel(), getType(), getConverterContext());
        panel.setSelectedValues(valuesOf(selectedIndices));
        return panel;
    }

    @Override
    public void propertyChange(java.beans.PropertyChangeEvent evt) {
        if (PopupPanel.SELECTED_PROPERTY.equals(evt.getPropertyName()) && evt.getNewValue() instanceof Object[]) {
            setSelectedObjects((Object[]) evt.getNewValue());
            setPopupVisible(false);
        } else {
            super.propertyChange(evt);
        }
    }

    private Object[] valuesOf(int[] indices) {
        List<Object> out = new ArrayList<>();
        for (int i : indices) {
            if (i >= 0 && i < getModel().getSize()) {
                out.add(getModel().getElementAt(i));
            }
        }
        return out.toArray();
    }

    public int[] getSelectedIndices() {
        return selectedIndices.clone();
    }

    public void setSelectedIndices(int[] indices) {
        selectedIndices = indices == null ? new int[0] : indices.clone();
        setSelectedItem(valuesOf(selectedIndices), true);
    }

    public Object[] getSelectedObjects() {
        return valuesOf(selectedIndices);
    }

    /** Checks the given items. */
    public void setSelectedObjects(Object[] objects) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < getModel().getSize(); i++) {
            for (Object o : objects == null ? new Object[0] : objects) {
                if (Objects.equals(getModel().getElementAt(i), o)) {
                    indices.add(i);
                    break;
                }
            }
        }
        setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
    }

    /** The text shown for an item (for an array: its elements joined by commas). */
    public String convertElementToString(Object item) {
        if (item instanceof Object[]) {
            return Arrays.stream((Object[]) item).map(this::convertElementToString).collect(Collectors.joining(", "));
        }
        return item == null ? "" : item.toString();
    }

    @Override
    public void customizeRendererComponent(Component c, Object value, int index, boolean isSelected,
                                           boolean cellHasFocus) {
        super.customizeRendererComponent(c, value, index, isSelected, cellHasFocus);
        if (index < 0 && c instanceof JLabel) {
            ((JLabel) c).setText(convertElementToString(getSelectedItem()));
        }
    }
}
