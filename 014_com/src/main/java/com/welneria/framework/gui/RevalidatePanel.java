/*
 * Panel that validates itself twice: after the normal pass, validateTree invalidates and validates
 * once more, unless canRevalidate returns false.
 */
package com.welneria.framework.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class RevalidatePanel extends JPanel {

	private boolean validating;
	
	public RevalidatePanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	public RevalidatePanel(LayoutManager layout) {
		super(layout);
	}

	public RevalidatePanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public RevalidatePanel() {
		super();
	}

	protected void validateTree() {
		super.validateTree();
		if(!canRevalidate()) return;
		
		// validate calls validateTree again, so this flag turns that nested call into a no-op
		// instead of endless recursion. finally clears the flag even if layout throws.
		if(!validating) {
			validating = true;
			try {
				invalidate();
				validate();
			} finally {
				validating = false;
			}
		}
	}
	
	protected boolean canRevalidate() {
		return true;
	}

}
