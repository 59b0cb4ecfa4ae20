/*
 * Wizard titled "Memory" that offers three snapshot comparisons in a fixed order: objects,
 * allocation hot spots and allocation tree. showOverlay builds a new list of new comparisons,
 * owned by this wizard, on each call, and the wizard has no subtitle.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison.source.SnapshotRef;

import java.util.ArrayList;
import java.util.List;

public class MemoryComparisonGroup extends ComparisonWizard {

   public MemoryComparisonGroup(AnalysisHost view, SnapshotRef reference) {
      super("Memory", view, reference);
   }

   protected List<AbstractComparison> showOverlay() {
      List<AbstractComparison> comparisons = new ArrayList<AbstractComparison>();
      comparisons.add(new ObjectsComparison(this));
      comparisons.add(new HotSpotComparison(this));
      comparisons.add(new TreeComparison(this));
      return comparisons;
   }

   protected String getSubtitle() {
      return null;
   }

}
