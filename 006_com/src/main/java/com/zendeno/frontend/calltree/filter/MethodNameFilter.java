/*
 * Accepts a call link through two lookups in the expansion info's primary map, then compares a
 * method name.
 */
package com.zendeno.frontend.calltree.filter;

import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.model.HeapLink;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;

import java.util.Map;

public class MethodNameFilter implements NodeFilter {
    private String methodName;

    public MethodNameFilter(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public boolean matches(HeapLink callNodeData, ExpansionInfo expansionInfo) {
        Map methodInfos = expansionInfo.getPrimaryMap();

        // The from-id resolves to a method, and a missing entry rejects the link.
        MethodInfo2 immediateMethodData = (MethodInfo2)methodInfos.get(callNodeData.getFromId());
        if (immediateMethodData == null) return false;

        HeapClassData classData = immediateMethodData.getDeclaringType();

        // The protection domain id of that method's declaring class is used as a second key into
        // the same map. Only a method found there whose name equals this one exactly, case
        // included, matches.
        MethodInfo2 methodData = (MethodInfo2)methodInfos.get(classData.getProtectionDomainId());
        if (methodData == null) return false;

        return methodData.getMethodName().equals(methodName);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MethodNameFilter)) return false;
        return methodName.equals(((MethodNameFilter)obj).methodName);
    }
}
