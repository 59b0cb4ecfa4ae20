/*
 * Accepts a call link whose from-id equals the stored method id, without consulting the expansion
 * info. Two filters are equal when their ids match, so CallRow's fresh filters compare equal for
 * one link.
 */
package com.zendeno.frontend.calltree.filter;

import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.model.HeapLink;

public class MethodIdFilter implements NodeFilter {
    private long methodId;

    public MethodIdFilter(long methodId) {
        this.methodId = methodId;
    }

    public long getMethodId() {
        return methodId;
    }

    @Override
    public boolean matches(HeapLink callNodeData, ExpansionInfo expansionInfo) {
        return callNodeData.getFromId() == methodId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MethodIdFilter)) return false;
        return methodId == ((MethodIdFilter)obj).methodId;
    }
}
