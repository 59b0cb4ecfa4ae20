/*
 * A tree leaf that stands for objects left out of a listing: its label shows a count, a total size
 * and a largest single size, and it exports those three values as attributes of a "cutoff"
 * element.
 */
package com.zendeno.frontend.biggestobjects;

import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.graph.tree.TextLeafNode;
import com.zendeno.display.units.SizeScale;

import java.util.Map;

public class CutoffNode extends TextLeafNode implements AttributeProvider {
	private int objectCount;
	private long totalSize;
	private long maxSingleSize;

	/**
	 * The label formats both sizes with automatic scaling, while the raw values are kept for
	 * export.
	 */
	public CutoffNode(int objectCount, long totalSize, long maxSingleSize) {
		super(HeapWalkerMessages.getBoldArgumentsFormat("biggest.objects.cutoff.node.label", objectCount,
				ValueFormatter.formatValue(totalSize, StatisticsUnit.SIZE, SizeScale.AUTOMATIC),
				ValueFormatter.formatValue(maxSingleSize, StatisticsUnit.SIZE, SizeScale.AUTOMATIC)));
		this.objectCount = objectCount;
		this.totalSize = totalSize;
		this.maxSingleSize = maxSingleSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	/**
	 * Writes the raw numbers, with sizes in bytes, rather than the formatted text of the label.
	 */
	@Override
	public void addAttributes(Map<String, String> map) {
		map.put("objectCount", String.valueOf(objectCount));
		map.put("totalSizeBytes", String.valueOf(totalSize));
		map.put("maximumSingleSizeBytes", String.valueOf(maxSingleSize));
	}

	@Override
	public String getElementName() {
		return "cutoff";
	}

	@Override
	public boolean hasLeafAttribute() {
		return false;
	}
}
