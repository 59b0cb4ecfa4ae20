/*
 * Combo box base for choosing a probe of element type E, which keeps its items sorted by compareTo
 * and tries to keep the user's selection when the items are replaced. A custom renderer shows each
 * item through formatItem and an empty slot through emptyText. setItems sets emptyText to the
 * subclass's no-items text, or to "[not analyzed]" when it is given null. Equality throughout uses
 * compareTo returning 0, not equals.
 */
package com.zendeno.frontend.comparison.probe;

import com.welneria.framework.gui.CellRenderer;

import java.awt.Component;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;

public abstract class ProbeChooser<E extends Comparable<E>> extends JComboBox<E> {
    public static final String PROBE_CHOOSER_NAME = "probeChooser";
    private String emptyText;
    /**
     * Used to cast the untyped combo selection back to E.
     */
    private Class<E> elementType;

    protected ProbeChooser(Class<E> elementType) {
        this.elementType = elementType;
        setRenderer(new ProbeCellRenderer());
        setName(PROBE_CHOOSER_NAME);
    }

    public E getSelectedProbe() {
        return elementType.cast(getSelectedItem());
    }

    public void setItems(List<E> items) {
        Comparable selectedItem = getSelectedProbe();
        removeAllItems();
        if (items != null) {
            // Sorts the caller's list in place.
            items.sort(Comparable::compareTo);
            for (Comparable item : items) {
                addItem((E) item);
                // The old selection is matched by compareTo, so an equal but new instance becomes
                // selected; if nothing matches, the combo keeps whatever addItem selected.
                if (selectedItem != null && item.compareTo(selectedItem) == 0) {
                    setSelectedItem(item);
                }
            }
            emptyText = getNoItemsText();
        } else {
            emptyText = "[not analyzed]";
        }
    }

    protected abstract String formatItem(E item);

    protected abstract String getNoItemsText();

    public void removeItemsNotIn(List<E> items) {
        // Walks from the end, so removing index i does not shift the items that are still to be
        // checked.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            E item = (E) getItemAt(i);
            if (!containsEqual(item, items)) {
                removeItemAt(i);
            }
        }
    }

    private boolean containsEqual(E item, List<E> items) {
        for (E comparable : items) {
            if (item.compareTo(comparable) == 0) {
                return true;
            }
        }
        return false;
    }

    private class ProbeCellRenderer extends CellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String itemText;
            // A null value, such as in an empty combo, shows emptyText, which stays null until
            // setItems has run.
            if (value == null) {
                itemText = emptyText;
            } else {
                itemText = formatItem(elementType.cast(value));
            }
            return super.getListCellRendererComponent(list, itemText, index, isSelected, cellHasFocus);
        }
    }
}
