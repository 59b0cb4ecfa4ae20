/*
 * Builds legend entries for garbage collector root types by walking every GcRootType constant and
 * skipping any constant that has no legend entry. addLegendEntries fills a Legend for display,
 * while addMatchingLegendEntries collects into a caller's set the entries whose type text appears
 * in a node's attribute description.
 */
package com.zendeno.frontend.gcroot;

import com.zendeno.core.heapdump.GcRootType;
import com.zendeno.frontend.calltree.payload.nodes.legend.Legend;
import com.zendeno.frontend.calltree.payload.nodes.legend.LegendEntry;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.util.Set;

public class GcRootLegend {
    /**
     * Resolved once when the class is loaded, so the text is looked up a single time per run.
     */
    public static final String GC_ROOT_LEGEND =
            HeapWalkerMessages.getText("legend.gc.root.common",
                       "An element that the garbage collector uses as a root for its mark and sweep technique.<p>" +
                       "Starting from the GC roots, the garbage collector follows references to check which objects are strongly " +
                       "referenced by those roots. All other objects are eligible for garbage collection.</p>");

    public static void addLegendEntries(Legend legend, boolean includeReissues) {
        for (GcRootType it : GcRootType.values()) {
            if (it.getLegendEntry() == null) {
                continue;
            }
            // When includeReissues is true, types not shown by default are left out; when it is
            // false, every type with a legend entry is added.
            if (includeReissues && ! it.isShownByDefault()) {
                continue;
            }
            legend.addEntry(LegendEntry.create(it.getLegendEntry(), it.getName(), it.getDescription()));
        }
    }

    public static void addMatchingLegendEntries(String attributesDescription, Set<Object> entries) {
        for (GcRootType it : GcRootType.values()) {
            if (it.getLegendEntry() == null) {
                continue;
            }
            // Matching is a plain substring test against the type's toString text, and the set
            // keeps one copy if several types share a legend entry.
            if (attributesDescription.contains(it.toString())) {
                entries.add(it.getLegendEntry());
            }
        }
    }
}
