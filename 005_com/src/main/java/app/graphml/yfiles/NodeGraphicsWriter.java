/*
 * Writes per-node data tagged yfiles.type="nodegraphics", the marker NodeGraphicsReader checks
 * for. It fetches the node's realizer from the graph and serializes it only when it is a by
 * instance.
 */
package app.graphml.yfiles;

import c.e.b.d.DataWriterBase;
import c.e.b.d.GraphMLWriteException;
import c.e.b.d.WriteAttribute;
import c.e.b.d.WriteContext;
import app.layout.DecodeContext;
import app.layout.by;
import c.graph.Node2;

import java.util.Collection;

public class NodeGraphicsWriter extends DataWriterBase
{
  public Collection getXmlAttributes()
  {
    Collection result = super.getXmlAttributes();
    result.add(new WriteAttribute("yfiles.type", null, "nodegraphics"));
    return result;
  }

  protected void writeData(WriteContext context, Object subject) throws GraphMLWriteException
  {
    if ((subject instanceof by)) context.serialize(subject); 
  }

  protected Object getData(WriteContext context, Object graphElement)
  {
    // Both casts assume a Node2 element in a DecodeContext graph; anything else throws
    // ClassCastException.
    Node2 node = (Node2)graphElement;
    return ((DecodeContext)context.getGraph()).getRealizer((Object) node);
  }
}
