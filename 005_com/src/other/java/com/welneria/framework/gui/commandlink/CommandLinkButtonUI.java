/*
 * Paints CommandLink buttons. On every paint it picks a border from the link's state. When the
 * link is hovered or focused, it fills a rounded background before the standard button painting
 * draws the icon panel. installUI makes the link non-opaque, so the parent shows through wherever
 * no fill is drawn.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.RoundedLineBorder;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

public class CommandLinkButtonUI extends BasicButtonUI {

	private static final int arcSize = 2;
	private static final Color focusedBorderColor = new LazyUiManagerColor("Button.focusedBorderColor",
			new Color(153, 209, 255), null);
	private static final Color highlightColor = focusedBorderColor;
	private static final Border normalBorder = new RoundedLineBorder(SwingUtils.getControlBackgroundColor(), arcSize);
	private static final Border highlightedBorder = new RoundedLineBorder(highlightColor, arcSize);
	private static final Border focusBorder = new RoundedLineBorder(focusedBorderColor, arcSize);
	private static final Color hoverBackground = new LazyUiManagerColor("Button.hoverBackground",
			new Color(229, 243, 255), null);
	private static final Color focusBackground = new LightOrDarkColor(new Color(204, 232, 255), hoverBackground);

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		CommandLink link = (CommandLink)c;
		link.setRolloverEnabled(true);
		link.setOpaque(false);
		link.setBorder(normalBorder);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		Graphics2D g2d = (Graphics2D)g;
		CommandLink link = (CommandLink) c;
		ButtonModel model = link.getModel();
		// Hover also counts while HelpLabel.isShownFor reports this link, so the link stays lit
		// while its help is displayed.
		boolean hover = model.isRollover() || HelpLabel.isShownFor(link);
		boolean focus = link.hasFocus();
		Border border;
		// Focus takes precedence over highlight, which takes precedence over the normal border;
		// the choice is made again on each paint.
		if (focus)
			border = focusBorder;
		else if (link.isHighlighted())
			border = highlightedBorder;
		else
			border = normalBorder;
		link.setBorder(border);

		if (hover || focus) {
			// The shared clip shape is reset to the link's current size before each use, giving
			// the fill rounded corners with an arc of 2.
			clipShape.setRoundRect(0, 0, link.getWidth(), link.getHeight(), arcSize, arcSize);
			g2d.setClip(clipShape);
			Color backgroundColor;
			if (focus)
				backgroundColor = focusBackground;
			else
				backgroundColor = hoverBackground;
			g2d.setPaint(backgroundColor);

			g2d.fillRect(0, 0, link.getWidth(), link.getHeight());
		}
		super.paint(g2d, c);
	}

	private static RoundRectangle2D clipShape = new RoundRectangle2D.Double();


	@Override
	protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect)
	{
		boolean armed = ((CommandLink)c).getModel().isArmed();
		// While pressed, the icon is drawn one pixel right and down; the shift is undone
		// afterwards so later painting is not offset.
		if(armed)
			g.translate(1, 1);
		super.paintIcon(g, c, iconRect);
		if(armed)
			g.translate(-1, -1);
	}
}
