/*
 * Tree node for the biggest-objects model that keeps a reference to its tree model. It returns
 * that model as its own and reaches the owner view through it to get the layout.
 */
package com.zendeno.frontend.biggestobjects;

import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.Sourced;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.heapwalker.tree.ObjectTreeNode;

import javax.swing.tree.TreeModel;

public class ObjectGroupNode extends ObjectTreeNode
{
	private BiggestObjectsTreeModel provider;

	public ObjectGroupNode(HeapItem object, BiggestObjectsTreeModel provider)
	{
		super(object);
		this.provider = provider;
	}

	public BiggestObjectsTreeModel getTree()
	{
		return provider;
	}

	@Override
	protected boolean shouldAddPlaceholder(HeapItem object)
	{
		// A placeholder child is added only when the object reports children.
		return object.hasChildren();
	}

	private BiggestObjectsView2 getView()
	{
		return (BiggestObjectsView2) provider.getOwner();
	}

	@Override
	protected BaseViewPanel getLayout()
	{
		BiggestObjectsView2 view = getView();
		return view.createColumnActions();
	}

	@Override
	public String getElementName()
	{
		HeapItem object = getObject();
		return object instanceof Sourced ? labelFor(object) : super.getElementName();
	}

	public static String labelFor(HeapItem object)
	{
		Sourced sourced = (Sourced) object;
		// Local is checked before static, so an item that is both local and static is labelled
		// classLoader. The argument must be Sourced or the cast fails.
		return sourced.isLocal() ? "classLoader" : sourced.isStatic() ? "class" : "instances";
	}

	@Override
	public TreeModel createModel()
	{
		return getTree();
	}
}
