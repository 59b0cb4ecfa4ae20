/*
 * Ends the marker model's adjusting state once the tasks queued ahead of it, such as the marker
 * update, have run.
 */
package com.welneria.editor;

import com.jidesoft.marker.MarkerModel;

class ModelAdjustTask implements Runnable {
	final CodeInspector2 inspector;
	final MarkerModel model;
	ModelAdjustTask(CodeInspector2 inspector, MarkerModel model) {
		super();
		this.inspector = inspector;
		this.model = model;
	}
	@Override
	public void run() {
		model.setAdjusting(false);
	}
}
