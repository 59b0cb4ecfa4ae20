package layout.multipage;

import app.layout.BatchHolder;
import app.layout.NodeLabel2;
import app.linked.Edge;
import app.linked.Node3;

/**
 * Resolver with no data: every lookup returns null.
 */
class NullResolver implements DataFactory
{

  /**
  *  @return a wrapper for the node userdata.
  */
  public TreeItem getNodeData(Node3 node)
  {
    return null;
  }

  /**
  *  @return the value o the Edge semantics.
  */
  public EdgeInfo getEdgeInfo(Edge edge)
  {
    return null;
  }

  /**
  *  get additional data for the node label.
  *
  */
  public LabelInfo getLabelInfo(NodeLabel2 column)
  {
    return null;
  }

  /**
  *  get additional data for the Edge end port.
  */
  public ValueProvider getPortInfo(BatchHolder port)
  {
    return null;
  }
}
