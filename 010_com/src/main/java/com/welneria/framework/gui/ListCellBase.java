package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Subclass that provides a default renderer.
 */
public abstract class ListCellBase extends JPanel implements ListCellRenderer
{
	public static final int GAP = 8;
	private DefaultListCellRenderer delegate;
	
	protected ListCellBase()
	{
		this.delegate = new DefaultListCellRenderer();
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus)
	{
		// Focus is derived from the adjusted selection. The list's cellHasFocus is dropped, so by
		// default focus shows only on selected cells.
		isSelected = isSelectionActive(isSelected, index);
		cellHasFocus = isFocusVisible(isSelected, index);
		
		setOpaque(true);
		// The delegate works out the colors and border for this list and state, and this panel
		// copies them.
		delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		Color bg = delegate.getBackground();
		setBackground(bg);
		// Hooks run after the panel's own background is set.
		applyBackground(bg);
		applyForeground(delegate.getForeground());
		setBorder(delegate.getBorder());
		return this;
	}

	/**
	 * Whether the cell is rendered as selected.
	 */
	protected boolean isSelectionActive(boolean isSelected, int index)
	{
		// When the renderer is index aware, index -1 (a combo box's display area) is never shown
		// as selected.
		return isSelected && (!isIndexAware() || index > -1);
	}

	/**
	 * Whether there is a focus on the row.
	 */
	protected boolean isFocusVisible(boolean isActive, int index)
	{
		return isActive;
	}
	
	/**
	 * Whether the index matters. By default, index awareness is off.
	 */
	protected boolean isIndexAware()
	{
		return false;
	}
	
	/**
	 *  Called with the native background color, right after it's applied
	 * to the instance.
	 */
	protected void applyBackground(Color bg)
	{
		// Intentionally blank.
	}
	
	/**
	 * Receives the delegate's foreground color.
	 */
	protected void applyForeground(Color bg)
	{
		// Intentionally blank.
	}
	
	/**
	 * As in DefaultListCellRenderer, repaints and property change events are dropped because the
	 * panel is used only to paint cells. Listeners on this panel get no events.
	 */
	@Override
	public void repaint()
	{
		// Intentionally blank.
	}
	
	@Override
	public void repaint(long tm, int x, int y, int width, int height)
	{
		// Intentionally blank.
	}

	@Override
	public void repaint(Rectangle r)
	{
		// Intentionally blank.
	}
	
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue)
	{
		// Intentionally blank.
	}
	
	@Override
	public void firePropertyChange(String propertyName, byte oldValue, byte newValue)
	{
		// Intentionally blank.
	}

	@Override
	public void firePropertyChange(String propertyName, char oldValue, char newValue)
	{
		// Intentionally blank.
	}

	@Override
	public void firePropertyChange(String propertyName, short oldValue, short newValue)
	{
		// Intentionally blank.
	}

	@Override
	public void firePropertyChange(String propertyName, int oldValue, int newValue)
	{
		// Intentionally blank.
	}

	@Override
	public void firePropertyChange(String propertyName, long oldValue, long newValue)
	{
		// Intentionally blank.
	}

	@Override
	public void firePropertyChange(String propertyName, float oldValue, float newValue)
	{
		// Intentionally blank.
	}

	@Override
	public void firePropertyChange(String propertyName, double oldValue, double newValue)
	{
		// Intentionally blank.
	}

	@Override
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
	{
		// Intentionally blank.
	}
}
