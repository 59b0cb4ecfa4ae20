/*
 * A combo box that lists every snapshot of a SnapshotList and can be rebuilt from it, keeping or
 * replacing the current selection.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.ComboBoxWithoutMinWidth;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.SnapshotList;

public class SnapshotComboBox  extends ComboBoxWithoutMinWidth<Snapshot> {
    private SnapshotList snapshots;

    // Constructor ************************************************************************************************************************************************************************************************************************************************************

    public SnapshotComboBox(SnapshotList snapshots) {
        this.snapshots = snapshots;

        refresh(null);
    }

    public void refresh(Snapshot preselect) {
        // The previous selection is read before the items are removed, so it can be restored after
        // the refill.
        Object selected = getSelectedItem();
        removeAllItems();
        for(Snapshot snapshot: snapshots.getAllSnapshots()) {
            addItem(snapshot);
        }

        if(preselect!=null) {
            setSelectedItem(preselect);
        } else {
            // Clearing first drops any selection left over from the refill, so the earlier item
            // comes back only if setSelectedItem accepts it; a null earlier selection leaves
            // nothing selected.
            setSelectedIndex(-1);
            setSelectedItem(selected);
        }
    }

}
