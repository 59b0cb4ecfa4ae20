/*
 * Reference chain panel for loaded instances: it prefixes the title with "Loaded instances of ",
 * after which the base appends the direction name, and it exports under the element name
 * loadedInstances.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.pathtogc.PathViewType;

import java.util.List;

public class LoadedInstancesPanel extends ReferenceChainPanel
{
    public LoadedInstancesPanel(List<PathSelection> selections, HeapWalkerView walkerView, PathViewType viewType)
    {
        super(selections, walkerView, viewType);
    }

    @Override
    protected String getPrefix()
    {
        return "Loaded instances of ";
    }

    @Override
    public String getElementName()
    {
        return "loadedInstances";
    }
}
