/*
 * Draws each row of a list as a styled label whose icon is a blank spacer followed by an optional
 * node icon, with the spacer width giving the indentation. Thread records get the thread icon and
 * their string form. Call tree entries get their icon and text from CallTreeIconProvider and
 * EntryFormatter, using the ClassInfo looked up in the session view. Any other value, such as a
 * summary string, is drawn taller and shifted further right. The selection look comes from the
 * owning ExecutionSiteRenderer, not from the list.
 */
package com.zendeno.frontend.calltree;

import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.ui.tree.EntryFormatter;
import com.zendeno.frontend.ui.tree.support.ThreadDisplayUtil;
import com.sylanex.ui.widgets.support.StyledValue;
import com.sylanex.ui.widgets.CompositeIcon;
import com.sylanex.widgets.SizedIcon;
import com.sylanex.ui.widgets.StyledTextUtil;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;

public class NodeStyledRenderer extends StyledListCellRenderer
{

	private static final CallTreeIconProvider iconFactory = new CallTreeIconProvider();


	/**
	 * Caps the indentation depth: row 25 is indented like row 10, which is 100 pixels.
	 */
	private static final int MAX_DEPTH = 10;
	private ExecutionSiteRenderer context;
	private SizedIcon spacer;
	/**
	 * Installed once as the label icon; its icon list is refilled on every call, because one
	 * renderer instance paints every row.
	 */
	private CompositeIcon icon;

	public static final int INDENT_WIDTH = 10;

	public NodeStyledRenderer(ExecutionSiteRenderer context)
	{
		this.context = context;
		setOpaque(false);
		spacer = new SizedIcon(0, 0);
		icon = new CompositeIcon();
		setIcon(icon);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// Passes context.isSelected() instead of the list's own flag, so every row takes the
		// selection state of the enclosing site cell.
		final Component result = super.getListCellRendererComponent(list, value, index, context.isSelected(), cellHasFocus);
		return result;
	}

	@Override
	protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		StyledValue styledValue = value instanceof StyledValue ? (StyledValue) value : null;
		Icon nodeIcon;
		AbstractTreeView mainContext = context.getContext();

		// The spacer is shared across rows, so its height is reset here; otherwise the 32 set for
		// a summary row would carry over to later rows.
		spacer.setIconHeight(16);
		// The row index serves as the depth, so row 3 gets 3 * 10 = 30 pixels of indent.
		int depth = Math.min(index, MAX_DEPTH);
		StringBuilder text = new StringBuilder();
		int horizontalOffset = INDENT_WIDTH * depth;

		if (value instanceof ThreadRecord)
		{
			nodeIcon = ThreadDisplayUtil.THREAD_ICON;
			text.append(value);
		}
		else if (value instanceof CallTreeData.CallTreeEntry)
		{
			CallTreeData.CallTreeEntry entry = (CallTreeData.CallTreeEntry) value;
			SessionViewPanel viewContext = mainContext.getViewContext();
			// The entry id must map to a ClassInfo in the session's class infos; a missing mapping
			// makes the next line throw NullPointerException.
			ClassInfo classInfo = (ClassInfo) viewContext.getClassInfos().get(entry.getId());
			CallNodeData nodeData = classInfo.getNodeData();
			AggregationLevel aggregationLevel = mainContext.getAggregationLevel();

			nodeIcon = iconFactory.getIcon(nodeData, classInfo, aggregationLevel, false, (short) -1, entry, viewContext);
			EntryFormatter.appendEntry(text, nodeData, classInfo, -1, aggregationLevel, true, false, viewContext);
		}
		else
		{
			// For a summary string at index 1 the spacer is 32 high and 10 + 16 = 26 wide, and no
			// node icon is added.
			spacer.setIconHeight(32);
			horizontalOffset += 16;
			nodeIcon = null;
			text.append(value);
		}

		spacer.setIconWidth(horizontalOffset);
		List iconList = icon.getIconList();
		// Cleared before refilling; without this, icons from earlier rows would pile up in the
		// shared composite.
		iconList.clear();
		iconList.add(spacer);
		if (nodeIcon != null)
		{
			iconList.add(nodeIcon);
		}

		StyledTextUtil.apply(this, text.toString(), styledValue);
	}

}
