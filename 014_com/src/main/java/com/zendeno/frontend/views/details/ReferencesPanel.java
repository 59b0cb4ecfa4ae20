/*
 * Reference chain panel that passes a node filter through to the base and uses an empty title
 * prefix, so the base capitalizes the single-selection direction name; it is exported as
 * references.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.pathtogc.PathNodeFilter;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.pathtogc.PathViewType;

import java.util.List;

public class ReferencesPanel extends ReferenceChainPanel
{
    public ReferencesPanel(List<PathSelection> selections, HeapWalkerView walkerView, PathViewType pathViewType, PathNodeFilter filter)
    {
        super(selections, walkerView, pathViewType, filter);
    }

    @Override
    protected String getPrefix()
    {
        return "";
    }

    @Override
    public String getElementName()
    {
        return "references";
    }
}
