/*
 * Stack trace section for allocation hot spots. It inverts the frame order, so each back trace
 * lists the root side first. It names each XML element backTrace and adds an includeFiltered flag
 * to the title and to the XML statistics.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import org.jdom2.Element;

public class AllocationHotSpotsSection extends StackTraceSection {
	private boolean includeFiltered;

	public AllocationHotSpotsSection(AggregationLevel report, AllocationTreeNode[] nodes, boolean includeFiltered, DescriptionContext context) {
		super(report, nodes, context);
		// includeFiltered is set after the entries are built, so only the title and statistics use
		// it.
		this.includeFiltered = includeFiltered;
	}

	@Override
	protected String singularTitle() {
		return HeapWalkerMessages.getString("single.allocation.hot.spot.label");
	}

	@Override
	protected String pluralTitle() {
		return HeapWalkerMessages.getString("multiple.allocation.hot.spots.label");
	}

	@Override
	protected String getStepName() {
		String title = super.getStepName();
		if (this.includeFiltered) {
			// The filtered-classes label is added only when the flag is set, after the singular or
			// plural title.
			title = title + ", " + HeapWalkerMessages.getString("include.calls.to.filtered.classes.label");
		}
		return title;
	}

	@Override
	protected boolean isInverted() {
		// Returns a constant because it is called during the super constructor; the path [R, A, B,
		// C] is stored as [A, B, C].
		return true;
	}

	@Override
	public String getXmlName() {
		return "allocationHotSpots";
	}

	@Override
	protected void fillStatistics(Element element) {
		super.fillStatistics(element);
		element.setAttribute("includeFiltered", Boolean.toString(this.includeFiltered));
	}

	@Override
	protected String pathTitle() {
		return "Back trace:";
	}

	@Override
	protected String elementName() {
		// Each entry's XML element uses this name in place of the base stackTrace.
		return "backTrace";
	}
}
