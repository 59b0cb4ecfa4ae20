package com.welneria.framework.gui;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box for choosing one constant of an enum, shown with its toString(). The first
 * constant starts selected.
 */
public class LanguageComboBox<E extends Enum<E>> extends JComboBox<E> {

    public LanguageComboBox(E[] values) {
        this(Arrays.asList(values));
    }

    public LanguageComboBox(Collection<E> values) {
        setValues(values);
    }

    /**
     * Offers the values instead of the ones before; the selection stays if it is one of them,
     * else the first value is selected.
     */
    public void setValues(Collection<E> values) {
        Object selected = getSelectedItem();
        DefaultComboBoxModel<E> model = new DefaultComboBoxModel<>();
        for (E value : values) {
            model.addElement(value);
        }
        setModel(model);
        if (selected != null && values.contains(selected)) {
            setSelectedItem(selected);
        }
    }

    @SuppressWarnings("unchecked")
    public E getSelectedValue() {
        return (E) getSelectedItem();
    }

    public E getSelectedOption() {
        return getSelectedValue();
    }

    public void setSelectedValue(E value) {
        setSelectedItem(value);
    }

    /**
     * Selects the first value again.
     */
    public void resetSelection() {
        if (getItemCount() > 0) {
            setSelectedIndex(0);
        }
    }

    /**
     * Tells the listener whenever another value is chosen.
     */
    public void addSelectionListener(ActionListener listener) {
        addActionListener(listener);
    }
}
