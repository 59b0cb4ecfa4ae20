package com.welneria.framework.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel that runs one extra validation pass after validating its tree.
 *
 */
public class ValidatingPanel extends JPanel {
	
	/**
	 * Guards against recursion, because validate calls validateTree again.
	 */
	private boolean validating;

	public ValidatingPanel(LayoutManager layoutManager, boolean doubleBuffered) {
		super(layoutManager, doubleBuffered);
	}

	public ValidatingPanel(LayoutManager layoutManager) {
		super(layoutManager);
	}

	public ValidatingPanel(boolean doubleBuffered) {
		super(doubleBuffered);
	}

	public ValidatingPanel() {
	}
	
	@Override
	protected void validateTree() {
		super.validateTree();
		// After the first layout pass, a second pass is done so sizes that depend on the first
		// result (such as wrapped text height) settle. The flag limits it to one extra pass.
		if (isValidationEnabled() && !validating) {
			validating = true;
			try {
				invalidate();
				validate();
			} finally {
				validating = false;
			}
		}
	}
	
	/**
	 * Determines whether the extra validation pass is performed. The default implementation returns true.
	 * @return true, if the extra validation pass is allowed.
	 */
	protected boolean isValidationEnabled() {
		return true;
	}
}
