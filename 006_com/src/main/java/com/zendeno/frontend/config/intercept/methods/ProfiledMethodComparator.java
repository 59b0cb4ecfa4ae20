/*
 * Orders profiled methods by name, then signature. When used in a TreeSet, a zero result merges
 * two methods with the same name and signature into one.
 */
package com.zendeno.frontend.config.intercept.methods;

import com.zendeno.core.model.MethodInfo2;

import java.util.Comparator;

final class ProfiledMethodComparator implements Comparator {
    public int compareMethods(MethodInfo2 mi1, MethodInfo2 mi2) {
        int result = mi1.getMethodName().compareTo(mi2.getMethodName());
        if (result == 0) {
            result = mi1.getMethodSignature().compareTo(mi2.getMethodSignature());
        }
        return result;
    }
    @Override
    public int compare(Object o1, Object o2) {
        return compareMethods((MethodInfo2) o1, (MethodInfo2) o2);
    }
}
