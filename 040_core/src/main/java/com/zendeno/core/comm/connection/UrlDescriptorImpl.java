/*
 * Wraps a method reference as a URL descriptor, taking the method name as the URL text. Equality
 * and hash code depend only on that name and match only other instances of this exact class.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.api.platform.descriptors.URLDescriptor;
import com.zendeno.core.model.MethodRef;

/**
 * URL descriptor backed by a method reference.
 */
public class UrlDescriptorImpl implements URLDescriptor {
    private MethodRef method;

    public UrlDescriptorImpl(MethodRef method) {
        this.method = method;
    }

    public String getDescription() {
        return method.getMethodName();
    }

    public String toString() {
        return getDescription();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        UrlDescriptorImpl that = (UrlDescriptorImpl)obj;
        if (!getDescription().equals(that.getDescription())) return false;
        return true;
    }

    public int hashCode() {
        return getDescription().hashCode();
    }
}
