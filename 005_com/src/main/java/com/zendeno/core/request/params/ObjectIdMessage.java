/*
 * Attaches one object id, as a final long, to a Query type.
 */
package com.zendeno.core.request.params;

public class ObjectIdMessage extends Query
{

    private final long objectId;

    public ObjectIdMessage(int type, long objectId)
    {
        super(type);
        this.objectId = objectId;
    }

    public long getObjectId()
    {
        return objectId;
    }
}
