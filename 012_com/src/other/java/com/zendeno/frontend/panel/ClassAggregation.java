/*
 * Lists classes by name. When class objects are included, the titles speak of java.lang.Class
 * objects instead, so a single item is titled "java.lang.Class object".
 */
package com.zendeno.frontend.panel;

import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public class ClassAggregation extends TypedItemList {

    public ClassAggregation(ClassHeapStats[] classStats,
                HeapWalkerView view, boolean includeObjects) {
        super(classStats, view, includeObjects);
    }

    protected String pluralName() {
        return usesClassObjects() ? "java.lang.Class objects" : "classes";
    }

    protected String singularName() {
        return usesClassObjects() ? "java.lang.Class object" : "Class";
    }
}
