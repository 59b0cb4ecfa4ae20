/*
 * Call-tree node that carries a display label, icon, tooltip and extra attributes instead of a
 * real method. Nodes match by label text alone, and equivalence is the same test as equality.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.model.CallTree;

import java.util.Map;

import javax.swing.Icon;

public class LabelNode extends CallTree
{
	private String label;
	private Icon icon;
	private String tooltip;
	private Map<String, String> attributes;

	public LabelNode(String label, Icon icon, String tooltip, Map<String, String> attributes)
	{
		// The id and short value are both zero because the node does not stand for a method.
		super(0L, (short) 0);
		this.label = label;
		this.icon = icon;
		this.tooltip = tooltip;
		this.attributes = attributes;
	}

	public String getLabel()
	{
		return label;
	}

	public Icon getIcon()
	{
		return icon;
	}

	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public boolean isEqualNode(CallTree o)
	{
		// Requires a non-null label on this node. Icon, tooltip and attributes play no part in
		// matching.
		return (o instanceof LabelNode && ((LabelNode) o).label.equals(label));
	}

	@Override
	public boolean isEquivalentNode(CallTree o)
	{
		return isEqualNode(o);
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public void addAttributes(Map<String, String> elementAttributes)
	{
		// Copies its attributes into the caller's map, overwriting keys that are already there;
		// without attributes the map is left unchanged.
		if (attributes != null)
			elementAttributes.putAll(attributes);
	}
}
