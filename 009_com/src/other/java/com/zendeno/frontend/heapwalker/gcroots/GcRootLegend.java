/*
 * Static helpers tying ReferenceType constants to legend entries. addLegendItems adds one entry
 * per type that has a short name, optionally only for GC-root types. addMatchingTypes collects the
 * short names of the types whose text appears in a given string.
 */
package com.zendeno.frontend.heapwalker.gcroots;

import com.zendeno.core.heap.ReferenceType;
import com.zendeno.frontend.common.ui.tree.legend.LegendBuilder;
import com.zendeno.frontend.common.ui.tree.legend.LegendEntry;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.util.Set;

public class GcRootLegend {
    public static final String LEGEND_GC_ROOT = HeapWalkerMessages.getText("legend.gc.root.common",
     "An element that the garbage collector uses as a root for its mark and sweep technique.<p>Starting from the GC roots, the garbage collector follows references to check which objects are strongly referenced by those roots. All other objects are eligible for garbage collection.</p>");

    public static void addLegendItems(LegendBuilder legend, boolean onlyGcRoots) {
        for (ReferenceType ref : ReferenceType.values()) {
            // Types with a null short name never appear in the legend; with onlyGcRoots set, types
            // for which isGcRoot() is false are left out as well.
            if ((ref.getShortName() != null) && (!onlyGcRoots || ref.isGcRoot())) {
                legend.add(LegendEntry.create(ref.getShortName(), ref.getDescription(), ref.getDetail()));
            }
        }
    }

    public static void addMatchingTypes(String value, Set<Object> result) {
        for (ReferenceType ref : ReferenceType.values()) {
            // A plain substring test against each type's toString, so one value can match several
            // types. Because result is a Set, repeated names are stored only once.
            if ((ref.getShortName() != null) && (value.contains(ref.toString()))) {
                result.add(ref.getShortName());
            }
        }
    }
}
