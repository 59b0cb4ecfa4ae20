/*
 * Writes the hierarchy fields of one node, after any output from the parent handler. When the
 * node's graph has an EdgeReconnector, a node with an inner graph gets a nested "graph" element
 * written by a handler from the factory; otherwise a group node gets isGroup set to 1. A node
 * whose parent has no inner graph also gets that parent's index as gid.
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.B.I.layout.EdgeReconnector;

import java.io.IOException;

public class GroupWriter implements GraphmlHandler
{
	  private DataSource2 dataSource;
	  private GraphmlHandler parent;
	  private WriterFactory factory;
	  
	  public GroupWriter(DataSource2 dataSource, WriterFactory factory) {
	      this(null, dataSource, factory);
	  }
	  
	  public GroupWriter(GraphmlHandler parent, DataSource2 dataSource, WriterFactory factory)
	  {
	      this.dataSource = dataSource;
	      this.factory = factory;
	      this.parent = parent;
	  }
	  
	  public void write(Object item, GraphmlWriter writer) throws IOException
	  {
	      if (parent != null)
	          parent.write(item, writer);
	      
	      // The item must be a Node2 in a GraphView; any other type fails the casts.
	      Node2 node = (Node2)item;
	      GraphView graph = (GraphView)node.getGraph();
        EdgeReconnector layout = EdgeReconnector.forGraph(graph);
        if (layout != null) {
          nodeKind: {
            if (layout.hasInnerGraph(node)) {
              GraphView nested = (GraphView)layout.getInnerGraph(node);
              writer.openElement("graph");
              GraphmlHandler graphWriter = factory.createWriter(null);
              graphWriter.write(nested, writer);
              writer.closeElement();
              if (Element2.branchFlag == 0)
                  break nodeKind;
            }
            if (layout.isGroupNode(node)) {
              writer.writeBoolean("isGroup", true);
            }
          }
          Node2 parent = layout.getParent(node);
          if (parent != null && !layout.hasInnerGraph(parent))
		        writer.writeInt("gid", parent.index());
        }
	  }
}
