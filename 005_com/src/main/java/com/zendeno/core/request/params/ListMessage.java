/*
 * Wraps a Query type with a list of ClassData, stored as given and returned by getItems without
 * copying.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.model.ClassData;

import java.util.List;

public class ListMessage extends Query
{

    private final List<ClassData> items;

    public ListMessage(int type, List<ClassData> items)
    {
        super(type);
        this.items = items;
    }

    public List<ClassData> getItems()
    {
        return items;
    }
}
