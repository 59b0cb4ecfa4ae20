/*
 * Carries an object id and two independent flags for a Query type, all exposed through getters.
 */
package com.zendeno.core.request.params;

public class ObjectIdFlagsMessage extends Query
{

    /**
     * Boxed from the long constructor argument and unboxed by getObjectId, so it holds a value
     * whenever an instance exists.
     */
    private Long objectId;
    private boolean flagA;
    private boolean flagB;

    public ObjectIdFlagsMessage(int type, long objectId, boolean flagA, boolean flagB)
    {
        super(type);
        this.objectId = objectId;
        this.flagA = flagA;
        this.flagB = flagB;
    }

    public long getObjectId()
    {
        return objectId;
    }

    public boolean isFlagA()
    {
        return flagA;
    }

    public boolean isFlagB()
    {
        return flagB;
    }
}
