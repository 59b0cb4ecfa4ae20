/*
 * Lists packages by name, built from the same per-class statistics as the class list. With class
 * objects included, the titles become "Multiple java.lang.Class objects of packages", or
 * "java.lang.Class objects of package" for a single item.
 */
package com.zendeno.frontend.panel;

import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public class PackageAggregation extends TypedItemList {

    public PackageAggregation(ClassHeapStats[] classStats, HeapWalkerView view, boolean includeObjects) {
        super(classStats, view, includeObjects);
    }

    protected String pluralName() {
        return usesClassObjects() ? "java.lang.Class objects of packages"
                                  : "packages";
    }

    protected String singularName() {
        return usesClassObjects() ? "java.lang.Class objects of package"
                                  : "Package";
    }
}
