/*
 * Applies a value to a chooser on a SnapshotChooserPage; the page's applyValue passes this task to
 * SwingUtils.runOnEdt.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.frontend.export.ComponentSource;

class ChooserUpdateTask implements Runnable {
	final Object value;
	final ComponentSource chooser;
	final SnapshotChooserPage owner;

	ChooserUpdateTask(SnapshotChooserPage chooser, Object value, ComponentSource chooser2) {
		this.owner = chooser;
		this.value = value;
		this.chooser = chooser2;
	}

	@Override
	public void run() {
		// resolveItem maps the raw value to an item for this chooser. A null result means no
		// match, so the page's default item is shown instead.
		Object firstItem = owner.resolveItem(value, chooser);
		if (firstItem != null) {
			chooser.setValue(firstItem);
		}
		else {
			chooser.setValue(owner.getDefaultItem());
			// Only the first enabled chooser that falls back is recorded. validateSelection then
			// refuses the page until activate clears defaultChooser.
			if (chooser.getEditorComponent().isEnabled() && owner.defaultChooser == null) {
				owner.defaultChooser = chooser;
			}
		}
	}

}
