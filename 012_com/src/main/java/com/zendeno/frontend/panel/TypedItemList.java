/*
 * Base class for lists of classes or packages, whose items are names looked up from class
 * statistics through the view's heap model name map. The names are built once in the constructor.
 * Subclasses read the includeObjects flag through usesClassObjects to choose their wording.
 */
package com.zendeno.frontend.panel;

import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public abstract class TypedItemList extends ItemListPanel {

    private boolean classObjects;

    /**
     * Produces one name per statistics entry, in the same order as classStats.
     */
    private static String[] buildNames(ClassHeapStats[] classStats,
                                       HeapWalkerView view) {
        String[] names = new String[classStats.length];
        for (int i = 0; i < classStats.length; i++) {
            ClassHeapStats stats = classStats[i];
            names[i] = stats.getName
                (view.getContext().getHeapModel().getNameMap());
        }
        return names;
    }

    protected TypedItemList(ClassHeapStats[] classStats, HeapWalkerView view,
                            boolean includeObjects) {
        super(buildNames(classStats, view));
        classObjects = includeObjects;
    }

    public boolean usesClassObjects() {
        return classObjects;
    }
}
