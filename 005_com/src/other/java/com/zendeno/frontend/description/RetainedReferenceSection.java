/*
 * Reference chain section for the items retained by the selected references. It uses the
 * three-argument constructor, so no filter is set. It gives a retained-items title prefix and the
 * XML name retainedItems.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.references.view.ReferenceView;
import com.zendeno.frontend.references.view.SelectedNode;

import java.util.List;

public class RetainedReferenceSection extends ReferenceChainSection {
	public RetainedReferenceSection(List<SelectedNode> selectedNodes, DescriptionContext context, ReferenceView view) {
		super(selectedNodes, context, view);
	}

	@Override
	protected String titlePrefix() {
		// Because of the trailing space the prefix is never empty, so a single reference's
		// direction label is appended without capitalization.
		return HeapWalkerMessages.getString("retained.items.of.label") + " ";
	}

	@Override
	public String getXmlName() {
		return "retainedItems";
	}
}
