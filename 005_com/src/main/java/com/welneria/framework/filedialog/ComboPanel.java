/*
 * Wraps a JComboBox whose entries setItems replaces as a whole, optionally with a leading null
 * "none" entry, and keeps the user's choice across reloads where it can.
 */
package com.welneria.framework.filedialog;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ComboPanel<T> extends JPanel {
    private JComboBox<Object> comboBox;
    /**
     * When true, a null entry heads the model and null is a valid selection; changing it only
     * affects the next setItems.
     */
    private boolean allowNone = true;

    public ComboPanel(ListCellRenderer<Object> renderer) {
        comboBox = new JComboBox<>();
        if (renderer != null) {
            comboBox.setRenderer(renderer);
        }
        setLayout(new BorderLayout());
        add(comboBox, "Center");
    }

    public boolean isAllowNone() {
        return allowNone;
    }

    public void setAllowNone(boolean allowNone) {
        this.allowNone = allowNone;
    }

    /**
     * Without the none entry, null is replaced by the first item, if there is one.
     */
    public void setSelectedItem(T item) {
        if (item == null && !allowNone && comboBox.getItemCount() > 0) {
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

    /**
     * The old selection is matched in the new list by key, then by name, then by equals, and if
     * several match the last one wins. Example: the old selection is named "A" and the new list
     * holds another object named "A", so that new object becomes selected.
     */
    public void setItems(List<? extends T> items) {
        Object selected = comboBox.getSelectedItem();
        DefaultComboBoxModel model = new DefaultComboBoxModel<>();
        if (allowNone) {
            model.addElement(null);
        }
        Object newSelected = null;
        for (Object i : items) {
            model.addElement(i);
            if (selected != null && isSameItem(i, selected)) {
                newSelected = i;
            }
        }
        if (newSelected == null && !allowNone && items.size() > 0) {
            newSelected = items.get(0);
        }
        model.setSelectedItem(newSelected);
        comboBox.setModel(model);
    }

    private boolean isSameItem(Object i, Object selected) {
        if (i instanceof Keyed) {
            return ((Keyed) i).getKey().equals(((Keyed) selected).getKey());
        } else if (i instanceof Named) {
            return ((Named) i).getName().equals(((Named) selected).getName());
        }
        return i.equals(selected);
    }
}
