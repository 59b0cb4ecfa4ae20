/*
 * Draws thread selector rows: static helpers build label text and pick icons, and one instance
 * renders every row of a ThreadGroupListModel. The model sets firstRow and lastRow as each row is
 * fetched; customizeStyledLabel then picks the text, stores the row's real icon in the icon field
 * and, for list rows after the first, installs the indent icon. That icon paints tree connector
 * lines and then the stored icon, and both it and the label use a fixed height of text height plus
 * 2.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.GuiUtil;
import com.welneria.framework.gui.IconContainer;
import com.welneria.framework.gui.IconVariant;
import com.welneria.framework.gui.LabelMetrics;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ThemedIcon;
import com.welneria.framework.gui.list.StyledCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.session.Session;
import com.zendeno.core.settings.ThreadFilter;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.core.threads.ThreadStateInfo;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.windows.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JList;

public class ThreadListCellRenderer extends StyledCellRenderer
{
	public static final ThemedIcon groupIcon=Dialogs.getIcon("selector_group.svg");
	public static final ThemedIcon threadIcon=Dialogs.getIcon("selector_thread.svg").derive(IconVariant.ACTIVE);
	private static final Icon finishedIcon=threadIcon.derive(IconVariant.INACTIVE);

	private static final int ICON_WIDTH=16;
	private static final int INDENT=12;
	private static final int SMALL_GAP=3;
	private static final int GAP=7;

	public static final String allGroupsLabel=Messages.getString("all.thread.groups.label");
	private ThreadIndentIcon indentIcon;
	private Icon icon;

	public static String getLabelText(Object item, ThreadFilter filter, boolean styled)
	{
		// Always uses the editor form, which appends the group name to real threads.
		return buildLabelText(item, true, filter, styled);
	}

	private static String buildLabelText(Object obj, boolean editor, ThreadFilter filter,
			boolean styled)
	{
		// Checked by identity first, because the sentinel is a plain Object.
		if (obj==ThreadGroup.NO_GROUP)return allGroupsLabel;
		if (obj instanceof ThreadGroup)
		{
			ThreadGroup group=(ThreadGroup)obj;
			return StyledLabelUtil.escape(group.getName(), styled);
		}

		else if (obj instanceof ThreadInfo)
		{
			ThreadInfo threadInfo=(ThreadInfo)obj;
			return getThreadText(threadInfo, editor, filter, styled);
		}
		else return " ";
	}

	public static String getThreadText(ThreadInfo threadInfo, boolean editor, ThreadFilter filter,
			boolean styled)
	{
		StringBuilder sb=new StringBuilder();
		appendThreadText(threadInfo, editor, filter, styled, sb);
		return sb.toString();
	}

	public static void appendThreadText(ThreadInfo threadInfo, boolean editor, ThreadFilter filter,
			boolean styled, StringBuilder sb)
	{
		// Example, unstyled, ids shown, editor form: thread "main" with id 1 in group "system"
		// gives "main (1) [system]". Aggregate and virtual threads get neither suffix; in styled
		// mode the names are escaped and each suffix sits in an opened and closed style block.
		sb.append(StyledLabelUtil.escape(threadInfo.getThreadName(), styled));
		if (filter!=null && filter.isShowThreadIds() && !threadInfo.isVirtual() && !threadInfo.isAggregate())
		{
			sb.append(" ");
			if (styled)sb.append("{");
			sb.append("(");
			sb.append(threadInfo.getThreadId());
			sb.append(")");
			if (styled)StyledLabelUtil.endStyle(sb);
		}
		if (editor && !threadInfo.isAggregate() && !threadInfo.isVirtual())
		{
			sb.append(" ");
			if (styled)sb.append("{");
			sb.append("[");
			sb.append(StyledLabelUtil.escape(threadInfo.getGroupName(), styled));
			sb.append("]");
			if (styled)StyledLabelUtil.endStyle(sb);
		}
	}

	public static Icon getIcon(Object item)
	{
		return getIconForItem(item, true);
	}

	public static Icon getIconForItem(Object item, boolean forceGroupIcon)
	{
		if (item instanceof ThreadInfo)
		{
			ThreadInfo threadInfo=(ThreadInfo)item;
			return getThreadIcon(forceGroupIcon, threadInfo);
		}
		return groupIcon;
	}

	public static Icon getThreadIcon(boolean forceGroupIcon, ThreadInfo threadInfo)
	{
		// When the flag is set, threads with an end time above 0 get the inactive finished icon;
		// otherwise aggregates get the group icon and all other threads the thread icon.
		if (forceGroupIcon && threadInfo.getThreadEndTime()>0)return finishedIcon;
		else if (threadInfo.isAggregate())return groupIcon;
		else return threadIcon;
	}

	private boolean firstRow=false;
	private boolean lastRow=false;
	private boolean indented=false;
	private ThreadGroupListModel groupModel;
	private ThreadStateIcon stateIcon;

	public ThreadListCellRenderer(ThreadGroupListModel groupModel)
	{
		this.groupModel=groupModel;
		this.indentIcon=new ThreadIndentIcon();
		this.stateIcon=new ThreadStateIcon(null, Color.BLACK);

		putClientProperty("preventPureStroke", true);
	}

	public void setFirstRow(boolean firstRow)
	{
		this.firstRow=firstRow;
	}

	public void setLastRow(boolean lastRow)
	{
		this.lastRow=lastRow;
	}

	@Override
	protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
	{
		// With a null list the base class styling is skipped and only text and icon are set.
		if (list!=null)super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);

		// Every value except a ThreadGroup or an aggregate ThreadInfo counts as indented, the
		// sentinel included.
		this.indented=!(value instanceof ThreadGroup)
				&& (!(value instanceof ThreadInfo) || !((ThreadInfo)value).isAggregate());

		Session session=groupModel.getSession();
		// Index -1 is the combo box editor, which gets the editor text with the group name.
		String text=buildLabelText(value, index==-1, session!=null?session.getThreadFilter():null, true);

		ThreadStateInfo stateInfo=value instanceof ThreadInfo
				? groupModel.getThreadState((ThreadInfo)value)
				: null;
		// A known thread state swaps the item icon for the shared state icon, reconfigured for
		// this row.
		if (stateInfo!=null)
		{
			stateIcon.setState(stateInfo);
			icon=stateIcon;
		}
		else icon=getIconForItem(value, groupModel.isGrouping());

		// list rows get the tree connector icon, the combo box editor (index -1) and the first row the plain icon
		if (index<=0)
			setIcon(icon);
		else
		{
			setIcon(indentIcon);
		}

		StyledLabelBuilder.setStyledText(this, text);
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension preferredSize=super.getPreferredSize();
		// A fixed height keeps all rows equal and matches the indent icon's height.
		preferredSize.height=getRowHeight();
		return preferredSize;
	}

	private int getRowHeight()
	{
		return LabelMetrics.getTextHeight()+2;
	}

	// Paints tree connector lines in front of the current item icon
	private class ThreadIndentIcon implements IconContainer, Icon
	{
		@Override
		public Iterable<? extends IconContainer.IconRef> getIconRefs()
		{
			// Exposes the renderer's icon field through a getter and setter so the icon container
			// can reach or replace the wrapped icon.
			return Collections.singleton(new IconContainer.AccessorIconRef(() -> icon, v -> icon=v));
		}

		@Override
		public int getIconWidth()
		{
			// Before scaling, an indented row with idle groups shown is 12+16+16=44 wide; a plain
			// row with idle groups hidden is 16.
			return GuiUtil.scale(getIndent()+ICON_WIDTH+(indented?ICON_WIDTH:0));
		}

		private int getIndent()
		{
			return groupModel.isHideIdleGroups()?0:INDENT;
		}

		@Override
		public int getIconHeight()
		{
			return getRowHeight();
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Color saved=g.getColor();
			g.setColor(c.getForeground());

			// Centers the item icon vertically: a 16 high icon in an 18 high row gives an offset
			// of 1.
			int iconY=(int)Math.floor(0.5*(getIconHeight()-icon.getIconHeight()));

			if (indented)
				paintChildIcon(c, g, x, y, iconY);
			else
				paintPlainIcon(c, g, x, y, iconY);
			g.setColor(saved);
		}

		private void paintChildIcon(Component c, Graphics g, int x, int y, int iconY)
		{
			// The outer vertical line is left out for rows with firstRow set, those from the last
			// group on.
			if (!firstRow)
			{
				int vLineX=x+GuiUtil.scale(SMALL_GAP);
				g.drawLine(vLineX, y, vLineX, y+getIconHeight());
			}

			int indent=getIndent();
			// The branch sits at the indent plus GAP and stops at mid-row on a group's last
			// thread.
			drawTreeLine(g, x, y, indent+GAP, 9, lastRow);
			icon.paintIcon(c, g, x+GuiUtil.scale(indent+ICON_WIDTH), iconY);
		}

		private void paintPlainIcon(Component c, Graphics g, int x, int y, int iconY)
		{
			// Here the line stops at mid-row when firstRow is set.
			drawTreeLine(g, x, y, SMALL_GAP, 9, firstRow);
			icon.paintIcon(c, g, x+GuiUtil.scale(INDENT), iconY);
		}

		// vertical line ends in the middle of the row if lastRow is set, then a horizontal branch to the right
		private void drawTreeLine(Graphics g, int x, int y, int hLineOffset, int hLineLength,
				boolean lastRow)
		{
			int vLineX=x+GuiUtil.scale(hLineOffset);
			int midY=y+(int)Math.floor(0.5*getIconHeight());
			g.drawLine(vLineX, y, vLineX, lastRow?midY:y+getIconHeight());
			g.drawLine(vLineX, midY, vLineX+GuiUtil.scale(hLineLength), midY);
		}
	}
}
