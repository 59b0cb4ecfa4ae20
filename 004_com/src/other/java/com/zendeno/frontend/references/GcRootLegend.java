/*
 * Static helpers that map heap object sources to their icons, both for legend entries and for
 * finding which roots a text mentions. Sources without an icon are always skipped.
 */
package com.zendeno.frontend.references;

import com.zendeno.core.events.HeapObjectSource;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.components.tree.legend.entries.ModelList;
import com.zendeno.frontend.components.tree.legend.entries.TreeHelper;

import java.util.Set;

public class GcRootLegend {
  public static final String GC_ROOT_LEGEND = FrontendMessages.getHtml("legend.gc.root.common",
      "An element that the garbage collector uses as a root for its mark and sweep technique.<p>Starting from the GC roots, the garbage collector follows references to check which objects are strongly referenced by those roots. All other objects are eligible for garbage collection.</p>");

  public static void addLegendEntries(ModelList modelList, boolean onlyGcRoots) {
    for (HeapObjectSource heapObjectSource : HeapObjectSource.values()) {
      if (heapObjectSource.getIcon() != null) {
        // With onlyGcRoots false every source with an icon is listed; otherwise only those
        // reporting isGcRoot are.
        if (!onlyGcRoots || heapObjectSource.isGcRoot()) {
          modelList.add(TreeHelper.createEntry(heapObjectSource.getIcon(), heapObjectSource.getLabel(), heapObjectSource.getDescription()));
        }
      }
    }
  }

  public static void collectMatchingRoots(String info, Set<Object> gcRoots) {
    for (HeapObjectSource heapObjectSource : HeapObjectSource.values()) {
      if (heapObjectSource.getIcon() != null) {
        // Plain substring match on each source's toString, so one info string can add several
        // icons, and a null info throws NullPointerException.
        if (info.contains(heapObjectSource.toString())) {
          gcRoots.add(heapObjectSource.getIcon());
        }
      }
    }
  }
}
