/*
 * Runs a helper on the Graphics before the standard editor pane painting, so that whatever it sets
 * is in place when the text is drawn.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.cy;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicEditorPaneUI;

/**
 * <p>Class BasicAntiAliasEditorPaneUI.</p>
 *
 */
public class BasicAntiAliasEditorPaneUI extends BasicEditorPaneUI {

	/** {@inheritDoc} */
	@Override
	public void paintSafely(Graphics g) {
		cy.a(g);
		super.paintSafely(g);
	}

}
