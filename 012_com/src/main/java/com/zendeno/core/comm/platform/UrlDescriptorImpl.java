/*
 * URL descriptor backed by a method ref whose method name is the description. Equality and hash
 * code compare only that name, so two descriptors from different method refs with the same name
 * count as equal.
 */
package com.zendeno.core.comm.platform;

import com.zendeno.api.platform.descriptors.URLDescriptor;
import com.zendeno.core.model.MethodRef;

public class UrlDescriptorImpl implements URLDescriptor {

    private MethodRef methodRef;

    public UrlDescriptorImpl(MethodRef methodRef) {
        this.methodRef = methodRef;
    }

    public String getDescription() {
        return methodRef.getMethodName();
    }

    public String toString() {
        return getDescription();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The classes must match exactly, so a PackageDescriptorImpl with the same name is never
        // equal to this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UrlDescriptorImpl that = (UrlDescriptorImpl)o;

        if (!getDescription().equals(that.getDescription())) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return getDescription().hashCode();
    }
}
