package com.welneria.framework.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** JPanel that automatically revalidates when shouldRevalidate() returns true. */
public class AutoRevalidatePanel extends JPanel {
	
	private boolean revalidating;
	
	public AutoRevalidatePanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}
	
	public AutoRevalidatePanel(LayoutManager layout) {
		super(layout);
	}
	
	public AutoRevalidatePanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}
	
	public AutoRevalidatePanel() {
		super();
	}
	
	/** If this component needs to be revalidated. */
	protected boolean shouldRevalidate() {
		return true;
	}
	
	/** Override of validateTree() which tests for a need to revalidate the layout. */
	@Override
	protected void validateTree() {
		super.validateTree();
		// validate() re-enters validateTree(). The flag stops that inner call from starting
		// another pass, so layout runs at most twice per validation.
		if (shouldRevalidate() && !revalidating) {
			revalidating = true;
			try {
				invalidate();
				validate();
			} finally {
				revalidating = false;
			}
		}
	}

}
