/*
 * Supplies a ClassInfo on demand through a single getter.
 */
package com.zendeno.frontend.references.view;

import com.zendeno.core.model.ClassInfo;

public interface HeapObjectProvider {

    ClassInfo getHeapObject();
}
