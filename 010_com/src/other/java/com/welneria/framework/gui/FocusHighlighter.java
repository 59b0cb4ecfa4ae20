/*
 * Draws a rectangle outline around a component on its root pane's glass pane. The outline is drawn
 * once at full colour, or animated through an Animator whose updates repaint it with the fraction
 * the Animator supplies. The first paint swaps in a HighlightGlassPane and stores the previous
 * glass pane as a root-pane client property. restoreGlassPane puts that pane back and hides it;
 * the animated path calls it when the Animator reports done. The outline colour is blended from
 * the component's background, or its parent's, toward the style colour by the fraction.
 */
package com.welneria.framework.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class FocusHighlighter {
	/**
	 * Client property key on the root pane under which the replaced glass pane is kept until
	 * restoreGlassPane.
	 */
	private static final String ORIGINAL_GLASS_PANE = "originalGlassPane";
	private static final Color highlightColor = Color.GREEN;
	private static final HighlightStyle defaultStyle = new HighlightStyle();

	/**
	 * Paints focus rectangle around the focus owner or its scrollpane parent. The
	 * rectangle is painted on the glass pane.
	 */
	public static void highlightFocusOwner() {
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (c instanceof JComponent) {
			highlight(findHighlightTarget((JComponent) c));
		}
	}

	private static JComponent findHighlightTarget(JComponent c) {
		// Assumes the component has a parent. When the grandparent is a scroll pane, as for a view
		// inside a viewport, the whole scroll pane is outlined.
		if (c.getParent().getParent() instanceof JScrollPane) {
			return (JComponent) c.getParent().getParent();
		}
		return c;
	}

	public static void highlight(JComponent c) {
		highlightWithStyle(c, defaultStyle, true);
	}

	public static void highlightWithStyle(JComponent c, HighlightStyle style, boolean animate) {
		highlightWithStyleAndBounds(c, style, animate, null);
	}

	public static void highlightWithStyleAndBounds(
			final JComponent c,
			final HighlightStyle style,
			boolean animate,
			final Rectangle subBounds) {
		// The non-animated path never restores the glass pane, so callers must call
		// restoreGlassPane themselves.
		if (animate) {
			new Animator(new Animator.AnimatorListener() {
				@Override
				public void update(float fraction) {
					paintHighlight(c, fraction, style, subBounds, true);
				}

				@Override
				public void done() {
					restoreGlassPane(c.getRootPane());
				}
			}, 0, 50, 500);
		} else {
			paintHighlight(c, 1, style, subBounds, false);
		}
	}

	private static void paintHighlight(
			JComponent c,
			float fraction,
			HighlightStyle style,
			Rectangle subBounds,
			boolean isIncrement) {
		if (subBounds == null) {
			// With no sub-bounds, only the visible part of the component is outlined.
			subBounds = c.getVisibleRect();
		}
		JRootPane root = c.getRootPane();
		Component existingGlassPane = root.getGlassPane();
		if (existingGlassPane == null) {
			System.err.println("no glass pane");
			return;
		}

		// Converted once, so the painter draws in glass-pane coordinates.
		Rectangle gr = SwingUtilities.convertRectangle(c, subBounds, existingGlassPane);
		Painter painter = g -> {
			boolean hasLeft = hasLeftBorder(c);
			Point p = paddingFor(style, c, hasLeft);
			// With a left border, the outline sits outside the component, so the blend starts from
			// the parent's background.
			Color totalColor = hasLeft ? c.getParent().getBackground() : c.getBackground();
			Color origColor = g.getColor();
			Stroke origStroke = g.getStroke();
			Color fc = blendColor(fraction, totalColor, style.getColor());
			g.setStroke(new BasicStroke(style.getStrokeWidth()));
			g.setColor(fc);
			// The -1 keeps the outline inside the converted bounds, and p widens it on every side.
			// For example, gr (10,10,100,20) with p (1,1) draws at (9,9) with size 101 by 21.
			g.drawRect(gr.x - p.x, gr.y - p.y, gr.width - 1 + 2 * p.x, gr.height - 1 + 2 * p.y);
			g.setColor(origColor);
			g.setStroke(origStroke);
		};

		HighlightGlassPane glassPane;
		if (existingGlassPane instanceof HighlightGlassPane) {
			glassPane = (HighlightGlassPane) existingGlassPane;
		} else {
			// Saved only when a non-highlight glass pane is replaced, so repeated paints never
			// overwrite the stored original.
			root.putClientProperty(ORIGINAL_GLASS_PANE, existingGlassPane);
			glassPane = new HighlightGlassPane();
			root.setGlassPane(glassPane);
		}
		// Each animation frame replaces the earlier painter, so only the current fraction's
		// outline is drawn. Non-animated calls add painters, so their outlines stack.
		if (isIncrement) {
			glassPane.clearPainters();
		}
		glassPane.addPainter(painter);

		if (glassPane.isVisible()) {
			glassPane.repaint();
		} else {
			glassPane.setVisible(true);
		}
	}

	private static Point paddingFor(HighlightStyle style, JComponent c, boolean hasLeft) {
		if (hasLeft) {
			// Half the stroke width, rounded up; a stroke of 3 gives 2.
			int padY = (int) Math.ceil(0.5 * style.getStrokeWidth());
			Window win = SwingUtilities.getWindowAncestor(c);
			// Negative padding shrinks the rectangle by padY on each side, so it stays inside a
			// popup window.
			if (c instanceof JPopupMenu && win.getType() == Window.Type.POPUP) {
				// adjust up and left by -padY in popup menu
				return new Point(-padY, -padY);
			} else if (c instanceof JMenuItem
					&& c.getParent() instanceof JPopupMenu
					&& win.getType() == Window.Type.POPUP) {
				// adjust up by padY in popup menu
				return new Point(0, padY);
			}
			return new Point(padY, padY);
		}
		return new Point(0, 0);
	}

	public static void restoreGlassPane(JRootPane root) {
		if (root == null) {
			return;
		}
		Object val = root.getClientProperty(ORIGINAL_GLASS_PANE);
		if (val instanceof Component) {
			// The property is cleared first, so the next paintHighlight saves the then-current
			// glass pane.
			root.putClientProperty(FocusHighlighter.ORIGINAL_GLASS_PANE, null);
			root.setGlassPane((Component) val);
			((Component) val).setVisible(false);
		}
	}

	private static boolean hasLeftBorder(JComponent c) {
		var b = c.getBorder();
		if (b != null) {
			return b.getBorderInsets(c).left > 0;
		}
		return false;
	}

	private static Color blendColor(float fraction, Color bg, Color fg) {
		Color fc = new Color(
				blendChannel(fg.getRed(), bg.getRed(), fraction),
				blendChannel(fg.getGreen(), bg.getGreen(), fraction),
				blendChannel(fg.getBlue(), bg.getBlue(), fraction));
		return fc;
	}

	private static int blendChannel(int fgVal, int bgVal, float fraction) {
		// Linear blend: fraction 0 gives the background, 1 gives the foreground. With background
		// 200, foreground 0 and fraction 0.25, the result is 200 - 200 * 0.25 = 150.
		return (int) (bgVal - (bgVal - fgVal) * fraction);
	}

	public static class HighlightStyle {
		private Color color = highlightColor;
		private int strokeWidth = 1;

		public Color getColor() {
			return color;
		}

		public HighlightStyle withColor(Color color) {
			this.color = color;
			return this;
		}

		public int getStrokeWidth() {
			return strokeWidth;
		}

		public HighlightStyle withStrokeWidth(int strokeWidth) {
			this.strokeWidth = strokeWidth;
			return this;
		}
	}

	private interface Painter {
		public void paint(Graphics2D g2d);
	}

	private static class HighlightGlassPane extends JComponent {

		private List<Painter> painters = new ArrayList<>();

		public void addPainter(Painter painter) {
			painters.add(painter);
		}

		public void clearPainters() {
			painters.clear();
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Painters run in the order they were added, each drawing on the same Graphics.
			for (var p : painters) {
				p.paint((Graphics2D) g);
			}
		}
	}

}
