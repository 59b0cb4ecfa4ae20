/*
 * Sizes a bar for one heap item: its width scales retained size against a total on a 50-unit
 * scale, and an inner segment marks the shallow share of that width.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.ui.window.treeview.BarBase;

public class SizeBar extends BarBase
{
	private HeapItemDump node;
	private long totalSize;

	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	public void setNode(HeapItemDump node)
	{
		this.node = node;
	}

	@Override
	protected int getBarWidth()
	{
		if (node == null)
			return 0;
		if (totalSize > 0)
			return Math.round(50.0f * node.getRetainedSize() / totalSize);
		return 0;
	}

	@Override
	protected int getSegmentWidth(int width)
	{
		if (node == null)
			return 0;
		long size = node.getRetainedSize();
		if (size > 0)
			return Math.round(1.0f * width * node.getShallowSize() / size);
		return 0;
	}
}
