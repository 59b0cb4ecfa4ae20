/*
 * Response that pairs the base message id with a list of items; getItems returns the same list
 * reference it was given.
 */
package com.zendeno.core.comm.c.request;

import java.util.List;

public class ItemsResponse extends BaseMessage
{
    private List items;

    public ItemsResponse(int messageId, List items)
    {
        super(messageId);
        this.items = items;
    }

    public List getItems()
    {
        return items;
    }
}
