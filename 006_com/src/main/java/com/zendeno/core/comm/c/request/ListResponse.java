/*
 * Response that pairs a list of items with one flag under a message id. It defines no
 * serialisation, so write throws via BaseMessage.
 */
package com.zendeno.core.comm.c.request;

import java.util.List;

public class ListResponse extends BaseMessage {
    private List items;
    private boolean flagged;

    public ListResponse(int messageId, List items, boolean flagged) {
        super(messageId);
        this.items = items;
        this.flagged = flagged;
    }

    public List getItems() {
        return items;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
