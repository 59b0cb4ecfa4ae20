/*
 * Supplies the title prefix and the tree-type key for a list of reference items holding class
 * instances. List handling is inherited from AbstractItemList.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.model.references.ReferenceItem;
import com.zendeno.frontend.references.ViewType;

import java.util.List;

public class InstancesList extends AbstractItemList
{
    public InstancesList (
            final List<ReferenceItem> items,
            final HeapWalkerView heapWalkerView,
            final ViewType viewType)
    {
        super(items, heapWalkerView, viewType);
    }



    @Override
    protected String getTitlePrefix ()
    {
        // Unlike the sibling item lists, no space is appended here, so the message is used exactly
        // as returned.
        return FrontendMessages.getMessage("java.lang.class.instances.of.label");
    }



    @Override
    public String getTreeType ()
    {
        return "instances";
    }
}
