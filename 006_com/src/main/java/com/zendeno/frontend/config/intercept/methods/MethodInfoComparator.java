/*
 * Orders jclasslib method entries by name and then by descriptor, so overloads sit together sorted
 * by signature. The raw compare takes Objects and casts them, so it accepts only MethodInfo
 * values.
 */
package com.zendeno.frontend.config.intercept.methods;

import java.util.Comparator;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

final class MethodInfoComparator implements Comparator {
    public int compareMethods(MethodInfo mi1, MethodInfo mi2) {
        try {
            int result = mi1.getName().compareTo(mi2.getName());
            if (result == 0) {
                result = mi1.getDescriptor().compareTo(mi2.getDescriptor());
            }
            return result;
        } catch (InvalidByteCodeException ibce) {
            return 0;
        }
    }
    @Override
    public int compare(Object o1, Object o2) {
        return compareMethods((MethodInfo) o1, (MethodInfo) o2);
    }
}
