/*
 * Wraps one combo box of T values whose list can start with an empty (null) entry. setItems
 * rebuilds the model and carries the old selection across, matching Keyed items by key, Named
 * items by name and others by equals. When null is not allowed, a missing selection falls back to
 * the first item. The nullAllowed flag is read only by setSelectedItem and setItems, so the
 * leading null entry appears or disappears only at the next setItems call.
 */
package com.welneria.framework.selection;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ComboPanel<T> extends JPanel {

    private boolean nullAllowed = true;

    /**
     * Typed as Object so the leading null and the T items share one model; the getters cast back
     * to T unchecked.
     */
    private JComboBox<Object> comboBox = new JComboBox<>();

    public ComboPanel(ListCellRenderer<Object> cellRenderer) {
        if (cellRenderer != null) {
            comboBox.setRenderer(cellRenderer);
        }
        this.setLayout(new BorderLayout());
        this.add(comboBox, BorderLayout.CENTER);
    }

    public boolean isNullAllowed() {
        return nullAllowed;
    }

    public void setNullAllowed(boolean nullAllowed) {
        this.nullAllowed = nullAllowed;
    }

    public void setSelectedItem(T item) {
        // With nulls disallowed, a null request selects the first entry; an empty box still
        // receives null.
        if (item == null && !nullAllowed && comboBox.getItemCount() > 0) {
            item = getItemAt(0);
        }
        comboBox.setSelectedItem(item);
    }

    public T getSelectedItem() {
        return (T) comboBox.getSelectedItem();
    }

    public T getItemAt(int index) {
        return (T) comboBox.getItemAt(index);
    }

    public void setItems(List<? extends T> items) {
        Object selected = comboBox.getSelectedItem();

        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        if (nullAllowed) {
            model.addElement(null);
        }
        Object match = null;
        for (Object item : items) {
            model.addElement(item);
            if (selected != null && matches(item, selected)) {
                match = item;
            }
        }
        if (match == null && !nullAllowed && items.size() > 0) {
            match = items.get(0);
        }
        model.setSelectedItem(match);
        comboBox.setModel(model);
    }

    private boolean matches(Object a, Object b) {
        if (a instanceof Keyed) {
            return ((Keyed) a).getKey().equals(((Keyed) b).getKey());
        } else if (a instanceof Named) {
            return ((Named) a).getName().equals(((Named) b).getName());
        }
        return a.equals(b);
    }
}
