/*
 * Base for heap-object tree nodes typed by their tree model, which subclasses supply through
 * getModel2; child queries use the item's class description and labels use its class name.
 */
package com.zendeno.frontend.objecttree.view;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.references.nodes.ReferenceNode2;

import javax.swing.tree.TreeModel;

public abstract class AbstractObjectNode<M extends TreeModel> extends ReferenceNode2
{
	public AbstractObjectNode(HeapItemDump item)
	{
		super(item);
	}

	public abstract M getModel2();
	
	@Override
	public CallNodeData createChildQuery()
	{
		HeapItemDump item = getHeapObject();
		return item.getClassDesc();
	}

	@Override
	public String toString()
	{
		HeapItemDump item = getHeapObject();
		// A node without a heap item renders as null text.
		if (item == null)
			return null;
		return item.getClassName();
	}

	@Override
	public String getTypeName()
	{
		return "object";
	}
}
