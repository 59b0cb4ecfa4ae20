package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Panel that provides a default table renderer.
 */
public class TableCellPanel extends JPanel implements TableCellRenderer
{
    /**
     * One delegate per panel, reused for every cell.
     */
    private DefaultTableCellRenderer delegate = new DefaultTableCellRenderer();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		setOpaque(true);
		// Selection and focus are passed through unchanged.
		delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Color bg = delegate.getBackground();
		setBackground(bg);
		// Hooks run after the panel's own background is set.
		applyBackground(bg);
		applyForeground(delegate.getForeground());
		setBorder(delegate.getBorder());
		return this;
	}

	/**
	 * Called with the renderer's background color after it is applied to this panel.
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
	 * As in DefaultTableCellRenderer, repaints are dropped because the panel only paints cells.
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
	
	/**
	 * Property change events are dropped as well, so listeners on this panel get no events.
	 */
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
