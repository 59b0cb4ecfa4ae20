/*
 * Message that holds a fixed list reference under a message id. The list itself can still be
 * changed.
 */
package com.zendeno.core.comm.c.request;

import java.util.List;

public class ListMessage extends BaseMessage {
    private final List items;

    public ListMessage(int messageId, List items) {
        super(messageId);
        this.items = items;
    }

    public List getItems() {
        return items;
    }
}
