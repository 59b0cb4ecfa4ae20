/*
 * Combo box listing the comparison manager's snapshots. refreshItems rebuilds the list and selects
 * the given snapshot, or else tries to restore the previous selection.
 */
package com.zendeno.frontend.comparison.wizard;

import com.zendeno.frontend.comparison.ComparisonManager;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.sylanex.gui.widgets.Figure;

public class SnapshotComboBox extends Figure {

    private ComparisonManager wizard;

    public SnapshotComboBox(ComparisonManager comparisonWizard) {
        wizard = comparisonWizard;
        refreshItems(null);
    }

    public void refreshItems(SnapshotFile toSelect) {
        // The selection is taken before the items are removed, because clearing the list discards
        // it.
        Object sel = getSelectedItem();

        removeAllItems();
        for (SnapshotFile snapshot : wizard.getSnapshots()) {
            addItem(snapshot);
        }

        if (toSelect != null) {
            setSelectedItem(toSelect);
        } else {
            // The index is cleared first, so that nothing is selected if the earlier item cannot
            // be restored.
            setSelectedIndex(-1);
            setSelectedItem(sel);
        }
    }

}
