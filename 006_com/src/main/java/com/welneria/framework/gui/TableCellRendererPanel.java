/*
 * Table cell renderer built as a panel. Each call has a DefaultTableCellRenderer resolve the
 * colours and focus border for the cell's selection and focus state, copies them onto this panel,
 * and passes the colours to hooks that subclasses override for their child components. One panel
 * instance serves every cell, so all per-cell state must be set again on each call.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * <p>
 * Panel based table cell renderer. Colors and border are taken from a {@link DefaultTableCellRenderer}; repaints and
 * property change notifications are suppressed.
 * </p>
 */
public class TableCellRendererPanel extends JPanel implements TableCellRenderer {

	private DefaultTableCellRenderer delegate = new DefaultTableCellRenderer();

	public TableCellRendererPanel() {
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (SwingUtils.isWindows()) {
			// Only painted opaque when selected.
			setOpaque(isSelected);
		}
		else {
			setOpaque(true);
		}
		// Called only to set the delegate's colours and border; the component it returns is
		// discarded.
		delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Color bgcolor = delegate.getBackground();
		setBackground(bgcolor);
		applyBackground(bgcolor);
		applyForeground(delegate.getForeground());

		setBorder(delegate.getBorder());

		return this;
	}

	/**
	 * Hook for colouring child components to match the cell; the panel's own background is already
	 * set.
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
	 * This covers the protected Object variant as well, so no property change listener on this
	 * panel is ever notified.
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
