/*
 * Node builder that creates folder nodes holding an inner graph and group nodes in the graph's
 * EdgeReconnector hierarchy, and otherwise plain nodes. An inline "graph" child makes startElement
 * create the folder node and hand its inner graph to a graph builder from the factory. A graphUrl
 * attribute instead loads the inner graph in finish, and an isGroup attribute creates a group
 * node. A gid attribute adds the built node to that group's list in the parent graph builder.
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.geom.Insets2;
import com.welneria.obf.graph.io.GmlHandler;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.GroupShape;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.graph.view.layout.BorderedShape;
import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.B.I.layout.StyleNode;

import java.io.IOException;
import java.util.Map;

public class NestedGraphBuilder extends BaseHandler
{
	  protected ElementBuilderFactory factory;
	  protected Node2 currentElement;
	  protected GraphBuilder parentBuilder;
	  
	  public NestedGraphBuilder(GraphView g, Map idMap, GraphBuilder parentBuilder, ElementBuilderFactory factory)
	  {
	    super(g, idMap);
	    this.factory = factory;
	    this.parentBuilder = parentBuilder;
	  }

	  public void reset()
	  {
	      super.reset();
	      currentElement = null;
	  }
	  
	  public void startElement(String name)
	  {
	      // Only a graph element directly inside the node starts a folder. The id attribute must
	      // have been read before this element, because it keys the nested builder in
	      // graphBuilders.
	      if (depth == 0 && "graph".equals(name))
	      {
	          EdgeReconnector layout = EdgeReconnector.forGraph(graph);
	          if (layout != null) {
	            currentElement = layout.createFolderNode(graph);
	            GraphView nested = (GraphView)layout.getInnerGraph(currentElement);
	            Element2 nestedBuilder = (Element2)factory.createGraphBuilder(nested, parentBuilder);
	            parentBuilder.graphBuilders.put(attributes.get("id"), nestedBuilder);
	            putChild(name, nestedBuilder);
	          }
	      }
	      
	      super.startElement(name);
	  }
	  
	  public void finish()
	  {
        int flag = Element2.branchFlag;
        String url = (String)attributes.get("graphUrl");
        // The URL is used only when no inline graph has already created a folder node.
        if (url != null && currentElement == null) {
          EdgeReconnector layout = EdgeReconnector.forGraph(graph);
          if (layout != null) {
            // the inner graph is loaded from the referenced file
            currentElement = graph.createNode();
            layout.makeFolder(currentElement);
            GraphView nested = (GraphView)layout.getInnerGraph(currentElement);
            try {
              GmlHandler handler = new GmlHandler();
              handler.read(nested, url);
            } catch (IOException e) {
              System.err.println("Could not load inner graph " + e);
              // After a failed load, currentElement is null again, so the node is handled below as
              // a group or plain node; the node created above stays in the graph.
              currentElement = null;
            }
          }
        }
        
        created: {
          if (currentElement != null) {
            EdgeReconnector.forGraph(graph);
            // A realizer parsed for this node is wrapped by the node's existing realizer and then
            // receives the border and label settings; without one, the node's current realizer is
            // used.
            if (realizer != null) {
                flushRealizer();
                applyParentRealizer(currentElement, realizer);
                applyNodeProperties(graph.getRealizer(currentElement));
                if (flag != 0) {
                	realizer = graph.getRealizer(currentElement);
                    flushRealizer();
                }
            } else {
            	realizer = graph.getRealizer(currentElement);
                flushRealizer();
            }
            idMap.put(attributes.get("id"), currentElement);
            if (flag == 0)
                break created;
          }
        
          // isGroup counts as true for the text "1" or any value getBoolean accepts, and the group
          // node is created under the hierarchy root.
          if (attributes.containsKey("isGroup") && ("1".equals(attributes.get("isGroup")) || getBoolean("isGroup"))) {
            EdgeReconnector layout = EdgeReconnector.forGraph(graph);
            if (layout != null) {
              currentElement = layout.createGroupNode(layout.getRoot(graph));

              if (realizer != null) {
                  flushRealizer();
                  applyParentRealizer(currentElement, realizer);
                  applyNodeProperties(graph.getRealizer(currentElement));
                  if (flag != 0) {
                  	realizer = graph.getRealizer(currentElement);
                      flushRealizer();
                  }
              } else {
              	realizer = graph.getRealizer(currentElement);
                  flushRealizer();
              }
              idMap.put(attributes.get("id"), currentElement);
              if (flag == 0)
                  break created;
            }
            // Without a hierarchy, the group request is ignored and the base class builds a plain
            // node.
            super.finish();
            if (flag != 0) {
              super.finish();
            }
          } else
              super.finish();
        }
      
      Object objGroupId = attributes.get("gid");
	    if (objGroupId != null) {
	        // Group lists are created on first use for each gid and are shared through the parent
	        // graph builder.
	        NodeList2 group = (NodeList2) parentBuilder.groups.get(objGroupId);
	        if (group == null) {
	            group = new NodeList2();
	            parentBuilder.groups.put(objGroupId, group);
	        }
          
	        // getObject yields the folder or group node when one was made; otherwise it yields the
	        // base class's node.
	        group.add(getObject());
	    }
	  }
	  
	  void applyNodeProperties(NodeRealizer realizer)
	  {
      // For a GroupShape, the settings go only to its active shape.
      if (realizer instanceof GroupShape)
          realizer = ((GroupShape)realizer).getActiveShape();
      
      if (realizer instanceof BorderedShape) {
          Insets2 insets = new Insets2(graphicsElement.getDouble("topBorderInset"),
                                     graphicsElement.getDouble("bottomBorderInset"),
                                     graphicsElement.getDouble("leftBorderInset"),
                                     graphicsElement.getDouble("rightBorderInset"));
          ((BorderedShape)realizer).setBorderInsets(insets);
      }
      
      if (realizer instanceof StyleNode) {
          StyleNode style = (StyleNode) realizer;
          boolean labelConsideration = graphicsElement.getBoolean("considerLabels");
          // considerLabels is only ever switched on here; a false value leaves the realizer's
          // setting unchanged.
          if (labelConsideration)
              style.setConsiderLabels(labelConsideration);
      }
	  }
	  
	  void applyParentRealizer(Node2 node, NodeRealizer child)
	  {
	      int flag = Element2.branchFlag;
      // In a GroupShape, every child shape is replaced by the result of wrap, and the active shape
      // is pointed at the replacement of the old active one so the selection survives. With the
      // flag at zero, the loop returns once all children are done. Any other realizer is replaced
      // by its own wrap result.
      if (graph.getRealizer(node) instanceof GroupShape) {
        GroupShape outer = (GroupShape)graph.getRealizer(node);
        NodeRealizer active = outer.getActiveShape();
        int i = 0;
        do {
          if (i >= outer.childCount())
              return;
          NodeRealizer inner = outer.childAt(i);
          outer.setChildAt(i, inner.wrap(child));
          if (inner == active)
            outer.setActiveShape(outer.childAt(i));
          i++;
        } while (flag == 0);
      }
      NodeRealizer realizer = graph.getRealizer(node);
      graph.setRealizer(node, realizer.wrap(child));
	  }
	  
	public Object getObject()
	{
	    if (currentElement != null)
	        return currentElement;
	    
		return super.getObject();
	}
}
