/*
 * Combo box base for sortable items that keeps the user's selection across reloads and draws each
 * entry with a formatter supplied by a subclass. setItems replaces the contents in natural order
 * and reselects any item that compares equal to the old selection. retainItems removes entries
 * that are no longer present in a given list. The renderer reads the shared emptyText field when
 * the value is null, so an empty box shows either the subclass's empty message or a not-analyzed
 * marker.
 */
package com.zendeno.frontend.comparison.probe;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public abstract class ItemComboBox<E extends Comparable<E>> extends JComboBox<E> {
    public static final String defaultName = "probeChooser";

    /**
     * Written by setItems and read by the renderer for a null value; it stays null until setItems
     * runs for the first time.
     */
    private String emptyText;
    private Class<E> itemType;

    protected ItemComboBox(Class<E> type) {
        this.itemType = type;
        setRenderer(new ItemRenderer());
        setName(defaultName);
    }

    public E getSelectedValue() {
        return itemType.cast(getSelectedItem());
    }

    public void setItems(List<E> items) {
        // Captured before removeAllItems clears the selection. A new instance that compares equal
        // (compareTo returns 0) to this one is reselected, so the user's choice survives a reload.
        E selectedItem = getSelectedValue();
        removeAllItems();

        if (items != null) {
            // Sorts the caller's list in place, so the list passed in must be mutable.
            items.sort(E::compareTo);
            for (E e : items) {
                addItem(e);
                if (selectedItem != null && e.compareTo(selectedItem) == 0) {
                    setSelectedItem(e);
                }
            }
            emptyText = getEmptyMessage();
        } else {
            // A null list means the source has not been analyzed, which is kept apart from an
            // empty list that gets the subclass message.
            emptyText = "[not analyzed]";
        }
    }

    protected abstract String formatItem(E item);

    protected abstract String getEmptyMessage();

    public void retainItems(List<E> probes) {
        // Walks from the end so that removing index i does not shift the indexes still to be
        // checked.
        for (int i = getItemCount() - 1; i >= 0; --i) {
            E item = getItemAt(i);
            if (!containsItem(item, probes)) {
                removeItemAt(i);
            }
        }
    }

    private boolean containsItem(E needle, List<E> haystack) {
        for (E e : haystack) {
            if (needle.compareTo(e) == 0) return true;
        }
        return false;
    }

    private class ItemRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            String text;
            // Null arrives when nothing is selected, for example in an empty box, so the stored
            // empty text is shown.
            if (value == null) {
                text = emptyText;
            } else {
                E probe = itemType.cast(value);
                text = formatItem(probe);
            }
            return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
    }
}
