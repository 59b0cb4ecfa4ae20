/*
 * Picks the renderer for each node of the merged dominating tree. Nodes of type OBJECTS_IN_SET go
 * to an InstanceCountTreeView. In the roots-to-objects direction, direct children of the root go
 * to GcRootNodeRenderer. All other values fall back to the superclass, which was given a
 * DominatorNodeRenderer.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.quicksearch.TreeHighlightRenderer;
import com.zendeno.core.heap2.ReferenceType;

public class DominatorTreeCellRenderer extends ReferenceCellRenderer
{
    private GcRootNodeRenderer gcRootRenderer;
    private InstanceCountTreeView objectsInSetRenderer;

    public DominatorTreeCellRenderer(MergedDominatingView view)
    {
        super(view, new DominatorNodeRenderer(view), null);
        // Both special renderers are built once here and reused for every cell.
        gcRootRenderer = new GcRootNodeRenderer(view);
        objectsInSetRenderer = new InstanceCountTreeView(view);
    }

    protected MergedDominatingView getDominatorView()
    {
        return (MergedDominatingView)super.getView();
    }

    @Override
    protected TreeHighlightRenderer getRendererFor(Object value)
    {
        if (value instanceof ReferenceNode) {
            ReferenceNode referenceNode = (ReferenceNode)value;
            // This check comes first, so an objects-in-set node is never drawn as a GC root row,
            // even at the top level.
            if (referenceNode.getType() == ReferenceType.OBJECTS_IN_SET) {
                return objectsInSetRenderer;
            }
            else if (getDominatorView().getDirection() == DominatorDirection.ROOTS_TO_OBJECTS &&
                          referenceNode.getParent() instanceof ReferenceRootNode) {
                return gcRootRenderer;
            }
        }
        return super.getRendererFor(value);
    }

    @Override
    protected ReferenceTreeView2 getView()
    {
        return getDominatorView();
    }
}
