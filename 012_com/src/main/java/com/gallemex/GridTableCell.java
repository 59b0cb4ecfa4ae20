/*
 * Paints one grid cell that shows whatever component the owner host supplies: it draws the
 * inherited background and the table's grid lines, then stamps the component through the inherited
 * renderer pane inside the insets and the table's margins. Nothing is painted while the host
 * supplies no component. Both painting methods shift by the inherited offsets and shift back, so
 * the graphics origin is unchanged afterwards.
 */
package com.gallemex;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

class GridTableCell extends CellPainter
{
	private GridTable table;

	public GridTableCell(GridTable.GridTableHost host)
	{
		super(host);
		// The cast needs the host's table to be a GridTable; any other JComponent fails here with
		// a ClassCastException.
		table = (GridTable) host.getTable();
		setOpaque(false);
	}

	public void paintComponent(Graphics graphics)
	{
		Component component = owner.getPopupComponent();

		if (component != null)
		{
			paintGridLines(graphics);
			graphics.translate(offsetX, offsetY);

			Insets insets = getInsets();

			int columnMargin = table.getColumnModel().getColumnMargin();
			int rowMargin = table.getRowMargin();

			// Width and height leave out the insets, the margin and one pixel; the x and y below
			// add one pixel and half the margin. Example: size 100x20, zero insets and margins of
			// 1 give bounds 98x18 drawn at (1, 1), since 1 / 2 is 0.
			component.setBounds(0, 0, size.width - insets.left - insets.right - columnMargin - 1, size.height - insets.top - insets.bottom - rowMargin - 1);
			rendererPane.paintComponent(graphics, component, this, insets.left + 1 + columnMargin / 2, insets.top + 1 + rowMargin / 2, component.getWidth(), component.getHeight(), true);

			graphics.translate(-offsetX, -offsetY);
		}
	}

	protected void paintGridLines(Graphics graphics)
	{
		Insets insets = getInsets();

		super.paintBackground(graphics);

		graphics.translate(offsetX, offsetY);

		if (table.getShowVerticalLines())
		{
			graphics.setColor(table.getGridColor());
			graphics.fillRect(insets.left, insets.top, 1, size.height - insets.top - insets.bottom);
			graphics.fillRect(size.width - 1 - insets.right, insets.top, 1, size.height - insets.top - insets.bottom);
		}

		if (table.getShowHorizontalLines())
		{
			graphics.setColor(table.getGridColor());
			graphics.fillRect(insets.left, insets.top, size.width - insets.left - insets.right, 1);
			graphics.fillRect(insets.left, size.height - insets.bottom - 1, size.width - insets.left - insets.right, 1);
		}

		graphics.translate(-offsetX, -offsetY);
	}
}
