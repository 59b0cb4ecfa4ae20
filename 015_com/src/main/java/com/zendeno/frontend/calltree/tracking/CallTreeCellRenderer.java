/*
 * Renders one row of a call-stack list. A thread row shows its text with the thread icon. A
 * call-tree row shows a method icon and a formatted method name, both looked up through the
 * session's method table. Any other value shows its text. Each row is indented by a spacer whose
 * width grows with the row index, and the spacer and the row's icon are packed into one composite
 * icon that is refilled on every call.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.CompositeIcon;
import com.welneria.framework.gui.SpacerIcon;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.styled.StyledItem;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.calltree.MethodInfo;
import com.zendeno.core.calltree.ThreadNode;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.ui.common.MethodFormatter;
import com.zendeno.frontend.ui.common.threads.ThreadIcons;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;

public class CallTreeCellRenderer extends StyledListCellRenderer
{
	/**
	 * Static, so every renderer shares it; each call passes all icon inputs explicitly.
	 */
	private static final TreeIconFactory iconFactory = new TreeIconFactory();
	private static final int MAX_NODES = 10;
	public static final int MAX_DEPTH = MAX_NODES;
	
	
	private SpacerIcon spacer;
	private CompositeIcon treeIcon;
	private ExecutionSiteCellRenderer settings;
	
	public CallTreeCellRenderer(ExecutionSiteCellRenderer settings)
	{
		this.settings = settings;
		setOpaque(false);
		spacer = new SpacerIcon(0, 16);
		treeIcon = new CompositeIcon();
		setIcon(treeIcon);
	}

	/**
	 * Ignores the per-row selected flag and uses the settings object's state instead, so all rows
	 * are drawn selected or unselected together.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		return super.getListCellRendererComponent(list, value, index, settings.isSelected(), cellHasFocus);
	}

	@Override
	protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		StyledItem styles = (value instanceof StyledItem) ? (StyledItem) value : null;
		ThreadTreeView view = settings.getView();
		
		// The row index stands in for nesting depth and is capped at 10, so row 3 is indented 30
		// pixels and row 15 stops at 100.
		int depth = Math.min(index, MAX_NODES);
		
		StringBuilder sb = new StringBuilder();
		Icon icon = null;

		if (value instanceof ThreadNode)
		{
			sb.append(value);
			icon = ThreadIcons.THREAD;
		}
		else if (value instanceof CallTree)
		{
			SessionPanel sb_ = view.getSession();
			CallTree node = (CallTree) value;
			// A method id that is not in the table leaves desc null, which falls through to the
			// "<unknown>" text with no icon.
			MethodDescriptor2 desc = (MethodDescriptor2) sb_.getMethodTable().get(node.getMethodId());
			if (desc != null)
			{
				MethodInfo info = desc.getMethodInfo();
				ProfileScope scope = view.getProfileScope();
				icon = iconFactory.createIcon(info, desc, scope, false, false, (short) -1, node, sb_);
				MethodFormatter.appendMethod(sb, info, desc, -1, scope, true, false, sb_);
			}
			else
				sb.append("<unknown>");
		}
		else
			sb.append(value);
		
		spacer.setWidth(depth*10);
		// The composite icon and spacer are reused for every row, so the old icons must be cleared
		// first; otherwise each render would append more.
		List icons = treeIcon.getIcons();
		icons.clear();
		icons.add(spacer);
		if (icon != null) icons.add(icon);
	    StyledLabelUtil.setStyledText(this, sb.toString(), styles);
	}
}
