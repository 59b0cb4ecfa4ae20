/*
 * Renders each row of the biggest-objects tree in four columns: class name, size bar, percentage
 * and a first cell holding the retained-size text. Before the inherited row update runs, updateRow
 * points the shared size bar at the row's object and writes the size text into cell 0. The
 * percentage is measured against one of two totals, chosen by the heap scope setting: the retained
 * size of the top-level object on the row's path, or the heap summary's total retained size.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.zendeno.config.display.DisplaySettings;
import com.zendeno.chart.options.HeapSummaryMode;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.common.ui.SizeFormatter;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.references.nodes.ReferenceMenuOwner;
import com.zendeno.frontend.references.nodes.OutgoingCellRenderer;
import com.zendeno.frontend.references.nodes.ReferenceNode;

import java.text.DecimalFormat;

public class BiggestObjectsCellRenderer extends OutgoingCellRenderer
{
   /**
    * Public so the tree map's percentage panel uses the same one-decimal pattern; for example,
    * 12.345 becomes 12.3 and 0.04 becomes 0.0. DecimalFormat is not synchronized, so this shared
    * instance must be used by one thread at a time.
    */
   public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#0.0");

   private static final int COLUMN_COUNT = 4;
   private static final int OBJECT_COLUMN = 0;
   private static final int CLASS_COLUMN = 1;
   private static final int SIZE_COLUMN = 2;
   private static final int PERCENT_COLUMN = 3;

   /**
    * A single bar is shared by the icon, label and name cells, and each updateRow call resets it,
    * so it always reflects the row rendered last.
    */
   private SizeBar sizeBar = new SizeBar();

   public BiggestObjectsCellRenderer(HeapWalkerView walkerView, ReferenceMenuOwner menuOwner)
   {
      super(walkerView, menuOwner, COLUMN_COUNT);
      setupIconCell(sizeBar);
      setupLabelCell(sizeBar);
      setupNameCell(sizeBar);
   }

   @Override
   protected int getNameColumn()
   {
      return CLASS_COLUMN;
   }

   @Override
   protected int getIconColumn()
   {
      return SIZE_COLUMN;
   }

   @Override
   protected int getLabelColumn()
   {
      return PERCENT_COLUMN;
   }

   @Override
   protected void updateRow(ReferenceNode node)
   {
      // Must precede super.updateRow so that cell 0 and the bar are already set for this node when
      // the inherited update runs.
      updateRetainedSizeText(node);

      super.updateRow(node);
   }

   private void updateRetainedSizeText(ReferenceNode node)
   {
      HeapItemDump item = node.getHeapObject();

      DisplaySettings settings = getSettings();
      // Without percent mode or size info, the else branch detaches the bar and leaves cell 0
      // empty.
      if (settings.isShowingPercent() && node.hasSizeInfo())
      {
         long totalSize;
         // In TOP_LEVEL_OBJECT scope the share is measured against the row's top-level ancestor;
         // in any other scope it is measured against the whole heap's retained size.
         if (settings.getHeapScope() == HeapSummaryMode.TOP_LEVEL_OBJECT)
         {
            HeapItemDump parent = getParentObject(node);
            totalSize = parent.getRetainedSize();
         }
         else
            totalSize = getWalkerView().getHeapSummary().getTotalRetainedSize();

         sizeBar.setNode(item);
         sizeBar.setTotalSize(totalSize);

         StringBuilder content = new StringBuilder();
         long size = item.getRetainedSize();
         SizeFormatter.appendSize(content, size, ColumnType.SIZE, settings.getMemoryUnit());
         // A total of zero skips the percentage so there is no division by zero; for example, size
         // 512 with total 2048 appends " (25.0%)".
         if (totalSize > 0)
         {
            content.append(" (");
            content.append(PERCENT_FORMAT.format(100.0 * size / totalSize));
            content.append("%)");
         }
         // The trailing space is appended in both cases, with or without a percentage.
         content.append(' ');
         getCells()[0] = content.toString();
      }
      else
      {
         sizeBar.setNode(null);
         getCells()[0] = "";
      }
   }

   private HeapItemDump getParentObject(ReferenceNode node)
   {
      // Path element 0 is the root, so element 1 is the top-level object this row belongs to, or
      // the row itself at the top level; the cast requires that node to be an ObjectTreeNode.
      return ((ObjectTreeNode) node.getPath()[1]).getHeapObject();
   }

   private DisplaySettings getSettings()
   {
      return getWalkerView().getContext().getProject().getDisplaySettings();
   }

   @Override
   protected boolean usesShortNames()
   {
      return true;
   }
}
