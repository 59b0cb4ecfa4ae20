/*
 * Presents a heap object as a reference node built from its item, context path and selection
 * panel, but one that never reports itself expandable.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.references.nodes.ObjectNode;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;

public class ObjectNodeView extends ObjectNode
{
	public ObjectNodeView(HeapItemDump item, ContextualPath context, AbstractSelectionPanel owner)
	{
		super(item, context, owner);
	}

	@Override
	protected boolean isExpandable()
	{
		return false;
	}
}
