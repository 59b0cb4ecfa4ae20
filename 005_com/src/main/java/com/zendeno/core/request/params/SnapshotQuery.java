/*
 * Carries a list of IntPair fields for a Query type, stored and returned by reference.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.model.IntPair;

import java.util.List;

public class SnapshotQuery extends Query
{

    private List<IntPair> fields;

    public SnapshotQuery(int type, List<IntPair> fields)
    {
        super(type);
        this.fields = fields;
    }

    public List<IntPair> getFields()
    {
        return fields;
    }
}
