/*
 * Draws a colored outline around a component on its root pane's glass pane, either once at full
 * strength or repeatedly as an animation. highlightFocusOwner picks the keyboard focus owner, or
 * the scroll pane around it, and uses the default green, one-pixel style. Each paint blends the
 * background toward the style color by an opacity factor and draws straight onto the glass pane's
 * Graphics, so the outline lasts only until that area is repainted.
 */
package com.welneria.framework.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class FocusHighlighter {
	
	private final static Color HIGHLIGHT_COLOR = Color.GREEN;
	private final static HighlightStyle DEFAULT_STYLE = new HighlightStyle();
	
	public static void highlightFocusOwner() {
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (owner instanceof JComponent) {
			JComponent focusOwner2 = (JComponent) owner;
			JComponent target = getFocusTarget(focusOwner2);
			highlight(target);
		}
	}
	
	private static JComponent getFocusTarget(JComponent focusOwner) {
		// A focus owner whose grandparent is a JScrollPane sits in its viewport, so the outline
		// goes around the whole scroll pane.
		Component c = focusOwner.getParent().getParent();
		if (c instanceof JScrollPane) {
			return (JComponent) focusOwner.getParent().getParent();
		} else {
			return focusOwner;
		}
	}
	
	public static void highlight(JComponent component) {
		highlight(component, DEFAULT_STYLE, true);
	}
	
	public static void highlight(final JComponent component, final HighlightStyle style, boolean animate) {
		highlight(component, style, animate, null);
	}
	
	
	public static void highlight(final JComponent component, final HighlightStyle style, boolean animate, final Rectangle specifiedVisibleRect) {
		if (animate) {
			new FadeAnimator(new FadeAnimator.FadeListener() {
				@Override public void onOpacityChanged(float opacity) {
					paintHighlight(component, opacity, style, specifiedVisibleRect);
				}
				@Override public void onFinished() {
					// Repainting the parent redraws that area, which clears the outline when the
					// animation ends.
					component.getParent().repaint();
				}
			}, 0, 50, 500);
		} else {
			paintHighlight(component, 1f, style, specifiedVisibleRect);
		}
	}
	
	private static void paintHighlight(JComponent focusTarget, float pct, HighlightStyle style, Rectangle specifiedVisibleRect) {
		if (specifiedVisibleRect == null) specifiedVisibleRect = focusTarget.getVisibleRect();
		
		Component glassPane = focusTarget.getRootPane().getGlassPane();
		if (glassPane == null) {
			System.err.println("no glass pane");
			return;
		}
		Graphics2D g2d = (Graphics2D) glassPane.getGraphics();
		if (g2d == null) {
			System.err.println("not displayable");
			return;
		}
		Rectangle visibleRect = SwingUtilities.convertRectangle(focusTarget, specifiedVisibleRect, glassPane);
		
		boolean withBorder = hasBorder(focusTarget);
		// A bordered component gets its outline one pixel outside its visible area, over the
		// parent, which is why the blend then starts from the parent's background.
		int offset = withBorder ? 1 : 0;
		

		Color bgColor = withBorder? focusTarget.getParent().getBackground() : focusTarget.getBackground();
		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();
		Color highlightColor = blend(pct, bgColor, style.getColor());
		g2d.setStroke(new BasicStroke(style.getWidth()));
		g2d.setColor(highlightColor);
		// drawRect covers width + 1 pixels, hence the - 1. A 100 by 20 area at (10, 10) is drawn
		// as (10, 10, 99, 19), or as (9, 9, 101, 21) with a border.
		g2d.drawRect(visibleRect.x - offset, visibleRect.y - offset, visibleRect.width - 1 + 2 * offset, visibleRect.height - 1 + 2 * offset);
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
	}
	
	private static boolean hasBorder(JComponent c) {
		Border border = c.getBorder();
		// Only the left inset decides whether a border counts.
		return (border != null && border.getBorderInsets(c).left > 0);
	}
	private static Color blend(float factor, Color startColor, Color endColor) {
		return new Color(
				blendChannel(endColor.getRed(), startColor.getRed(), factor),
				blendChannel(endColor.getGreen(), startColor.getGreen(), factor),
				blendChannel(endColor.getBlue(), startColor.getBlue(), factor));
	}
	private static int blendChannel(int endChannel, int startChannel, float factor) {
		int diff = startChannel - endChannel;
		
		// Moves from the start (background) toward the end (style color) by factor. With
		// background 200, style 0 and factor 0.5 the result is 200 - 200 * 0.5 = 100; factor 0
		// keeps 200 and factor 1 gives 0.
		return (int) (startChannel - diff * factor);
	}
	
	public static class HighlightStyle {
		private Color color = HIGHLIGHT_COLOR;
		private int width = 1;
		
		public Color getColor() {
			return color;
		}
		public HighlightStyle setColor(Color color) {
			this.color = color;
			return this;
		}
		public int getWidth() {
			return width;
		}
		public HighlightStyle setWidth(int width) {
			this.width = width;
			return this;
		}
	}
}
