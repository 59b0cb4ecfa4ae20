/*
 * Panel built on BasePanel that ties a filter section to a graph panel. Collected items are passed
 * on to the graph, and the owner window is the window that contains the graph. Output is the
 * graph's SVG export, followed by graph.writeDocument for the same writer and file.
 */
package com.zendeno.frontend.graph.view;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.SwingUtilities;

public class GraphExportTask<F extends ActiveViewHolder> extends BasePanel<F> {
   private GraphPanel<?, ?> graph;

   public GraphExportTask(FilterSectionPanel<F> filterPanel, GraphPanel<?, ?> graph, String title) {
      super(filterPanel);
      this.graph = graph;
      this.init(title);
   }

   @Override
   protected void collectData(List<ItemDescriptor> items) {
      // The base class collects first, and then the same list is handed to the graph.
      super.collectData(items);
      this.graph.setItems(items);
   }

   @Override
   public Window getOwnerWindow() {
      return SwingUtilities.getWindowAncestor(this.graph);
   }

   @Override
   protected boolean writeOutput(PrintWriter writer, File file) {
      // An IOException from the SVG export is printed, writing continues with writeDocument, and
      // the method still returns true.
      try {
         this.graph.exportToSvg(writer);
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.graph.writeDocument(writer, file);
      return true;
   }
}
