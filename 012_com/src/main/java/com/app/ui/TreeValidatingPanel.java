/*
 * Panel that follows each tree validation with one more invalidate and validate; the flag keeps
 * that nested validate from starting a third pass.
 */
package com.app.ui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class TreeValidatingPanel extends JPanel {

	private boolean validating;

	public TreeValidatingPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	public TreeValidatingPanel(LayoutManager layout) {
		super(layout);
	}

	public TreeValidatingPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public TreeValidatingPanel() {

	}

	protected void validateTree() {
		super.validateTree();
		// validate a second time, guarded against re-entry
		if (!validating) {
			validating = true;
			try {
				invalidate();
				validate();
			} finally {
				validating = false;
			}

		}
	}

}
