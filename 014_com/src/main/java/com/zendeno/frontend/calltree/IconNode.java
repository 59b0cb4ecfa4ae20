/*
 * Provides a tree node with fixed content. Almost every TreeNodeBase hook returns a constant: no
 * value source, node type or site data, depth 0, no accepted classes, and not editable. Only the
 * icon and the flagged, italic and underlined styles vary. getLegendValue builds its result from
 * those three style flags.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.frontend.treelegend.LegendValueSource;
import com.zendeno.view.PercentageBarSettings;

import javax.swing.Icon;

public class IconNode extends TreeNodeBase implements LegendValueSource
{
	private Icon icon;
	private AggregationLevel nodeType;
	private boolean flagged;
	private boolean dimmed;
	private boolean underlined;

	/**
	 * The icon field stays null with this constructor, and getIcon derives the icon from nodeType
	 * instead.
	 */
	public IconNode(AggregationLevel nodeType, boolean flagged, boolean dimmed, boolean underlined)
	{
		this.nodeType = nodeType;
		this.flagged = flagged;
		this.dimmed = dimmed;
		this.underlined = underlined;
	}

	/**
	 * Leaves nodeType null and all three style flags false, so getIcon returns exactly this icon.
	 */
	public IconNode(Icon icon)
	{
		this.icon = icon;
	}

	@Override
	protected PercentageBarSettings getValueSource()
	{
		return null;
	}

	@Override
	protected boolean isLabelEnabled()
	{
		return true;
	}

	@Override
	protected AggregationLevel getNodeTypeOrNull()
	{
		return null;
	}

	@Override
	protected ProfileSource getSiteData(MethodTreeNode node)
	{
		return null;
	}

	@Override
	protected boolean acceptsClass(ClassData classData)
	{
		return false;
	}

	@Override
	protected int getDepth()
	{
		return 0;
	}

	@Override
	protected int getStartIndex(int nonZeroPivotIndex)
	{
		return 0;
	}

	@Override
	protected boolean isItalic()
	{
		// The dimmed flag is shown as italic text.
		return dimmed;
	}

	@Override
	protected boolean isUnderlined()
	{
		return underlined;
	}

	@Override
	protected boolean isEditable()
	{
		return false;
	}

	@Override
	protected Icon getSelectedIcon()
	{
		return null;
	}

	@Override
	protected boolean acceptsIcon(Icon icon)
	{
		return true;
	}

	@Override
	protected Icon getIcon()
	{
		// A non-null nodeType takes precedence over the stored icon. CLASS and PACKAGE map to
		// their own icons, and any other level maps to the method icon.
		if (nodeType != null)
			return NodeIcons.getTypeIcon(nodeType);
		return icon;
	}

	@Override
	protected boolean isFlagged()
	{
		return flagged;
	}

	@Override
	public Object getLegendValue()
	{
		return createLegendValue(isFlagged(), isItalic(), isUnderlined());
	}
}
