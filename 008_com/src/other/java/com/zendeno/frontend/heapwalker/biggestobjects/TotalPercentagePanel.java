/*
 * Label row under the tree map showing what share of the model's total size the selected map node
 * covers; HTML export repeats the same sentence. The percentage is recomputed on each state change
 * reported by the layout panel.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.toolkit.swing.base.treemap.LayoutPanel;
import com.toolkit.swing.base.treemap.layout.LayoutContainer;
import com.zendeno.core.model.HeapItemDump;

import java.awt.Font;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeNode;

public class TotalPercentagePanel extends LayoutPanel
{
   private JLabel percentLabel;

   private static final String PERCENT_PREFIX_TEXT = "The total displayed percentage of the heap is";

   public TotalPercentagePanel(LayoutContainer view)
   {
      super(view, "levels");
   }

   @Override
   protected String getLayoutConstraints()
   {
      return "push[][][]";
   }

   @Override
   protected void buildContents()
   {
      add(new JLabel(PERCENT_PREFIX_TEXT));

      percentLabel = new JLabel("0");
      percentLabel.setFont(percentLabel.getFont().deriveFont(Font.BOLD));
      add(percentLabel);

      add(new JLabel("%"));
   }

   @Override
   public void stateChanged(ChangeEvent e)
   {
      super.stateChanged(e);

      // The selection must be an ObjectTreeNode; a model total of 0 is raised to 1 so the division
      // below never divides by zero.
      ObjectTreeNode node = (ObjectTreeNode) getSourcePanel().getSelection().getNode();
      long totalSize = Math.max(1L, node.getModel2().getTotalSize());

      long selectedSize = 0;
      HeapItemDump selectedObject = node.getHeapObject();
      // A node without its own object, such as the root, sums the retained sizes of its
      // ObjectTreeNode children; for example, children of 300 and 200 against a total of 1000 give
      // 50.0.
      if (selectedObject == null)
      {
         // without an own object, sum up the object children
         int childCount = node.getChildCount();
         for (int i = 0; i < childCount; i++)
         {
            TreeNode child = node.getChildAt(i);
            if (child instanceof ObjectTreeNode)
               selectedSize += ((ObjectTreeNode) child).getHeapObject().getRetainedSize();
         }
      }
      else
         selectedSize = selectedObject.getRetainedSize();

      percentLabel.setText(BiggestObjectsCellRenderer.PERCENT_FORMAT.format(100.0 * selectedSize / totalSize));
   }

   @Override
   public void writeHtml(PrintWriter writer, File imagePath)
   {
      super.writeHtml(writer, imagePath);

      writer.println("<p>");
      writer.print(PERCENT_PREFIX_TEXT);
      writer.print(' ');
      // Writes the label's current text, so the export reflects the most recent selection.
      writer.print(percentLabel.getText());
      writer.print('%');
      writer.println("</p>");
   }
}
