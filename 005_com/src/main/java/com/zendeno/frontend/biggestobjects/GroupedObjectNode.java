/*
 * Outgoing reference node for the biggest-objects tree that names grouped entries by their kind
 * and hides reference details beneath them.
 */
package com.zendeno.frontend.biggestobjects;

import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.Sourced;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.graph.tree.OutgoingReferenceNode;

import java.util.Map;

/**
 * Outgoing reference node with support for grouping some nodes in class mode.
 */
public class GroupedObjectNode extends OutgoingReferenceNode
{
	public GroupedObjectNode(HeapItem object, HeapEntry entry, BaseViewPanel tree)
	{
		super(object, entry, tree);
	}

	@Override
	protected boolean isTransitiveAllowed()
	{
		// Transitive references are never reported for these nodes.
		return false;
	}

	@Override
	public String getElementName()
	{
		HeapItem object = getObject();
		if (object instanceof Sourced)
			return ObjectGroupNode.labelFor(object);
		// An object that is not Sourced and sits directly under a Sourced group node is named
		// object.
		return shouldShowTransitive() ? "object" : super.getElementName();
	}

	@Override
	protected void putReferenceDetails(Map<String, String> map)
	{
		// Reference details are left out for Sourced objects and for objects inside a Sourced
		// group.
		if (!(getObject() instanceof Sourced) && !shouldShowTransitive())
			super.putReferenceDetails(map);
	}

	private boolean shouldShowTransitive()
	{
		return getParent() instanceof ObjectGroupNode && ((ObjectGroupNode) getParent()).getObject() instanceof Sourced;
	}
}
