/*
 * Matches call records whose method, resolved through the source's class lookup, belongs to a
 * given class.
 */
package com.zendeno.frontend.j.b.f.filter;

import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.core.calltree.CallRecord;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.MethodInfo2;

public class MethodFilter implements RecordFilter {
    private ClassData method;

    public MethodFilter(ClassData method) {
        this.method = method;
    }

    public ClassData getMethod() {
        return method;
    }

    @Override
    public boolean matches(CallRecord rec, ProfileSource source) {
        // The record id is resolved to a MethodInfo2; any other type in the lookup makes the cast
        // throw.
        MethodInfo2 mi = (MethodInfo2) source.getClassLookup().get(rec.getId());
        // An unknown id gives false; otherwise the method's class data must equal the stored one.
        return mi != null && mi.getClassData().equals(method);
    }

    @Override
    public boolean equals(Object obj) {
        // Two filters are equal when their class data is equal.
        if (!(obj instanceof MethodFilter))
            return false;
        return method.equals(((MethodFilter) obj).method);
    }
}
