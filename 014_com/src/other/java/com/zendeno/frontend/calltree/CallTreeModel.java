/*
 * Provides a DefaultTreeModel with an empty root that also holds the total, max and min values
 * that CallTree feeds into its summary renderer. Here the display mode, divisor and normalization
 * flag are constants: TIME, 1 and false.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.views.widgets.values.ValueKind;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class CallTreeModel extends DefaultTreeModel
{
	private CallTreeViewBase source;
	private long totalValue = 0;
	private long maxValue = 0;
	private long minValue = 0;

	public CallTreeModel(CallTreeViewBase source)
	{
		super(new DefaultMutableTreeNode());
		this.source = source;
	}

	public CallTreeViewBase getSource()
	{
		return source;
	}

	public long getTotalValue()
	{
		return totalValue;
	}

	public void setTotalValue(long totalValue)
	{
		this.totalValue = totalValue;
	}

	public long getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(long maxValue)
	{
		this.maxValue = maxValue;
	}

	public long getMinValue()
	{
		return minValue;
	}

	public void setMinValue(long minValue)
	{
		this.minValue = minValue;
	}
	
	/**
	 * Copies only the three numbers. The source view and the tree nodes are left unchanged.
	 */
	public void copyFrom(CallTreeModel other)
	{
		totalValue = other.totalValue;
		maxValue = other.maxValue;
		minValue = other.minValue;
	}

	public ValueKind getDisplayMode()
	{
		return ValueKind.TIME;
	}

	public int getDivisor()
	{
		// CallTree divides the total, max and min by this value, so it must not be 0. A divisor of
		// 1 leaves the values as they are.
		return 1;
	}

	public boolean isNormalized()
	{
		return false;
	}
}
