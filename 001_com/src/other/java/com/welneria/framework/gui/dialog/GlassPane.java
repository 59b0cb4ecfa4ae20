/*
 * Draws a translucent dark layer over a window with the dialog contents centred on it, at most 80%
 * of the layer's width. It registers empty mouse listeners on itself, so mouse clicks and moves
 * are delivered to the layer rather than the components below. Its content panel is a focus cycle
 * root that hands key events to the wrapped contents. Showing the layer removes the root pane's
 * default button and moves focus into the content; hiding it puts that button back.
 */
package com.welneria.framework.gui.dialog;

import com.install4j.runtime.beans.LazyUiManagerColor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

class GlassPane extends JComponent implements MouseListener, MouseMotionListener {
	private static class ContentPanel extends JPanel {
		@Override
		public Container getFocusCycleRootAncestor() {
			// Reports no enclosing focus cycle above this panel, which is itself made a focus
			// cycle root below.
			return null;
		}

		private JComponent wrapped;


		private ContentPanel(JComponent contents) {
			this.wrapped = contents;
			setFocusCycleRoot(true);
			setLayout(new BorderLayout());
			add(contents, "Center");
			// The border colour comes from the look-and-feel key for active internal frame titles,
			// and the width from the matching border-width key.
			setBorder(new LineBorder(new LazyUiManagerColor("InternalFrame.activeTitleBackground"), UIManager.getInt("InternalFrame.borderWidth")));
		}

		@Override
		protected void processKeyEvent(KeyEvent e) {
			// Key events on the panel go straight to the wrapped contents instead of being
			// processed here.
			wrapped.dispatchEvent(e);
		}
	}
	private JRootPane rootPane;
	/**
	 * The root pane's default button while the layer is shown; restored on hide.
	 */
	private JButton savedDefaultButton;
	private ContentPanel content;

	public GlassPane(JRootPane rootPane, JComponent contents) {
		this.rootPane = rootPane;
		addMouseListener(this);
		addMouseMotionListener(this);
		// A single growing cell, so the content's alignment constraint below can centre it.
		setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
		this.content = new ContentPanel(contents);
		add(content, "align 50% 50%, wmax 80%");
	}
	@Override
	public void setBounds(int x, int y, int width, int height) {
		// The relayout is skipped when the bounds are unchanged.
		if (getX() != x || getY() != y || getWidth() != width || getHeight() != height) {
			super.setBounds(x, y, width, height);
			invalidate();
			validate();
			invalidate();
			validate();
		}
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		// Alpha 100 of 255 covers the window with black at about 39% opacity; super.paint then
		// draws the content on top.
		g2d.setColor(new Color(0, 0, 0, 100));
		g2d.fillRect(0, 0, getWidth(), getHeight());
		super.paint(g);
	}


	/**
	 * These handlers are empty because registering them is what stops mouse events at the layer.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mouseDragged(MouseEvent e) {}

	@Override
	public void mouseMoved(MouseEvent e) {}

	@Override
	public void setVisible(boolean aFlag) {
		if (aFlag) {
			suspendDefaultButton();
		} else {
			// Hiding restores whatever was the default when the layer was last shown, including
			// null.
			rootPane.setDefaultButton(savedDefaultButton);
		}
		super.setVisible(aFlag);
	}

	private void suspendDefaultButton() {
		savedDefaultButton = rootPane.getDefaultButton();
		rootPane.setDefaultButton(null);
		// Focus is requested later on the event dispatch thread, after the layer has become
		// visible.
		SwingUtilities.invokeLater(() -> content.requestFocusInWindow());
	}
	
}
