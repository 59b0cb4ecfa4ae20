/*
 * Size bar model whose width follows the retained share of the current source item; a null source
 * yields zero children, zero total and zero width.
 */
package com.zendeno.frontend.biggestobjects;

import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.heap.walker.views.objects.AbstractSizeModel;
import com.zendeno.frontend.tree.legend.SelectableIcon;

public class RetainedSizeModel extends AbstractSizeModel implements SelectableIcon
{
	private HeapItem source;

	public void setSource(HeapItem source)
	{
		this.source = source;
	}

	@Override
	public int getChildCount()
	{
		return source == null ? 0 : super.getChildCount();
	}

	@Override
	protected long getTotalSize()
	{
		return source != null ? source.getSize() : 0;
	}

	@Override
	protected int scaleSize(int width)
	{
		if (source == null)
			return 0;
		long size = source.getSize();
		// A width of 100 with size 400 and retained size 100 gives round(25.0) = 25; a size of
		// zero or less gives 0.
		if (size > 0)
			return Math.round(1.0f * width * source.getRetainedSize() / size);
		return 0;
	}
}
