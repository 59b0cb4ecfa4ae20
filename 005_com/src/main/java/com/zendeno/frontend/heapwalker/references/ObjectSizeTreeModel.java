/*
 * Reference tree model whose size function reads each item's size through FailureItem::getSize.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.response.failure.FailureItem;

import java.util.function.ToLongFunction;

public class ObjectSizeTreeModel extends ReferenceTreeModel
{
    public ObjectSizeTreeModel(ReferenceTreeView2 view)
    {
        super(view);
    }

    @Override
    public ToLongFunction<FailureItem> getSizeFunction()
    {
        return FailureItem::getSize;
    }
}
