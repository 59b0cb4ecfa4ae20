/*
 * Combo box of the snapshots from a SnapshotSource, refilled on demand. A given snapshot is
 * selected; without one, the previous selection is kept if it is still in the new list.
 */
package com.zendeno.frontend.wizard;

import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.SnapshotSource;

import java.util.Iterator;

import javax.swing.JComboBox;

public class SnapshotComboBox extends JComboBox {
	private SnapshotSource wizard;

	public SnapshotComboBox(SnapshotSource wizard) {
		this.wizard = wizard;
		// There is no earlier selection here, so the box starts with nothing selected.
		populate(null);
	}

	public void populate(Snapshot snapshot) {
		Object oldSelection = getSelectedItem();
		removeAllItems();
		Iterator it = wizard.getSnapshots().iterator();
		while (it.hasNext()) {
			Snapshot snap = (Snapshot)it.next();
			addItem(snap);
		}
		if (snapshot != null) {
			setSelectedItem(snapshot);
		} else {
			// The selection is cleared first, so if the old item is null or no longer in the list,
			// nothing stays selected.
			setSelectedIndex(-1);
			setSelectedItem(oldSelection);
		}
	}
}
