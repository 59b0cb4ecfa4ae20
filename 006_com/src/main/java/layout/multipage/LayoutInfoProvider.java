package layout.multipage;

import app.layout.LabelLayoutInfo;
import app.layout.NodeLabel2;
import app.linked.Edge;
import app.linked.Node3;

/**
 * Supplies the information objects for nodes, edges, node labels and label layouts.
 */
public interface LayoutInfoProvider {

  /**
   * TreeEntry is this package's implementation of TreeItem.
   */
  TreeItem getNodeData(Node3 node);

  EdgeInfo getEdgeInfo(Edge e);

  LabelInfo getLabelInfo(NodeLabel2 label);

  ValueProvider getPortInfo(LabelLayoutInfo info);

}
