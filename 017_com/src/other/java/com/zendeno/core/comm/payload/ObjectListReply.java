/*
 * A request-response reply built with a method index and optionally an object filter; it is
 * neither cacheable nor composite.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.data.MethodId;
import com.zendeno.core.data.ObjectFilter;
import com.zendeno.core.util.collection.index.Index;

public class ObjectListReply extends RequestResponse {

    public ObjectListReply(ObjectFilter filter, Index<MethodId> methodIndex) {
        super(filter, methodIndex);
    }

    /**
     * Without a filter, only the method index is passed to the superclass.
     */
    public ObjectListReply(Index<MethodId> methodIndex) {
        super(methodIndex);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }
}
