/*
 * Combo box that lists the comparison controller's snapshots and is rebuilt from the controller on
 * each refresh; the constructor fills it once.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.TypedComboBox;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.comparison.SnapshotEntry;

public class SnapshotComboBox extends TypedComboBox<SnapshotEntry> {
    private ComparisonController comparison;
    
    public SnapshotComboBox(ComparisonController comparison) {
        this.comparison = comparison;
        refresh(null);
    }

    public void refresh(SnapshotEntry newSnapshot) {
        // The old selection is saved before the items are cleared. With no new snapshot, the
        // selection is reset and then the previous item is selected again.
        Object oldSelection = getSelectedItem();
        
        removeAllItems();
        for (SnapshotEntry snapshot : comparison.getSnapshots()) {
            addItem(snapshot);
        }
        
        if (newSnapshot != null) {
            setSelectedItem(newSnapshot);
        }
        else {
            setSelectedIndex(-1);
            setSelectedItem(oldSelection);
        }
    }

}
