package com.zendeno.agent.callee;

import com.zendeno.agent.probe.instrument.PayloadAccessor;

public class DelegateObjectMethods {

    /**
     * Implementation of Object.equals() delegating to the wrapped object.
     *
     * @param _this the wrapper
     * @param other the object to compare with this
     * @return whether the wrapped object equals other
     */
    public static boolean equals(PayloadAccessor _this, Object other) {
        if(_this == other) {
            return true;
        }

        Object delegate = _this.__ejt_getDelegate();
        // A wrapper compared with a plain object compares its delegate to it. A wrapper with a
        // null delegate equals no plain object.
        if(!(other instanceof PayloadAccessor)) {
            if(delegate != null) {
                return delegate.equals(other);
            }
            else {
                return false;
            }
        }

        // Two wrappers are equal when their delegates are equal or both are null.
        Object otherDelegate = ((PayloadAccessor) other).__ejt_getDelegate();
        if(delegate != null ? !delegate.equals(otherDelegate) : otherDelegate != null) {
            return false;
        }

        return true;
    }

    /**
     * Implementation of Object.hashCode() delegating to the wrapped object.
     * @param _this the wrapper
     * @return the hash code of the wrapped object.
     */
    public static int hashCode(PayloadAccessor _this) {
        Object delegate = _this.__ejt_getDelegate();
        // A null delegate hashes to 0, which matches two null-delegate wrappers being equal.
        return delegate != null ? delegate.hashCode() : 0;
    }

    /**
     * Implementation of Object.toString() that returns a marker indicating that this object is instrumented
     * and tries to delegate toString() to the wrapped object if it exists.
     * @param _this the wrapper.
     * @return the string of the wrapped object.
     */
    public static String toString(PayloadAccessor _this) {
        Object delegate = _this.__ejt_getDelegate();
        return delegate != null ? delegate.toString() : "ejt_wrapper";
    }

}
