/*
 * Holds a list of ClassData together with a boolean for a Query type; the list is kept by
 * reference, and neither value is serialized since write is not overridden.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.model.ClassData;

import java.util.List;

public class ItemListMessage extends Query
{

    private List<ClassData> items;
    private boolean flag;

    public ItemListMessage(int type, List<ClassData> items, boolean flag)
    {
        super(type);
        this.items = items;
        this.flag = flag;
    }

    public List<ClassData> getItems()
    {
        return items;
    }

    public boolean isFlag()
    {
        return flag;
    }
}
