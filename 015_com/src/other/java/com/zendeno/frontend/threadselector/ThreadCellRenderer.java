/*
 * Renders the thread chooser's rows (the "all" entry, thread groups and threads) and draws tree
 * connector lines to the left of each row's icon. ThreadComboModel.getElementAt sets firstRow and
 * lastChild on this shared renderer just before a row is fetched, so those fields describe
 * whichever element was fetched last. The combo's own display area (index -1) shows the thread
 * name with its group and the bare icon. List rows after the first get an indent icon that paints
 * the lines and then the chosen icon.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.SizeConstants;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.core.threads.ThreadState;
import com.zendeno.frontend.DialogUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class ThreadCellRenderer extends com.welneria.framework.gui.list.ListItemRenderer
{
	public static final Icon groupIcon = DialogUtil.loadIcon("selector_group_16.png");
	public static final ImageIcon threadIcon = DialogUtil.loadIcon("selector_thread_16.png");
	private static final Icon deadThreadIcon = DialogUtil.loadIcon("selector_thread_dead_16.png");

	private static final int iconSize = 16;
	/**
	 * With 16-pixel icons, indentWidth is 16 - 4 = 12 and connectorOffset is 8 - 1 = 7.
	 */
	private static final int indentWidth = iconSize - iconSize / 4;
	private static final int markerOffset = 3;
	private static final int connectorOffset = iconSize / 2 - 1;

	public static final String ALL_GROUPS_LABEL = "All thread groups";
	private static final Icon markedIcon = DialogUtil.loadIcon("thread_marked.png");
	private static final int rowHeight = SizeConstants.ROW_HEIGHT + 2;

	private boolean firstRow = false; // row belongs to the last group
	private boolean lastChild = false; // last thread in group
	private IndentIcon indentIcon;
	private boolean threadRow = false; // false for group rows
	private ThreadComboModel model;
	private ColorBarIcon barIcon;
	private Icon currentIcon;

	public static String getDisplayText(Object element)
	{
		return buildDisplayText(element, true);
	}

	/**
	 * With withGroup set, a thread reads like "worker [main]". Elements that are neither a group
	 * nor a thread render as a single space.
	 */
	private static String buildDisplayText(Object element, boolean withGroup)
	{
		if (element == ThreadGroup.ALL_GROUPS)
			return ALL_GROUPS_LABEL;
		else if (element instanceof ThreadGroup)
			return ((ThreadGroup) element).getName();
		else if (element instanceof ThreadInfo)
		{
			ThreadInfo thread = (ThreadInfo) element;
			if (withGroup)
				return thread.getThreadName() + " [" + thread.getGroupName() + "]";
			else
				return thread.getThreadName();
		}
		else
			return " ";
	}

	public static Icon getIcon(Object element)
	{
		return getIconFor(element, true);
	}

	public static Icon getIconFor(Object element, boolean isMarked)
	{
		if (element instanceof ThreadInfo)
		{
			// The dead-thread icon is used only when isMarked is true and the thread has a
			// positive end time.
			if (isMarked && ((ThreadInfo) element).getThreadEndTime() > 0)
				return deadThreadIcon;
			return threadIcon;
		}
		else
			return groupIcon;
	}

	public ThreadCellRenderer(ThreadComboModel model)
	{
		super();
		this.model = model;
		indentIcon = new IndentIcon();
		barIcon = new ColorBarIcon(null, Color.BLACK);
		putClientProperty("preventPureStroke", true);
	}

	public void setFirstRow(boolean firstRow)
	{
		this.firstRow = firstRow;
	}

	public void setLastChild(boolean lastChild)
	{
		this.lastChild = lastChild;
	}

	@Override
	public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
	{
		if (list != null)
			super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
		threadRow = !(value instanceof ThreadGroup);
		// Only the combo's display area (index -1) adds the group name to a thread's text.
		String text = buildDisplayText(value, index == -1);
		// The model's marked thread always shows the marked icon, which takes precedence over a
		// state color bar.
		if (value instanceof ThreadInfo && model.getSelectedThread() == value)
			currentIcon = markedIcon;
		else
		{
			ThreadState threadState = value instanceof ThreadInfo ? model.getThreadState((ThreadInfo) value) : null;
			if (threadState != null)
			{
				barIcon.setThreadState(threadState);
				currentIcon = barIcon;
			}
			else
				currentIcon = getIconFor(value, model.isAllowAll());
		}
		// Index 0 (the "all" entry) and -1 show the icon directly. Every other row shows the
		// indent icon, which paints currentIcon itself.
		if (index <= 0)
			setIcon(currentIcon);
		else
			setIcon(indentIcon);
		setText(text);
		return this;
	}

	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		size.height = rowHeight;
		return size;
	}

	private class IndentIcon implements Icon
	{
		public int getIconWidth()
		{
			// In tree mode a thread row is 12 + 16 + 16 = 44 pixels wide and a group row is 12 +
			// 16 = 28. In flat mode a thread row is 32.
			return getIndent() + iconSize + (threadRow ? iconSize : 0);
		}

		public int getIconHeight()
		{
			return rowHeight;
		}

		public void paintIcon(Component comp, Graphics g, int x, int y)
		{
			Color oldColor = g.getColor();
			g.setColor(Color.DARK_GRAY);
			// Vertically centers the inner icon by taking half of the height difference, rounded
			// down.
			int iconOffset = (int) Math.floor(0.5 * (getIconHeight() - currentIcon.getIconHeight()));
			if (threadRow)
				paintThreadRow(comp, g, x, y, iconOffset);
			else
				paintGroupRow(comp, g, x, y, iconOffset);
			g.setColor(oldColor);
		}

		private void paintThreadRow(Component comp, Graphics g, int x, int y, int iconOffset)
		{
			// A vertical line at x + 3 carries the outer group connector down past the threads,
			// except in the last group, where that connector has already ended.
			if (!firstRow)
			{
				int lineX = x + markerOffset;
				g.drawLine(lineX, y, lineX, y + getIconHeight());
			}
			int indent = getIndent();
			// The thread branch starts at indent + 7 (19 in tree mode) and runs 9 pixels right. It
			// stops at mid-height for the group's last child.
			drawBranch(g, x, y, indent + connectorOffset, indentWidth - markerOffset, lastChild);
			currentIcon.paintIcon(comp, g, indent + iconSize, iconOffset);
		}

		private int getIndent()
		{
			return model.isFlat() ? 0 : indentWidth;
		}

		private void paintGroupRow(Component comp, Graphics g, int x, int y, int iconOffset)
		{
			// A group branch sits at x + 3. For the last group (firstRow) it ends at mid-height,
			// closing the tree.
			drawBranch(g, x, y, markerOffset, indentWidth - markerOffset, firstRow);
			currentIcon.paintIcon(comp, g, indentWidth, iconOffset);
		}

		/**
		 * Draws a vertical line from the top down to mid-height when terminating, or the full row
		 * height otherwise, and then a horizontal line of length endX at mid-height.
		 */
		private void drawBranch(Graphics g, int x, int y, int startX, int endX, boolean terminating)
		{
			int lineX = x + startX;
			int h = getIconHeight();
			int offset = (int) Math.floor(0.5 * h);
			int lineY = y + offset;
			g.drawLine(lineX, y, lineX, terminating ? lineY : (y + h));
			g.drawLine(lineX, lineY, lineX + endX, lineY);
		}
	}
}
