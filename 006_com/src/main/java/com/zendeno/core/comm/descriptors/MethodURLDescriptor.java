package com.zendeno.core.comm.descriptors;

import com.zendeno.api.platform.descriptors.URLDescriptor;
import com.zendeno.core.model.MethodInfo2;

/**
 * Descriptor of a method of a payload class (a URL); equality and hash use only the method name.
 */
public class MethodURLDescriptor implements URLDescriptor {
    private MethodInfo2 method;

    public MethodURLDescriptor(MethodInfo2 method) {
        this.method = method;
    }

    public String getDescription() {
        return method.getMethodName();
    }

    public String toString() {
        return getDescription();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return getDescription().equals(((MethodURLDescriptor) o).getDescription());
    }

    public int hashCode() {
        return getDescription().hashCode();
    }
}
