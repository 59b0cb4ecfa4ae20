/*
 * Wraps one combo box in a panel so its selection can optionally be empty. The allowNull flag
 * decides whether setItems puts a null at the top of the model, and whether setSelected and
 * setItems may leave nothing selected; when null is not allowed they fall back to the first item.
 * setItems rebuilds the whole model on every call and carries the old selection over by matching
 * id, then name, then equals, so an edited copy of the same entry stays selected.
 */
package com.A.A.B.chooser;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

// Used to allow a nullable combo box.
public class EntryComboPanel<T> extends JPanel {

    private boolean allowNull;
    private JComboBox combo = new JComboBox();

    public EntryComboPanel(ListCellRenderer renderer) {
        if (renderer != null) {
            combo.setRenderer(renderer);
        }
        setLayout(new BorderLayout());
        add(combo, BorderLayout.CENTER);
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    @SuppressWarnings("unchecked")
    public void setSelected(T entry) {
        // Example: with null disallowed and items [A, B], setSelected(null) picks A; with no items
        // the null goes through unchanged.
        if (entry == null && !allowNull && combo.getItemCount() > 0) {
            entry = getItemAt(0);
        }
        combo.setSelectedItem(entry);
    }

    @SuppressWarnings("unchecked")
    public T getSelected() {
        return (T) combo.getSelectedItem();
    }

    @SuppressWarnings("unchecked")
    public T getItemAt(int index) {
        return (T) combo.getItemAt(index);
    }

    public void setItems(List<? extends T> source) {
        // Read before the new model replaces the old one, which would drop the selection.
        Object selected = combo.getSelectedItem();
        Object si = null;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        if (allowNull) {
            model.addElement(null);
        }
        for (Object info : source) {
            model.addElement(info);
            // Only the last matching item in the list is kept as the new selection.
            if (selected != null && isSameItem(info, selected)) {  // Might change identity on edit.
                si = info;
            }
        }
        // With null allowed this fallback is skipped and the leading null stays selected when
        // nothing matched.
        if (si == null && !allowNull && source.size() > 0) {
            si = source.get(0);
        }
        model.setSelectedItem(si);
        combo.setModel(model);
    }

    // Do not change selection if object identity has changed.
    private boolean isSameItem(Object info, Object selected) {
        if (info instanceof Identified) {
            return ((Identified) info).getId().equals(((Identified) selected).getId());
        } else if (info instanceof Named) {
            return ((Named) info).getName().equals(((Named) selected).getName());
        } else {
            return info.equals(selected);
        }
    }
}
