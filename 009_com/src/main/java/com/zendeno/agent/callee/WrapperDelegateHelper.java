/*
 * Equality, hash and string helpers for DelegatingWrapper that defer to the wrapped delegate, so a
 * wrapper compares, hashes and prints like the object it wraps.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.wrapper.DelegatingWrapper;

public class WrapperDelegateHelper {

    public static boolean equals(DelegatingWrapper wrapper, Object obj) {
        if (wrapper == obj) {
            return true;
        }
        Object delegateObject = wrapper.__ejt_getDelegate();
        // Two wrappers are equal when their delegates are equal or both null. A wrapper equals a
        // non-wrapper only when its non-null delegate equals that object.
        if (obj instanceof DelegatingWrapper) {
            DelegatingWrapper wrapperObj = (DelegatingWrapper)obj;
            Object objDelegateObject = wrapperObj.__ejt_getDelegate();
            if (delegateObject == null ? objDelegateObject == null :
                    delegateObject.equals(objDelegateObject)) {
                return true;
            }
        } else if (delegateObject != null) {
            return delegateObject.equals(obj);
        }
        return false;
    }

    public static int hashCode(DelegatingWrapper wrapper) {
        Object delegateObject = wrapper.__ejt_getDelegate();
        if (delegateObject != null) {
            return delegateObject.hashCode();
        } else {
            // Returning 0 for a null delegate keeps hashes consistent with equals.
            return 0;
        }
    }

    public static String toString(DelegatingWrapper wrapper) {
        Object delegateObject = wrapper.__ejt_getDelegate();
        if (delegateObject != null) {
            return delegateObject.toString();
        } else {
            return "ejt_wrapper";
        }
    }

}
