/*
 * Request that carries a collection of ids, a second collection of extra ids and the identifier
 * type they use. It adds no serialisation of its own.
 */
package com.zendeno.core.comm.c.request;

import java.util.Collection;
import java.util.Collections;

public class ItemsRequest extends BaseMessage {
    private Collection ids;
    private Collection extraIds;
    private IdentifierType idType;

    public ItemsRequest(int messageId, Collection ids, IdentifierType idType) {
        // Extra ids default to the shared immutable empty list, so this path never stores null
        // there.
        this(messageId, ids, Collections.EMPTY_LIST, idType);
    }

    public ItemsRequest(int messageId, Collection ids, Collection extraIds, IdentifierType idType) {
        super(messageId);
        this.ids = ids;
        this.extraIds = extraIds;
        this.idType = idType;
    }

    public Collection getIds() {
        return ids;
    }

    public Collection getExtraIds() {
        return extraIds;
    }

    public IdentifierType getIdType() {
        return idType;
    }
}
