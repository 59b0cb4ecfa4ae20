package com.zendeno.frontend.f.b.b.treecolumns;

import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.view.diff.DiffBuilder;

import java.util.ArrayList;

/**
 * Base class for views that show snapshot comparisons as table rows.
 */
public abstract class CostDataView extends DiffBuilder {
   private ArrayList rows;

   /**
    * Constructor.
    *
    * @param data
    *            the comparison data
    * @param frame
    *            the snapshot comparison frame
    */
   protected CostDataView(ComparisonData data, SnapshotComparisonFrame frame) {
      super(data, frame);
   }

   @Override
   public void close() throws SnapshotException {
      // Rows are built before super.close() runs. If buildDiffs throws, rows keeps its previous
      // list.
      rows = buildDiffs(getBaseSelection().getTreeNode(), getCompareSelection().getTreeNode(), true);
      super.close();
   }

   /**
    * Returns the list of table cost rows.
    *
    * @return the row list
    */
   protected ArrayList getRows() {
      // Null until loadData has completed the assignment above.
      return rows;
   }
}
