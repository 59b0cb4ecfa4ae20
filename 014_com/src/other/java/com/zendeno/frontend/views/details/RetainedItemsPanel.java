/*
 * Reference chain panel for retained items, titled with the prefix "Retained items of " and
 * exported as retainedItems, which is also the placeholder step's KEY.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.pathtogc.PathViewType;

import java.util.List;

public class RetainedItemsPanel extends ReferenceChainPanel
{
    public RetainedItemsPanel(List<PathSelection> selections, HeapWalkerView walkerView, PathViewType pathViewType)
    {
        super(selections, walkerView, pathViewType);
    }

    @Override
    protected String getPrefix()
    {
        return "Retained items of ";
    }

    @Override
    public String getElementName()
    {
        return "retainedItems";
    }
}
