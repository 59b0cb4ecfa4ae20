/*
 * Stack trace section for nodes picked in an allocation call tree. Frames keep the default order,
 * with the selected node first. The cumulate flag adds a suffix to the title and is stored as an
 * XML attribute; the element name stays stackTrace.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import org.jdom2.Element;

public class AllocationCallTreeSection extends StackTraceSection {
	private boolean cumulate;

	/**
	 * cumulate is assigned after the super constructor has already built the entries, so entry
	 * creation cannot depend on it.
	 */
	public AllocationCallTreeSection(AggregationLevel report, AllocationTreeNode[] nodes, boolean cumulate, DescriptionContext context) {
		super(report, nodes, context);
		this.cumulate = cumulate;
	}

	protected boolean isCumulate() {
		return this.cumulate;
	}

	@Override
	protected String getStepName() {
		String title = super.getStepName();
		if (this.cumulate) {
			// One spot with cumulation gives a title such as "<single spot label>, <cumulated
			// label>".
			title = title + ", " + HeapWalkerMessages.getString("cumulated.label");
		}
		return title;
	}

	@Override
	protected String singularTitle() {
		return HeapWalkerMessages.getString("single.allocation.spot.label");
	}

	@Override
	protected String pluralTitle() {
		return HeapWalkerMessages.getString("multiple.allocation.spots.label");
	}

	@Override
	public String getXmlName() {
		return "allocationCallTree";
	}

	@Override
	protected void fillStatistics(Element element) {
		super.fillStatistics(element);
		// Stored as the text "true" or "false".
		element.setAttribute("cumulate", Boolean.toString(this.cumulate));
	}

	@Override
	protected String pathTitle() {
		// The path caption is a fixed English string, not a localized message.
		return "Allocated at:";
	}
}
