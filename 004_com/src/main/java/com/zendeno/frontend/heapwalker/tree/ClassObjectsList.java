/*
 * Supplies the title prefix and the tree-type key for a list of reference items showing
 * java.lang.Class objects. All other list behavior comes from AbstractItemList.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.model.references.ReferenceItem;
import com.zendeno.frontend.references.ViewType;

import java.util.List;

public class ClassObjectsList extends AbstractItemList
{
    public ClassObjectsList (
            final List<ReferenceItem> items,
            final HeapWalkerView heapWalkerView,
            final ViewType viewType)
    {
        super(items, heapWalkerView, viewType);
    }



    @Override
    protected String getTitlePrefix ()
    {
        // A space is appended so the prefix stays separate from whatever text follows it.
        return FrontendMessages.getMessage("java.lang.class.objects.of.label") + " ";
    }



    @Override
    public String getTreeType ()
    {
        return "classObjects";
    }
}
