/*
 * Wraps a method reference as a package descriptor whose description is the method name. Equality
 * and hash code use only that name, so two wrappers around different references with equal names
 * are equal and hash alike.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.api.platform.descriptors.PackageDescriptor;
import com.zendeno.core.model.MethodRef;

/**
 * Package descriptor backed by a method reference.
 */
public class PackageDescriptorImpl implements PackageDescriptor {
    private MethodRef pkg;

    public PackageDescriptorImpl(MethodRef method) {
        this.pkg = method;
    }

    public String getDescription() {
        return pkg.getMethodName();
    }

    public String toString() {
        return getDescription();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        PackageDescriptorImpl that = (PackageDescriptorImpl)obj;
        if (!getDescription().equals(that.getDescription())) return false;
        return true;
    }

    public int hashCode() {
        return getDescription().hashCode();
    }
}
