/*
 * A base for panel-based list cell renderers that takes its colors and border from a
 * DefaultListCellRenderer run on the same arguments, and passes the colors to subclass hooks.
 * Repaint and property-change notifications do nothing, since the panel is only used to paint
 * cells.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class ListCellRendererPanel extends JPanel implements ListCellRenderer {
	public static final int PADDING = 8;
	
	private DefaultListCellRenderer renderer = new DefaultListCellRenderer();
	
	protected ListCellRendererPanel() {}
	
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		isSelected = this.isCellSelected(isSelected, index);
		if(GuiUtil.isWindowsLaf()) {
			// Under the Windows look and feel only selected cells are opaque, so unselected cells
			// show the list's own background.
			setOpaque(isSelected);
		} else {
			setOpaque(true);
		}
		renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		Color background = renderer.getBackground();
		setBackground(background);
		onBackgroundChanged(background);
		onForegroundChanged(renderer.getForeground());
		setBorder(renderer.getBorder());
		return this;
	}
	
	protected boolean isCellSelected(boolean isSelected, int index) {
		// When requiresIndex is true, index -1, which a combo box uses for its display area, is
		// never drawn as selected.
		return isSelected && (!this.requiresIndex() || index > -1);
	}
	
	protected boolean requiresIndex() {
		return false;
	}
	
	protected void onBackgroundChanged(Color color) {}
	protected void onForegroundChanged(Color color) {}
	
	public void repaint() {}
	public void repaint(long tm, int x, int y, int width, int height) {}
	public void repaint(Rectangle r) {}
	
	protected void firePropertyChange(String x0, Object x1, Object x2) {}
	public void firePropertyChange(String x0, byte x1, byte x2) {}
	public void firePropertyChange(String x0, char x1, char x2) {}
	public void firePropertyChange(String x0, short x1, short x2) {}
	public void firePropertyChange(String x0, int x1, int x2) {}
	public void firePropertyChange(String x0, long x1, long x2) {}
	public void firePropertyChange(String x0, float x1, float x2) {}
	public void firePropertyChange(String x0, double x1, double x2) {}
	public void firePropertyChange(String x0, boolean x1, boolean x2) {}
}
