/*
 * Enumerates the three java.lang.ref reference kinds. Each pairs a display label, returned by
 * toString, with the fully qualified name of the matching class that getClassName gives, such as
 * java.lang.ref.WeakReference for WEAK.
 */
package com.zendeno.core.model;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public enum ReferenceType {
    WEAK("Weak reference", WeakReference.class.getName()),
    SOFT("Soft reference", SoftReference.class.getName()),
    PHANTOM("Phantom reference", PhantomReference.class.getName());


    private String label;
    private String className;

    ReferenceType(String label, String className) {
        this.label = label;
        this.className = className;
    }


    @Override
    public String toString() {
        return label;
    }

    public String getClassName() {
        return className;
    }
}
