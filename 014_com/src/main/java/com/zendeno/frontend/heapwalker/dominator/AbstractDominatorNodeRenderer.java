/*
 * Three-row variant of the reference node renderer: a description, an icon strip and a detail text
 * row, each produced by a subclass callback. The icon strip is one CompositeIcon, put on its label
 * once and refilled for each node. The detail row also serves as the detail label and as the
 * source text for root types when highlighting.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.welneria.framework.gui.CompositeIcon;
import com.zendeno.frontend.pathtogc.GcRootHelper;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractDominatorNodeRenderer extends ReferenceNodeRenderer
{
	private static final int ROW_COUNT = 3;
	protected static final int ROW_NAME = 0;
	protected static final int ROW_ICON = 1;
	protected static final int ROW_TEXT = 2;
	
	private CompositeIcon iconSet = new CompositeIcon();

	protected abstract void appendDescription(ReferenceNode node, StringBuilder sb);
	protected abstract void addIcons(ReferenceNode node, List<Icon> icons);
	protected abstract void appendTooltip(ReferenceNode node, StringBuilder sb);
	
	public AbstractDominatorNodeRenderer(ReferencesView styleSet)
	{
		super(styleSet, ROW_COUNT);
		
		getLabel(ROW_ICON).setIcon(iconSet);
	}

	@Override
	public JLabel getDetailLabel()
	{
		return getLabel(ROW_TEXT);
	}

	@Override
	protected void buildRows(ReferenceNode node)
	{
		storeLabel(ROW_NAME, node, this::appendDescription, false, true);
		
		fillList(iconSet, node, this::addIcons);
		
		storeLabel(ROW_TEXT, node, this::appendTooltip, true, false);
	}

	@Override
	public void highlightNodes(DefaultMutableTreeNode node, Set<Object> subjects)
	{
		super.highlightNodes(node, subjects);
		
		subjects.addAll(iconSet.getIcons());
		
		// node must be a ReferenceNode here; the cast throws ClassCastException for any other tree
		// node.
		if (((ReferenceNode)node).getKind().isRootType())
		{
			GcRootHelper.collectRootTypes(getLabel(ROW_TEXT).getText(), subjects);
		}
	}
}
