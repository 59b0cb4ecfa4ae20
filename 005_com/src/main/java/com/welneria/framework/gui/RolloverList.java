/*
 * Navigation list that paints selected and rollover rows as rounded backgrounds and can lock the
 * rollover highlight on one row. The helper built in createNavigationHelper shares the lockedRow
 * field with the list. While lockedRow is not -1, rollover changes are ignored and hit-testing
 * returns the locked row. Subclasses hear about rollover changes through onRolloverRowChanged,
 * which the helper calls on mouse moves and exits. A lock is set through onLockedRowChanged and
 * released by clearRollover.
 */
package com.welneria.framework.gui;

import com.jidesoft.navigation.NavigationList;
import com.jidesoft.swing.NavigationComponentHelper;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;

public class RolloverList extends NavigationList
{
	private NavigationListHelper rolloverHelper;
	/**
	 * -1 means no lock; any other value pins the highlight and row hit-testing to that row.
	 */
	private int lockedRow = -1;
	
	public RolloverList()
	{
		super();
		disableExpandedTip();
	}
	public RolloverList(DefaultListModel listModel)
	{
		super(listModel);
		disableExpandedTip();
	}
	
	private void disableExpandedTip()
	{
		setExpandedTip(false);
	}
	
	protected void onLockedRowChanged(int rollOverRowIndex)
	{
		lockedRow = rollOverRowIndex;
	}
	
	public void clearRollover()
	{
		// The lock is released first, because the helper's setRolloverRow ignores changes while a
		// row is locked.
		lockedRow = -1;
		rolloverHelper.setRolloverRow(-1);
	}
	
	protected void adjustRowBounds(Rectangle rowBounds)
	{
	}
	
	@Override
	public void repaint(long tm, int x, int y, int width, int height)
	{
		// Every repaint area grows by 2 pixels on each side, e.g. (10,10,50,20) becomes
		// (8,8,54,24).
		super.repaint(tm, x-2, y-2, width+4, height+4);
	}
	
	protected NavigationComponentHelper createNavigationHelper()
	{
		rolloverHelper = new NavigationListHelper(this) {
			@Override
			public void setRolloverRow(int rowIndex)
			{
				if (lockedRow == -1)
				{
					super.setRolloverRow(rowIndex);
				}
			}
			@Override
			public Rectangle getRowBounds(int row)
			{
				// -1 means no row, so null is returned without asking the superclass. Other bounds
				// pass through adjustRowBounds, which does nothing unless a subclass overrides it.
				if (row == -1)
				{
					return null;
				}
				Rectangle bounds = super.getRowBounds(row);
				adjustRowBounds(bounds);
				return bounds;
			}
			
			protected void paintSelectedRow(final Graphics g,
											final JComponent list,
											final int rowIndex
											)
			{
				final Rectangle rowBounds = getRowBounds(rowIndex);
				SwingUtils.paintRoundedBackground (g, false, rowBounds, list.hasFocus());
			}
			protected void paintRolloverRow(final Graphics g, 
											final JComponent list,
											final int rowIndex
											)
			{
				final Rectangle rowBounds = getRowBounds(rowIndex);
				SwingUtils.paintRoundedBackground (g, true, rowBounds, list.hasFocus());
			}
			
			@Override
			public void mouseMoved(MouseEvent event)
			{
				super.mouseMoved(event);
				updateLockedRow();
			}

			@Override
			public void mouseExited(MouseEvent event)
			{
				super.mouseExited(event);
				// If the pointer leaves while a row is locked, the locked row is set again through
				// the superclass, bypassing the lock check in the overridden setRolloverRow.
				if (lockedRow > -1)
				{
					super.setRolloverRow(lockedRow);
				}
				else
				{
					updateLockedRow();
				}
			}
			private void updateLockedRow()
			{
				onRolloverRowChanged(getRolloverRow());
			}
			@Override
			public int rowAtPoint(Point point)
			{
				if (lockedRow > -1)
				{
					return lockedRow;
				}
				return super.rowAtPoint(point);
			}
		};
		return rolloverHelper;
	}
	
	public void replaceModel (DefaultListModel newModel)
	{
		// Rollover and selection are cleared before the swap, so no old row index carries over to
		// the new model. If a row is locked, the override ignores this rollover reset.
		rolloverHelper.setRolloverRow(-1);
		clearSelection();
		setModel(newModel);
	}
	
	public void setRowRenderer (ListCellRenderer newRenderer)
	{
		setCellRenderer(newRenderer);
	}
	
	protected void onRolloverRowChanged(int rowIndex)
	{
	}
}
