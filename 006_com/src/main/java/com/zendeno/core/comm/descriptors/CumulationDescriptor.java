package com.zendeno.core.comm.descriptors;

import com.zendeno.api.platform.descriptors.PackageDescriptor;
import com.zendeno.core.model.MethodInfo2;

/**
 * Descriptor of a method of a cumulation class for which no class info is known; equality and hash
 * use only the method name.
 */
public class CumulationDescriptor implements PackageDescriptor {
    private MethodInfo2 method;

    public CumulationDescriptor(MethodInfo2 method) {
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
        return getDescription().equals(((CumulationDescriptor) o).getDescription());
    }

    public int hashCode() {
        return getDescription().hashCode();
    }
}
