/*
 * Describes a heap class: instance size, field records, static fields, hidden flag.
 */
package com.zendeno.core.heap2;

import java.util.Collection;

public interface HeapClassInfo {
    int getInstanceSize();

    Collection<ClassRecord> getFields();

    boolean hasStaticFields();

    boolean isHidden();
}
