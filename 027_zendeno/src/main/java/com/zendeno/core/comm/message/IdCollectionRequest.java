/*
 * Holds a collection of ids for getIds only. Both readFrom and writeTo throw
 * UnsupportedOperationException, so neither can serialize this request.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.Collection;

public class IdCollectionRequest extends Message {

    private Collection<Long> ids;

    /**
     * The collection reference is stored as passed, so later changes made by the caller show
     * through getIds.
     */
    public IdCollectionRequest(int type, Collection<Long> collection) {
        super(type);
        this.ids = collection;
    }

    @Override
    public void readFrom(DataReader input) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Collection<Long> getIds() {
        return ids;
    }
}
