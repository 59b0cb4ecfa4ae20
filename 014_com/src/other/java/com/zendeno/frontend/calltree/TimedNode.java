/*
 * Serves as a base class for leaf layout nodes that carry a time, a count and a label. toString
 * builds the description once, from the header, the details and the escaped label, and then caches
 * it. Comparison orders nodes by time descending, then count descending, then label. putProperties
 * exports the label, time and count under their keys.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.nodes.LayoutNode;

import java.util.Map;

public abstract class TimedNode extends LayoutNode implements FilterNode, Comparable
{
	protected String description;

	protected TimedNode()
	{
	}
	
	public abstract long getTime();
	public abstract int getCount();
	public abstract String getLabelText();
	
	protected abstract void appendHeader(StringBuilder bld);
	protected abstract void appendDetails(StringBuilder bld);
	
	@Override
	public String toString()
	{
		// The description is built on the first call and never rebuilt, so later changes to time,
		// count or label do not show up in toString.
		if (description == null)
			buildDescription();
		
		return description;
	}
	
	private void buildDescription()
	{
		StringBuilder bld = new StringBuilder();
		
		appendHeader(bld);
		appendDetails(bld);
		
		bld.append(formatLabel(getLabelText()));
		
		description = bld.toString();
	}

	protected String formatLabel(String label)
	{
		return StyledLabelUtil.escape(label);
	}
	
	public int compareNode(TimedNode other)
	{
		// A larger time sorts first. For example, if this node has time 5 and the other has 8, the
		// delta is 3, so 1 is returned and this node comes after the other.
		long deltaTime = other.getTime() - getTime();
		if (deltaTime == 0)
		{
			// When times are equal, the larger count sorts first, and equal counts fall back to
			// alphabetical label order.
			int deltaCount = other.getCount() - getCount();
			if (deltaCount == 0)
				return getLabelText().compareTo(other.getLabelText());
			return deltaCount;
		}
		if (deltaTime > 0)
			return 1;
		return -1;
	}
	
	@Override
	public void putProperties(Map<String, String> model)
	{
		model.put("description", getLabelText());
		// The time and count keys come from overridable methods, which return "time" and "count"
		// unless a subclass changes them.
		model.put(getTimeKey(), String.valueOf(getTime()));
		model.put(getCountKey(), String.valueOf(getCount()));
	}

	protected String getTimeKey()
	{
		return "time";
	}

	protected String getCountKey()
	{
		return "count";
	}

	@Override
	public String getKind()
	{
		return "payload";
	}
	
	@Override
	public boolean isExpandable()
	{
		return false;
	}

	@Override
	protected boolean isTopLevel()
	{
		return false;
	}

	@Override
	public int compareTo(Object o)
	{
		// Any argument that is not a TimedNode causes a ClassCastException.
		return compareNode((TimedNode) o);
	}
}
