/*
 * Adapts one heap item to the ReferenceBase node model inside a selection panel, tying the node to
 * the item's class data and to the owning panel, with its own settings key.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.heapwalker.references3.ReferenceBase;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

public class ObjectView extends ReferenceBase
{
    private AbstractSelectionPanel owner;

    public ObjectView(HeapItemDump handle, AbstractSelectionPanel owner)
    {
        super(handle);
        this.owner = owner;
    }

    @Override
    public HeapClassData getParentRef()
    {
        // Derived from the wrapped item on every call, so it follows whatever object the base
        // class holds.
        return getObject().getClassInfo();
    }

    @Override
    protected AbstractSelectionPanel viewContext()
    {
        return owner;
    }

    @Override
    protected boolean shouldAddPlaceholder()
    {
        return false;
    }

    @Override
    public String getSettingsKey()
    {
        return "object";
    }
}
