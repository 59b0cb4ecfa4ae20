/*
 * Fills the text field's background with its own background colour over its full bounds, shrunk by
 * a one-unit inset on every side. It never calls the parent background painter.
 */
package com.welneria.framework.gui.laf;

import com.intellij.ide.ui.laf.intellij.MacIntelliJTextFieldUI;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.text.JTextComponent;

/**
 * <p>Class MacIntelliJEditPanelTextFieldUI.</p>
 *
 */
public class MacIntelliJEditPanelTextFieldUI extends MacIntelliJTextFieldUI {

	/** {@inheritDoc} */
	@Override
	protected void paintBackground(Graphics g) {
		JTextComponent c = this.getComponent();
		final Graphics2D g2d = (Graphics2D)g;
		g2d.setColor(c.getBackground());

		final Rectangle r = new Rectangle(0, 0, c.getWidth(), c.getHeight());
		JBInsets.removeFrom(r, JBUI.insets(1));
		g2d.fill(r);

	}

}
