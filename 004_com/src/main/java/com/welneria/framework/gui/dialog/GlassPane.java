/*
 * Covers a window's root pane with a dimmed overlay that centres one content component, so the
 * component behaves as a modal panel. While the overlay is shown, its mouse listeners take the
 * clicks meant for the window beneath. The root pane's default button is set aside so Enter cannot
 * fire it. The inner ContentPanel takes focus and passes every key event to the content.
 */
package com.welneria.framework.gui.dialog;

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

	private JRootPane rootPane;
	/**
	 * Default button set aside while the overlay is visible; setVisible(false) puts it back.
	 */
	private JButton savedDefaultButton;
	private ContentPanel contentPanel;

	public GlassPane(JRootPane rootPaneParam, JComponent content) {

		rootPane = rootPaneParam;
		// Registering listeners, even empty ones, makes the glass pane consume mouse events, so
		// components underneath receive none.
		addMouseListener(this);
		addMouseMotionListener(this);
		// One growing cell; the content is centred in it and kept to at most 80% of the overlay
		// width.
		setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
		contentPanel = new ContentPanel(content);
		add(contentPanel, "align 50% 50%, wmax 80%");
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {
		// Lays out again only when the bounds really change; identical bounds skip even
		// super.setBounds.
		if (getX() != x || getY() != y || getWidth() != w || getHeight() != h) {
			super.setBounds(x, y, w, h);
			invalidate();
			validate();
			invalidate();
			validate();
		}
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		// Black at alpha 100 of 255, about 39% opaque, so the window shows through dimmed;
		// super.paint then draws the children on top.
		g2.setColor(new Color(0, 0, 0, 100));
		g2.fillRect(0, 0, getWidth(), getHeight());
		super.paint(g);
	}

	// MouseListener implementation

	@Override
	public void mouseClicked(MouseEvent e) { /* do nothing */ }

	@Override
	public void mousePressed(MouseEvent e) { /* do nothing */ }

	@Override
	public void mouseReleased(MouseEvent e) { /* do nothing */ }

	@Override
	public void mouseEntered(MouseEvent e) { /* do nothing */ }

	@Override
	public void mouseExited(MouseEvent e) { /* do nothing */ }

	// MouseMotionListener implementation

	@Override
	public void mouseDragged(MouseEvent e) { /* do nothing */ }

	@Override
	public void mouseMoved(MouseEvent e) { /* do nothing */ }

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			suspendDefaultButton();
		} else {
			// Restores whatever the last show saved; hiding before any show sets the default
			// button to null.
			rootPane.setDefaultButton(savedDefaultButton);
		}
		super.setVisible(visible);
	}

	private void suspendDefaultButton() {
		savedDefaultButton = rootPane.getDefaultButton();
		rootPane.setDefaultButton(null);
		// Deferred so the request runs after super.setVisible has made the pane showing.
		SwingUtilities.invokeLater(() -> contentPanel.requestFocusInWindow());
	}

	/*
	 * Special JPanel implementation that forwards all key events to
	 * 'content', prevents that parent components can handle any key events.
	 */
	private static class ContentPanel extends JPanel {

		private JComponent content;

		/**
		 * Returning null, together with setFocusCycleRoot(true), keeps Tab traversal inside this
		 * panel.
		 */
		@Override
		public Container getFocusCycleRootAncestor() {
			// make focus traversal independent from parent
			return null;
		}

		private ContentPanel(JComponent content) {
			this.content = content;
			setFocusCycleRoot(true);
			setLayout(new BorderLayout());
			add(content, BorderLayout.CENTER);
			setBorder(new LineBorder(
					UIManager.getColor("InternalFrame.activeTitleBackground"),
					UIManager.getInt("InternalFrame.borderWidth")));
		}

		@Override
		protected void processKeyEvent(KeyEvent e) {
			// Every key event goes to content instead of normal processing, so no ancestor's key
			// bindings see it.
			content.dispatchEvent(e);
		}
	}
}
