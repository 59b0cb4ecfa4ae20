/*
 * Picks a renderer for each tree value. Object-set leaves get ObjectSetNodeRenderer in either
 * direction, and top-level nodes get GcRootReferenceRenderer only in roots-to-objects mode.
 * Everything else falls back to the base choice, which was given a DominatorNodeRenderer.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.welneria.framework.gui.quicksearch.SearchableRenderer;
import com.zendeno.core.calltree.ReferenceType;

public class DominatorTreeCellRenderer extends CompositeNodeRenderer
{
	private GcRootReferenceRenderer rootsRenderer;
	private ObjectSetNodeRenderer objectSetRenderer;
	
	public DominatorTreeCellRenderer(MergedDominatorView view)
	{
		super(view, new DominatorNodeRenderer(view), null);
		
		rootsRenderer = new GcRootReferenceRenderer(view);
		objectSetRenderer = new ObjectSetNodeRenderer(view);
	}
	
	protected MergedDominatorView getActiveRenderer()
	{
		return (MergedDominatorView)super.getView();
	}
	
	@Override
	protected SearchableRenderer getTreeCellRenderer(Object value)
	{
		if (value instanceof ReferenceNode)
		{
			ReferenceNode referenceNode = (ReferenceNode)value;
			
			if (referenceNode.getKind() == ReferenceType.OBJECTS_IN_SET)
			{
				return objectSetRenderer;
			}
			else if (getActiveRenderer().getDirection2() == DominatorDirection.ROOTS_TO_OBJECTS)
			{
				// A node whose parent is the root node is a top-level row, which in
				// roots-to-objects mode is a GC root reference.
				if (referenceNode.getParent() instanceof RootReferenceNode)
				{
					return rootsRenderer;
				}
			}
		}
		
		return super.getTreeCellRenderer(value);
	}
	
	@Override
	protected ReferencesView getView()
	{
		return getActiveRenderer();
	}
}
