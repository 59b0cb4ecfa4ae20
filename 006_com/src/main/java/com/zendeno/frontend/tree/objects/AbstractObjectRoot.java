/*
 * Tree model for object trees that always reports the SIZE mode and remembers whether sizes are
 * shown.
 */
package com.zendeno.frontend.tree.objects;

import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.tree.TimeRangeTreeModel;

public abstract class AbstractObjectRoot extends TimeRangeTreeModel
{
    private boolean showSizes;
    
    public AbstractObjectRoot(ObjectTreePanel treePanelGroup, boolean showSizes)
    {
        super(treePanelGroup);
        this.showSizes = showSizes;
        // createRootNode runs inside this constructor, before any subclass constructor body, so
        // implementations may read isShowSizes (set just above) but not subclass fields.
        setRoot(createRootNode());
    }

    protected abstract ObjectNode createRootNode();

    @Override
    public CallTree getMode()
    {
        return CallTree.SIZE;
    }

    public boolean isShowSizes()
    {
        return showSizes;
    }
}
