/*
 * Orders the hot spots view's tree nodes. When the sort column is the Difference column, it
 * compares each node's change against its mark, either as raw differences or as growth ratios
 * relative to the current count, by magnitude in absolute order, and reverses the result for
 * descending order. Other columns fall back to NodeComparator.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.NodeComparator;
import com.zendeno.session.view.MonitorTrackView;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.chart.options.OrderMode;

class HotSpotsComparator extends NodeComparator
{
	final AllocationHotSpotsView hotSpotsView;

	HotSpotsComparator(AllocationHotSpotsView owner)
	{
		super(owner);
		hotSpotsView = owner;
	}

	@Override
	public int compareNodes(CallTreeNode node1, CallTreeNode node2)
	{
		// Only the Difference column is handled here; any other sort column falls back to
		// NodeComparator.
		if (hotSpotsView.getSortColumn() == hotSpotsView.differenceColumn.getModelIndex())
		{
			CallNodeData2 nodeData1 = node1.getCallNode();
			CallNodeData2 nodeData2 = node2.getCallNode();
			int difference1 = hotSpotsView.getDifference(nodeData1);
			int difference2 = hotSpotsView.getDifference(nodeData2);
			int result;
			MonitorTrackView options = hotSpotsView.updateButtons();
			boolean absoluteSort = options.getOrderMode() == OrderMode.ABSOLUTE;
			// VALUES compares the raw differences and any other order compares growth ratios;
			// absolute order compares magnitudes, so a difference of -30 sorts after 20 in
			// ascending order.
			if (options.getDifferenceOrder() == DifferenceDisplayType.VALUES)
			{
				if (absoluteSort)
					result = compareInts(Math.abs(difference1), Math.abs(difference2));
				else
					result = compareInts(difference1, difference2);
			}
			else
			{
				long count1 = nodeData1 == null ? 0 : nodeData1.getCount();
				long count2 = nodeData2 == null ? 0 : nodeData2.getCount();
				// The ratio divides by the current count: a count of 200 with a difference of 50
				// gives 0.25.
				float percent1 = computeGrowthRatio(count1, difference1);
				float percent2 = computeGrowthRatio(count2, difference2);
				if (absoluteSort)
					result = compareFloats(Math.abs(percent1), Math.abs(percent2));
				else
					result = compareFloats(percent1, percent2);
			}
			// Descending order negates the result.
			return result * (hotSpotsView.isDescending() ? -1 : 1);
		}
		else
			return super.compareNodes(node1, node2);
	}

	private float computeGrowthRatio(long count, long differenceCount)
	{
		// Both values zero gives 0, and a zero count with any other difference gives positive
		// infinity, which sorts above every finite ratio.
		if (count == 0 && differenceCount == 0)
			return 0.0f;
		if (count == 0)
			return Float.POSITIVE_INFINITY;
		return 1.0f * differenceCount / count;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		// Casts both objects to CallTreeNode and delegates to compareNodes.
		return compareNodes((CallTreeNode) o1, (CallTreeNode) o2);
	}
}
