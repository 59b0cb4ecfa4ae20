/*
 * Renders a tree node as five label rows: a description, an icon strip, a text row, a second icon
 * strip and a trailing label. Each row is filled by an abstract callback that subclasses
 * implement. Both CompositeIcon instances are put on their labels once and refilled on every
 * buildRows call, so the same icon objects serve every node. highlightNodes reports those icons
 * and, for root-kind nodes, the root types read from the trailing label.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.welneria.framework.gui.CompositeIcon;
import com.zendeno.frontend.pathtogc.GcRootHelper;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractCompositeNodeRenderer extends ReferenceNodeRenderer
{
	private static final int ROW_COUNT = 5;
	private static final int ROW_NAME = 0;
	private static final int ROW_ICON = 1;
	private static final int ROW_TEXT = 2;
	
	protected static final int ROW_SECOND_ICON = 3;
	private static final int ROW_LABEL = 4;
	
	/**
	 * Set on the ROW_ICON label once in the constructor; buildRows only changes what it contains.
	 */
	private CompositeIcon iconSet = new CompositeIcon();
	private CompositeIcon secondIconSet = new CompositeIcon();

	protected abstract void appendDescription(ReferenceNode node, StringBuilder sb);

	protected abstract void addIcons(ReferenceNode node, List<Icon> icons);

	protected abstract void appendTooltip(ReferenceNode node, StringBuilder sb);
	
	protected abstract void addSecondaryIcons(ReferenceNode node, List<Icon> icons);

	protected abstract void appendLabel2(ReferenceNode node, StringBuilder sb);

	public AbstractCompositeNodeRenderer(ReferencesView styleSet)
	{
		super(styleSet, ROW_COUNT);
		
		getLabel(ROW_ICON).setIcon(iconSet);
		getLabel(ROW_SECOND_ICON).setIcon(secondIconSet);
	}

	@Override
	protected void buildRows(ReferenceNode node)
	{
		storeLabel(ROW_NAME, node, this::appendDescription, false, true);
		
		fillList(iconSet, node, this::addIcons);
		
		storeLabel(ROW_TEXT, node, this::appendTooltip, true, true);
		
		fillList(secondIconSet, node, this::addSecondaryIcons);
		
		storeLabel(ROW_LABEL, node, this::appendLabel2, true, false);
		
	}

	@Override
	public void highlightNodes(DefaultMutableTreeNode node, Set<Object> subjects)
	{
		super.highlightNodes(node, subjects);
		
		subjects.addAll(iconSet.getIcons());
		subjects.addAll(secondIconSet.getIcons());
		
		if (node instanceof ReferenceNode && ((ReferenceNode) node).getKind().isRootType())
		{
			// Reads the label text left by the most recent buildRows call, and GcRootHelper
			// derives root types from that text.
			GcRootHelper.collectRootTypes(getLabel(ROW_LABEL).getText(), subjects);
		}
	}
}
