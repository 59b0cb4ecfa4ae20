/*
 * Listens for actions on the remove-unreferenced checkbox and, on each click, recomputes whether
 * the retained-sizes checkbox is enabled. A programmatic setSelected fires no action event, which
 * is why setShown also calls updateRetainedEnabled directly.
 */
package com.zendeno.frontend.heapwalker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RetainedSizeToggleListener implements ActionListener {
	final HeapSnapshotOptionsPanel owner;

	RetainedSizeToggleListener(HeapSnapshotOptionsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.updateRetainedEnabled();
	}
}
