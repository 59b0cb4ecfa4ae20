/*
 * Message that carries two collections under one message id and keeps the references as given. It
 * adds no serialisation, so write throws via BaseMessage.
 */
package com.zendeno.core.comm.c.request;

import java.util.Collection;

public class CollectionPairMessage extends BaseMessage {
    private Collection first;
    private Collection second;

    public CollectionPairMessage(int messageId, Collection first, Collection second) {
        super(messageId);
        this.first = first;
        this.second = second;
    }

    public Collection getSecond() {
        return second;
    }

    public Collection getFirst() {
        return first;
    }
}
