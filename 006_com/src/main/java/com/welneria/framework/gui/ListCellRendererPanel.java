/*
 * Base for list cell renderers built as panels. Each call has a DefaultListCellRenderer resolve
 * the colours and focus border for the cell's state, copies them onto this panel, and passes the
 * colours to hooks that subclasses override to colour their child components. One panel instance
 * is returned for every cell.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * <p>
 * Panel based list cell renderer. Colors and border are taken from a {@link DefaultListCellRenderer}; repaints and
 * property change notifications are suppressed.
 * </p>
 */
public abstract class ListCellRendererPanel extends JPanel implements ListCellRenderer {

	public static final int padding = 8;

	private DefaultListCellRenderer delegate = new DefaultListCellRenderer();

	protected ListCellRendererPanel() {

	}

	public Component getListCellRendererComponent(JList list, Object o, int i, boolean selected, boolean focused) {
		// The selection flag is adjusted before anything else, so the opacity and the delegate's
		// colours both follow the adjusted value.
		selected = isEffectivelySelected(selected, i);
		if (SwingUtils.isWindows()) {
			// Only painted opaque when selected.
			setOpaque(selected);
		}
		else {
			setOpaque(true);
		}
		// Called only for its side effect of setting the delegate's colours and border; the
		// component it returns is discarded.
		delegate.getListCellRendererComponent(list, o, i, selected, focused);
		Color bgcolor = delegate.getBackground();
		setBackground(bgcolor);
		applyBackground(bgcolor);
		applyForeground(delegate.getForeground());

		setBorder(delegate.getBorder());

		return this;
	}

	/**
	 * With the restriction on, a selected flag at index -1, which JComboBox uses when it paints
	 * its current value, is dropped: selected=true with i=-1 gives false, while i=0 keeps true.
	 */
	protected boolean isEffectivelySelected(boolean selected, int i) {
		return selected && (!isSelectionRestricted() || i > -1);
	}

	/**
	 * Subclasses return true to opt into that rule; by default every selected flag is kept as
	 * given.
	 */
	protected boolean isSelectionRestricted() {
		return false;
	}

	/**
	 * Hook for colouring child components; the panel's own background is already set before this
	 * runs.
	 */
	protected void applyBackground(Color bgcolor) {

	}

	protected void applyForeground(Color fgcolor) {

	}

	// repaint and property change notifications are no-ops for this renderer.
	public void repaint() {
	}

	public void repaint(long tm, int x, int y, int width, int height) {
	}

	public void repaint(Rectangle r) {
	}

	/**
	 * This covers the protected Object variant as well, so listeners on this panel receive no
	 * property change events.
	 */
	protected void firePropertyChange(String s, Object o, Object o1) {
	}

	public void firePropertyChange(String s, byte b, byte b1) {
	}

	public void firePropertyChange(String s, char c, char c1) {
	}

	public void firePropertyChange(String s, short s1, short s2) {
	}

	public void firePropertyChange(String s, int i, int i1) {
	}

	public void firePropertyChange(String s, long l, long l1) {
	}

	public void firePropertyChange(String s, float v, float v1) {
	}

	public void firePropertyChange(String s, double v, double v1) {
	}

	public void firePropertyChange(String s, boolean b, boolean b1) {
	}
}
