/*
 * Combo box that lists every snapshot of a SnapshotListPanel and is rebuilt from that list by
 * refresh.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.NoMinWidthComboBox;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.SnapshotListPanel;

import java.util.Iterator;

public class SnapshotComboBox extends NoMinWidthComboBox {

	private SnapshotListPanel session;

	public SnapshotComboBox(SnapshotListPanel session) {
		this.session = session;
		refresh(null);
	}

	/**
	 * After rebuilding, a non-null selectedItem is selected. A null argument first clears the
	 * selection and then re-selects the item that was selected before the rebuild.
	 */
	public void refresh(SnapshotFile selectedItem) {
		Object oldSelection = getSelectedItem();
		removeAllItems();
		for (Iterator iter = session.getItems().iterator(); iter.hasNext();) {
			SnapshotFile snapshot = (SnapshotFile) iter.next();
			addItem(snapshot);
		}
		if (selectedItem != null) {
			setSelectedItem(selectedItem);
		}
		else {
			setSelectedIndex(-1);
			setSelectedItem(oldSelection);
		}
	}

}
