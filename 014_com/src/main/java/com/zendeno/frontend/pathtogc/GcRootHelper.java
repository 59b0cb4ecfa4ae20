/*
 * Static helpers over ReferenceType. One fills a legend section with entries for types that have a
 * short name. The other gathers the short names of types whose string form occurs in a given name.
 */
package com.zendeno.frontend.pathtogc;

import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;

import java.util.Set;

public class GcRootHelper {
    /**
     * HTML text; the embedded p tag starts a second paragraph.
     */
    public static final String GC_ROOT_DESCRIPTION = "An element that the garbage collector uses as a root for its mark and sweep technique.<p>Starting from the GC roots, the garbage collector follows references to check which objects are strongly referenced by those roots. All other objects are eligible for garbage collection.";

    /** Adds a legend entry for each reference type with a short name, only root types if <code>addGleak</code> is set. */
    public static void addRootOptions(LegendSection section, boolean addGleak) {
        for (ReferenceType type : ReferenceType.values()) {
            // Types without a short name are never listed. When addGleak is false, every type with
            // a short name is added.
            if (type.getShortName() != null && (!addGleak || type.isRootType())) {
                section.addEntry(LegendEntry.ofText(type.getShortName(), type.getDescription(), type.getDetails()));
            }
        }
    }

    /**
     * Matches by substring, so a name containing the toString of two types adds both short names,
     * and the set drops duplicates. name must not be null.
     */
    public static void collectRootTypes(String name, Set<Object> s) {
        for (ReferenceType type : ReferenceType.values()) {
            if(type.getShortName() != null && name.contains(type.toString())) {
                s.add(type.getShortName());
            }
        }
    }


}
