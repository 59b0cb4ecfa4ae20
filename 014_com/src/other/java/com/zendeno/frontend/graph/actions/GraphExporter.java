/*
 * Exportable view that writes a graph. It hands header collection, header output and body output
 * to the GraphComponent and uses the graph's enclosing window as its owner window.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.SectionPanel;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.SwingUtilities;

public class GraphExporter <F extends ProfilerWindow> extends ExportableView<F>
{
  private GraphComponent<?, ?> graph;


  public GraphExporter (SectionPanel<F> panel, GraphComponent<?, ?> graph, String title)
  {
    super(panel);
    this.graph = graph;
    setTitle(title);
  }

  @Override
  protected void collectHeaders(List<ActionDescriptor> descriptors)
  {
    super.collectHeaders(descriptors);
    
    graph.collectHeaders(descriptors);
  }


  @Override
  public Window getOwnerWindow()
  {
    // Returns null when the graph is not inside a window.
    return SwingUtilities.getWindowAncestor(graph);
  }

  @Override
  protected boolean writeBody (PrintWriter xml, File file)
  {
    // An IOException from the header is printed, the body is still written, and the method returns
    // true either way.
    try
    {
      graph.writeHeader(xml);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    graph.writeBody(xml, file);
    return true;
  }


}
