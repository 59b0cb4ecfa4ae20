/*
 * Accepts a call link when the method found for its from-id in the expansion info's primary map is
 * declared by the target class. A link whose from-id has no entry is rejected. Two filters are
 * equal when their target classes are equal.
 */
package com.zendeno.frontend.calltree.filter;

import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.model.HeapLink;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;

public class ClassFilter implements NodeFilter {
    private HeapClassData target;

    public ClassFilter(HeapClassData target) {
        this.target = target;
    }

    public HeapClassData getTarget() {
        return target;
    }

    @Override
    public boolean matches(HeapLink call, ExpansionInfo expansionInfo) {
        MethodInfo2 immediateNodeMethod = (MethodInfo2)expansionInfo.getPrimaryMap().get(call.getFromId());
        if (immediateNodeMethod == null) return false;
        return immediateNodeMethod.getDeclaringType().equals(target);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClassFilter)) return false;
        return target.equals(((ClassFilter)obj).target);
    }
}
