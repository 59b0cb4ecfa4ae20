/*
 * Balloon tooltip shown by adding itself to the anchor's root-pane layered pane rather than a
 * popup window. show sizes it to its preferred size and shifts the point so the balloon's hot spot
 * sits at the requested position. It then converts that point to root-pane coordinates. hide
 * removes it and repaints the area it covered. The anchor passed to show must lie inside a
 * JRootPane.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.tooltip.ArrowBalloonShape;
import com.welneria.framework.gui.tooltip.BalloonTooltip;
import com.jidesoft.tooltip.BalloonShape;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class TooltipContent extends BalloonTooltip
{
	private JComponent anchor;

	public TooltipContent(JPanel panel)
	{
		super(panel);
	}

	@Override
	protected void configureShape(ArrowBalloonShape shape)
	{
		super.configureShape(shape);
		shape.setPointerSide(4);
	}

	public ArrowBalloonShape paintToBuffer()
	{
		return (ArrowBalloonShape)super.getBalloonShape();
	}

	public void setCornerRadius(int r)
	{
		paintToBuffer().setCornerRadius(r);
	}

	@Override
	public void hide()
	{
		JRootPane rootPane = getRootPane(this);
		if (rootPane != null)
		{
			Point p = getLocation();
			rootPane.getLayeredPane().remove(this);
			p = SwingUtilities.convertPoint(anchor, p, rootPane);
			Rectangle r = new Rectangle(p, getSize());
			rootPane.repaint(r);
		}
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public void show(Component aComponent, int x, int y)
	{
		anchor = (JComponent) aComponent;
		setSize(getPreferredSize());

		// The hot spot is subtracted from the target point: a hot spot of (10, 40) and a point of
		// (100, 200) put the top-left corner at (90, 160).
		Point p = paintToBuffer().getHotSpot(getSize());
		int x2 = x - p.x;
		int y2 = y - p.y;
		p = new Point(x2, y2);
		JRootPane rootPane = getRootPane(anchor);
		p = SwingUtilities.convertPoint(anchor, p, rootPane);
		// PALETTE_LAYER keeps the balloon above components on the default layer.
		rootPane.getLayeredPane().add(this, JLayeredPane.PALETTE_LAYER);
		this.setLocation(p);
	}

	private JRootPane getRootPane(JComponent anchor)
	{
		return (JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class, anchor);
	}

	public void addBookmarkContent(String description)
	{
		// The content given to the constructor must be a JPanel for this cast; the label and text
		// area are appended after the existing content.
		JPanel content = (JPanel)getContent();
		JComponent label = SwingLafUtils.makeTransparentIfStyled(new JLabel("Bookmark:"));
		content.add(label, "newline unrel, wrap");
		content.add(new PlainTextArea(description), "growx, wrap");
	}

	@Override
	public BalloonShape getBalloonShape()
	{
		return paintToBuffer();
	}
}
