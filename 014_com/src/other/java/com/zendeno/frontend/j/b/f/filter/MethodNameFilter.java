/*
 * Matches call records by method name through two lookups in the source's class lookup.
 */
package com.zendeno.frontend.j.b.f.filter;

import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.core.calltree.CallRecord;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.util.collections.lookup.ClassLookup;

public class MethodNameFilter implements RecordFilter {
    private String methodName;

    public MethodNameFilter(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public boolean matches(CallRecord rec, ProfileSource source) {
        ClassLookup classLookup = source.getClassLookup();
        // The first lookup resolves the record id to a MethodInfo2, and an unknown id gives false.
        MethodInfo2 mi = (MethodInfo2) classLookup.get(rec.getId());
        if (mi == null)
            return false;
        // The second lookup uses the getSize() value of that method's class data as its key. The
        // name of the entry found there must equal methodName exactly, and a missing entry gives
        // false.
        MethodInfo2 itsMi = (MethodInfo2) classLookup.get(mi.getClassData().getSize());
        return itsMi != null && itsMi.getMethodName().equals(methodName);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MethodNameFilter))
            return false;
        // Two filters are equal when their names are equal.
        return methodName.equals(((MethodNameFilter) obj).methodName);
    }
}
