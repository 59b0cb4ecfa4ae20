/*
 * Writes a node's realizer as graphml data. getRealizer looks the realizer up in the context's
 * GraphView for the current node, and writeRealizer then writes it through an element writer that
 * carries the realizer as a property.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graph.Node2;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.graphlib.io.graphml.output.DataAttribute;
import com.welneria.obf.graphlib.io.graphml.output.ElementWriter2;
import com.welneria.obf.graphlib.io.graphml.output.GraphMLHandler;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;

import java.util.Collection;

/**
 * <code>GraphML handler</code> implementation that handles the yFiles-specific nodegraphics element.
 */
public class NodeGraphicsSerializer extends GraphMLHandler {

  public Collection getDataAttributes() {
    Collection atts = super.getDataAttributes();
    // The nodegraphics type is added to the collection the superclass returned, alongside any
    // attributes it already holds.
    atts.add(new DataAttribute("yfiles.type", null, "nodegraphics")); //$NON-NLS-1$ //$NON-NLS-2$
    return atts;
  }

  protected void writeRealizer(WriteContext context, Object realizer) throws WriteException {
    // Realizers of any other type are skipped, so nothing is written for them.
    if(realizer instanceof NodeRealizer) {
      ElementWriter2 ew = new ElementWriter2(context);
      // The property is set before writeValue so the realizer is available to that call.
      ew.setProperty("y.io.graphml.output.SerializationProperties.CURRENT_NODE_REALIZER", realizer); //$NON-NLS-1$
      ew.writeValue(realizer);
    }
  }

  protected Object getRealizer(WriteContext context, Object currentElement) {
    // A current element that is not a Node2, or a graph that is not a GraphView, fails with
    // ClassCastException.
    Node2 v = (Node2) currentElement;
    GraphView graph = (GraphView) context.getGraph();
    return graph.getRealizer(v);
  }
}
