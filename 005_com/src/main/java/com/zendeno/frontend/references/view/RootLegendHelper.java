/*
 * Static helpers that turn the ReferenceType values into legend content: one adds legend entries,
 * and the other picks out the labels of types mentioned in a piece of text.
 */
package com.zendeno.frontend.references.view;

import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.util.Set;

public class RootLegendHelper {

    public static final String LEGEND_GC_ROOT_COMMON = HeapWalkerMessages.getHtml("legend.gc.root.common",
            "An element that the garbage collector uses as a root for its mark and sweep technique.<p>Starting from the GC roots, the garbage collector follows references to check which objects are strongly referenced by those roots. All other objects are eligible for garbage collection.</p>");

    /**
     * Types without a label are skipped. With gcRootsOnly set, only types whose isGcRoot is true
     * are added, in the order of ReferenceType.values().
     */
    public static void addLegendEntries(LegendSection builder, boolean gcRootsOnly) {
        for (ReferenceType type : ReferenceType.values()) {
            if (type.getLabel() != null && (!gcRootsOnly || type.isGcRoot())) {
                builder.addEntry(LegendEntry.ofText(type.getLabel(), type.getDescription(), type.getLongDescription()));
            }
        }
    }

    /**
     * Matches each type's toString as a substring, so one text can add several labels. The Set
     * keeps each label only once.
     */
    public static void collectMatchingEntries(String text, Set<Object> items) {
        for (ReferenceType type : ReferenceType.values()) {
            if (type.getLabel() != null && text.contains(type.toString())) {
                items.add(type.getLabel());
            }
        }
    }

}
