/*
 * Paints the background of a Darcula-styled text field. When the field is opaque and has a parent,
 * it first floods its whole bounds with the table selection background and then paints the inner
 * body; otherwise it defers entirely to the parent class. Editable fields keep the standard
 * Darcula body. Non-editable ones get a flat rectangle, inset by the paddings and then by the
 * border width.
 */
package com.welneria.framework.gui.laf;

import com.intellij.ide.ui.laf.darcula.DarculaUIUtil;
import com.intellij.ide.ui.laf.darcula.ui.DarculaTextFieldUI;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.MacUIUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * <p>Class DarculaIntelliJEditPanelTextFieldUI.</p>
 *
 */
public class DarculaIntelliJEditPanelTextFieldUI extends DarculaTextFieldUI {
	
	@Override
	protected void paintBackground(Graphics g) {

		JTextComponent c = getComponent();

		// Without a component there is nothing to size or paint against, so painting is skipped.
		if (c == null) {
			return;
		}

		if (c.getParent() != null && c.isOpaque()) {
			g.setColor(UIManager.getColor("Table.selectionBackground"));
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
			paintDarculaBackground(g, c);
		} else {
			super.paintBackground(g);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void paintDarculaBackground(Graphics g, JTextComponent c) {
		if (c.isEditable()) {
			super.paintDarculaBackground(g, c);
		} else {
			paintNonEditableBackground(g, c);
		}
	}
	
	/**
	 * <p>paintNonEditableBackground.</p>
	 *
	 * @param g a {@link java.awt.Graphics} object.
	 * @param c a {@link javax.swing.text.JTextComponent} object.
	 */
	private void paintNonEditableBackground(Graphics g, JTextComponent c) {
		// Drawing on a copy keeps the hints and translation out of the caller's Graphics, and the
		// finally block always disposes it.
		final Graphics2D g2d = (Graphics2D) g.create();
		final Rectangle r = new Rectangle(c.getSize());
		JBInsets.removeFrom(r, DarculaUIUtil.paddings());
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, MacUIUtil.USE_QUARTZ ? RenderingHints.VALUE_STROKE_PURE : RenderingHints.VALUE_STROKE_NORMALIZE);
			g2d.translate(r.x, r.y);
			final float bw = bw();
			// Disabled fields use a darker shade of the table selection background instead of
			// their own background.
			g2d.setColor(c.isEnabled() ? c.getBackground() : UIManager.getColor("Table.selectionBackground").darker());
			// With bw of 1 and a 100x30 area left after paddings, the fill is 98x28 at (1,1).
			g2d.fill(new Rectangle2D.Float(bw, bw, r.width - bw * 2, r.height - bw * 2));
		} finally {
			g2d.dispose();
		}
	}
	
}
