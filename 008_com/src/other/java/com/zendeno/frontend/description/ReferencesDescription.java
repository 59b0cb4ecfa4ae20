/*
 * The concrete reference chain description. Its empty prefix means the direction word opens the
 * description and is capitalized, and it is written to XML under the element name "references".
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

public class ReferencesDescription extends ReferenceChainDescription
{
    public ReferencesDescription(List<ObjectNodeFactory> chains, HeapWalkerView walkerView, ReferenceView view)
    {
        super(chains, walkerView, view);
    }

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
