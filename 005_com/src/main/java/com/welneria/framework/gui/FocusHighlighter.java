/*
 * Draws a temporary rectangle outline around a component by replacing the window's glass pane with
 * one that runs a list of painters. The first time a root pane is highlighted, its glass pane is
 * stored as a client property under ORIGINAL_GLASS_PANE_KEY so clearHighlight can restore it. An
 * animated highlight is driven by FadeAnimator: each frame repaints the outline in a colour
 * blended between the component's background and the style colour, and the finish callback clears
 * it. A non-animated highlight stays until clearHighlight is called. highlightFocusOwner outlines
 * the focus owner, or its scroll pane when the owner sits in one.
 */
package com.welneria.framework.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class FocusHighlighter {
	
	private static final String ORIGINAL_GLASS_PANE_KEY = "originalGlassPane";

	private static final Color HIGHLIGHT_COLOR = Color.GREEN;
	private static final HighlightStyle DEFAULT_STYLE = new HighlightStyle();
	
	private static interface Painter {
		void paint(Graphics2D g);
	}
	
	public static class HighlightStyle {
		private Color color = HIGHLIGHT_COLOR;
		private int strokeWidth = 1;
		
		public Color getColor() {
			return color;
		}
		public HighlightStyle setColor(Color color) {
			this.color = color;
			return this;
		}
		public int getStrokeWidth() {
			return strokeWidth;
		}
		public HighlightStyle setStrokeWidth(int strokeWidth) {
			this.strokeWidth = strokeWidth;
			return this;
		}
	}
	
	public static void highlightFocusOwner() {
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focusOwner instanceof JComponent) {
			highlight(findHighlightTarget((JComponent)focusOwner));
		}
	}

	/**
	 * When the component is the view of a viewport, its grandparent is the JScrollPane, and the
	 * scroll pane is outlined instead.
	 */
	private static JComponent findHighlightTarget(final JComponent component) {
		Component parent = component.getParent();
		Component parentParent = parent.getParent();
		if (parentParent instanceof JScrollPane) {
			return (JComponent)parentParent;
		}
		return component;
	}
	
	public static void highlight(JComponent component) {
		highlight(component, DEFAULT_STYLE, true);
	}
	
	public static void highlight(JComponent component, HighlightStyle style, boolean animate) {
		highlightWithBounds(component, style, animate, null);
	}
	
	public static void highlightWithBounds(final JComponent component, final HighlightStyle style, boolean animate, final Rectangle bounds) {
		if (animate) {
			new FadeAnimator(new FadeAnimator.FadeListener() {
		
				@Override
				public void onFrame(final float f) {
					// Passing true clears earlier painters, so each frame replaces the previous
					// outline instead of stacking on it; the non-animated path passes false and
					// adds to any painters already present.
					paintHighlight(component, f, style, bounds, true);
				}
		
				@Override
				public void onFinished() {
					clearHighlight(component.getRootPane());
				}
			}, 0, 50, 500);
		}
		else {
			paintHighlight(component, 1, style, bounds, false);
		}
	}

	/**
	 * Null bounds mean the component's visible rectangle; either way the bounds are converted into
	 * glass pane coordinates before painting.
	 */
	private static void paintHighlight(final JComponent component, final float f, final HighlightStyle style, Rectangle bounds, boolean paintOtherPainters) {
		if (bounds == null) {
			bounds = component.getVisibleRect();
		}
		
		final JRootPane rootPane = component.getRootPane();
		
		Component glassPane = rootPane.getGlassPane();
		if (glassPane == null) {
			System.err.println("no glass pane");
			return;
		}
		
		final Rectangle bounds2 = SwingUtilities.convertRectangle(component, bounds, glassPane);
		
		Painter p = new Painter() {
	
			@Override
			public void paint(final Graphics2D g) {
				boolean hasLeftBorder = hasLeftBorder(component);
				
				int inset = computeHighlightInset(style, component, hasLeftBorder);
				
				// A bordered component fades from its parent's background, an unbordered one from
				// its own.
				Color bg = hasLeftBorder ? component.getParent().getBackground() : component.getBackground();
				
				Color origColor = g.getColor();
				Stroke origStroke = g.getStroke();
				
				Color color = blendColor(f, bg, style.getColor());
				
				g.setStroke(new BasicStroke(style.getStrokeWidth()));
				g.setColor(color);
				// drawRect covers width + 1 pixels, hence the -1; e.g. bounds x 10, width 100 and
				// inset 1 give x 9 and width 101, covering pixels 9 to 110, one pixel outside each
				// edge of 10 to 109.
				g.drawRect(bounds2.x - inset, bounds2.y - inset, bounds2.width - 1 + inset * 2, bounds2.height - 1 + inset * 2);
				
				g.setColor(origColor);
				g.setStroke(origStroke);
			}
		};
		
		HighlightGlassPane hgp;
		if (glassPane instanceof HighlightGlassPane) {
			hgp = (HighlightGlassPane)glassPane;
		}
		else {
			// Reached only when the current glass pane is not already a highlight pane, so the
			// stored original is never overwritten by a highlight pane.
			rootPane.putClientProperty(ORIGINAL_GLASS_PANE_KEY, glassPane);
			
			hgp = new HighlightGlassPane();
			rootPane.setGlassPane(hgp);
		}
		
		if (paintOtherPainters) {
			hgp.clearPainters();
		}
		
		hgp.addPainter(p);
		// A newly shown glass pane paints itself; an already visible one needs an explicit repaint
		// to show the new painter.
		if (hgp.isVisible()) {
			hgp.repaint();
		}
		else {
			hgp.setVisible(true);			
		}
	}

	private static int computeHighlightInset(final HighlightStyle style, final JComponent component, final boolean hasLeftBorder) {
		int inset = 0;
		if (hasLeftBorder) {
			// Half the stroke, rounded up: stroke 1 gives 1, stroke 3 gives 2; components without
			// a left border get no inset.
			inset = (int)Math.ceil(style.getStrokeWidth() * 0.5);
			Window window = SwingUtilities.getWindowAncestor(component);
			if (component instanceof JPopupMenu && window.getType() == Window.Type.POPUP) {
				// A popup menu in a popup-type window gets a negative inset, so its outline is
				// drawn inside the bounds.
				inset = -inset;
			}
		}
		return inset;
	}

	public static void clearHighlight(JRootPane component) {
		if (component == null) {
			return;
		}
		
		Object value = component.getClientProperty(ORIGINAL_GLASS_PANE_KEY);
		// Only restores when an original was stored; the restored pane is hidden, and the stored
		// property is removed so a second call does nothing.
		if (value instanceof Component) {
			component.putClientProperty(ORIGINAL_GLASS_PANE_KEY, null);
			component.setGlassPane((Component)value);
			((Component)value).setVisible(false);
		}
	}

	private static boolean hasLeftBorder(final JComponent component) {
		Border border = component.getBorder();
		return border != null && border.getBorderInsets(component).left > 0;
	}

	private static Color blendColor(float f, Color bg, Color hi) {
		
		return new Color(
				interpolate(hi.getRed(), bg.getRed(), f),
				interpolate(hi.getGreen(), bg.getGreen(), f),
				interpolate(hi.getBlue(), bg.getBlue(), f));
	}

	private static int interpolate(int hi, int bg, float f) {
		// f = 1 yields the highlight value, f = 0 the background; e.g. bg 200, hi 0, f 0.25 gives
		// 200 - 200 * 0.25 = 150.
		return (int)(bg - (bg - hi) * f);
	}
	
	/**
	 * Paints nothing of its own; it runs the painters in the order they were added.
	 */
	private static class HighlightGlassPane extends JComponent {
		private List<Painter> painters = new ArrayList<FocusHighlighter.Painter>();
		
		public void addPainter(Painter painter) {
			this.painters.add(painter);
		}
		
		public void clearPainters() {
			painters.clear();
		}
		
		@Override
		protected void paintComponent(final Graphics g) {
			for (Painter painter : painters) {
				painter.paint((Graphics2D)g);
			}
		}
	}
}
