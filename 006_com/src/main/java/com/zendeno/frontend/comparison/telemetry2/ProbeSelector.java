/*
 * A combo box of TelemetryItem values that keeps top-level items and drops nested ones once the
 * first top-level item has appeared. Where it can, it restores the previous selection after the
 * items are replaced.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.zendeno.agent.probe.structures.TelemetryItem;

import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;

public class ProbeSelector extends JComboBox {

    public ProbeSelector() {
        clearItems();
        setRenderer(new ProbeCellRenderer(this));
    }

    /**
     * The selection is read before the items are cleared so it can be restored. A null list leaves
     * the box empty.
     */
    public void setItems(List list) {
        TelemetryItem selected = (TelemetryItem) getSelectedItem();
        clearItems();
        if (list == null) return;

        // once a top-level item was seen, nested items are no longer added
        boolean top = false;
        // For example, levels [1, 1, 0, 1, 0] add the two leading nested items and both top-level
        // items, and skip the nested item after the first top-level one.
        Iterator iter = list.iterator();

        while (iter.hasNext()) {
            TelemetryItem item = (TelemetryItem) iter.next();
            // Only top-level items are matched against the old selection using equals(), so a
            // previously selected nested item is not restored.
            if (item.getLevel() == 0) {
                top = true;
                addItem(item);
                if (item.equals(selected)) setSelectedItem(item);
            } else if (!top) {
                addItem(item);
            }
        }
    }

    public void clearItems() {
        removeAllItems();
    }

    public TelemetryItem getSelectedTelemetryItem() {
        return (TelemetryItem) getSelectedItem();
    }

    public boolean hasSelection() {
        return getSelectedItem() != null;
    }
}
