/*
 * Combo box listing the snapshot files that the comparison session currently reports; populate
 * rebuilds the items from the session on every call, so it has to run again whenever the session's
 * file list changes.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.TypedComboBox;
import com.zendeno.frontend.comparison.ComparisonSession;
import com.zendeno.frontend.snapshots.SnapshotFile;

public class SnapshotSelector extends TypedComboBox<SnapshotFile> {
    private ComparisonSession wizard;

    public SnapshotSelector(ComparisonSession wizard) {
        this.wizard = wizard;
        this.populate(null);
    }

    // Refills the list; selects the given file, or else keeps the previous selection.
    public void populate(SnapshotFile optional) {
        Object object = this.getSelectedItem();
        this.removeAllItems();
        for (SnapshotFile snapshotFile : this.wizard.getSnapshotFiles()) {
            this.addItem(snapshotFile);
        }
        if (optional != null) {
            this.setSelectedItem(optional);
        } else {
            // Clearing the index first means that if the old item is no longer in the list,
            // nothing stays selected.
            this.setSelectedIndex(-1);
            this.setSelectedItem(object);
        }
    }
}
