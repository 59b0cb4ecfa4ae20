/*
 * Default NodeBuilder that creates nodes and edges in a GraphModel. Nodes get fixed sizes by type,
 * and edges copy their bends from the original edge found by key. Group and inner nodes also copy
 * the labels of their original node, and are enlarged when needed so the largest label fits with a
 * margin of 5 on each side.
 */
package layout.multipage;

import app.geom.Bounds;
import app.geom.Box2;
import app.geom.Outline;
import app.geom.Size;
import app.layout.Diagram;
import app.layout.NodeBounds;
import app.layout.NodeLabel2;
import app.layout.NodeLabelKey;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.Node3;

/**
 * Factory for creating graph nodes and edges during tree traversal operations.
 */
public class TreeNodeBuilder implements NodeBuilder {

  /**
   * All three sizes are 40 by 30; any other type gets a new 30 by 30 size from getNodeSize.
   */
  private static final Size sizeLarge = new Size(40.0, 30.0);
  private static final Size sizeMedium = new Size(40.0, 30.0);
  private static final Size sizeSmall = new Size(40.0, 30.0);

  /**
   * Margin added around the largest label when a node is enlarged to fit it.
   */
  private static final Bounds margin = new Bounds(5.0, 5.0, 5.0, 5.0);

  public Edge createEdge(GraphModel model, Node3 source, Node3 target, Object edgeKey, boolean forward) {
    // With forward false, the edge runs from target to source; the bends come from the edge found
    // under the same key.
    Edge edge = forward ? model.newEdge(source, target, edgeKey) : model.newEdge(target, source, edgeKey);
    Edge original = model.findEdgeByKey(edgeKey);
    MultiPageLayouter.copyEdgeBends(original, edge, model);
    return edge;
  }

  public Node3 createGroupNode(GraphModel model, ChainList nodes, Object nodeKey) {
    // The group node is created without a key and sized as TYPE_LABEL.
    Node3 node = model.newNode((Object) null);
    Size size = this.getNodeSize(model, nodeKey, TreeItem.TYPE_LABEL);
    model.getGraph().setNodeSize(node, size);
    Node3 original = model.findNodeByKey(nodeKey);
    layoutChildren(original, node, model, true);
    return node;
  }

  public Node3 createLeafNode(GraphModel model, Object nodeKey) {
    Node3 node = model.newNode((Object) null);
    // Sized as TYPE_GROUP, and no labels are copied.
    Size size = this.getNodeSize(model, nodeKey, TreeItem.TYPE_GROUP);
    model.getGraph().setNodeSize(node, size);
    return node;
  }

  public Edge connectNodes(GraphModel model, Node3 source, Node3 target, Object key) {
    // The key is tried with findNode and then with findNodeByKey; if both return null, the
    // inDegree call throws NullPointerException.
    Node3 keyNode = model.findNode(key);
    if (keyNode == null) {
      keyNode = model.findNodeByKey(key);
    }

    // The new edge has no key. It points from target to source when the key node has incoming
    // edges, and from source to target otherwise.
    return keyNode.inDegree() > 0 ? model.newEdge(target, source, (Object) null) : model.newEdge(source, target, (Object) null);
  }

  public Edge connectNodesWithKey(GraphModel model, Node3 source, Node3 target, Object edgeKey, Object otherKey) {
    Edge original = model.findEdge(edgeKey);
    if (original == null) {
      original = model.findEdgeByKey(edgeKey);
    }

    // The direction follows the original: if the original ends at target, the edge runs from
    // source to target, otherwise it is reversed.
    Edge edge = original.target() == target ? model.newEdge(source, target, edgeKey) : model.newEdge(target, source, edgeKey);
    MultiPageLayouter.copyEdgeBends(original, edge, model);
    return edge;
  }

  public Node3 createInnerNode(GraphModel model, Object nodeKey) {
    // Unlike the group and leaf nodes, the inner node keeps its key.
    Node3 node = model.newNode(nodeKey);
    Size size = this.getNodeSize(model, nodeKey, TreeItem.TYPE_INNER);
    model.getGraph().setNodeSize(node, size);
    Node3 original = model.findNodeByKey(nodeKey);
    layoutChildren(original, node, model, true);
    return node;
  }

  /**
   * Subclasses can override this to size nodes by key or type.
   */
  protected Size getNodeSize(GraphModel model, Object nodeKey, byte type) {
    if (type == TreeItem.TYPE_LABEL)
      return sizeLarge;
    if (type == TreeItem.TYPE_GROUP)
      return sizeMedium;
    if (type == TreeItem.TYPE_INNER)
      return sizeSmall;
    return new Size(30.0, 30.0);
  }

  /**
   * Copies the labels of the original node to the new node, optionally enlarging the new node so
   * that the largest label plus the margin fits.
   */
  static void layoutChildren(Node3 original, Node3 node, GraphModel model, boolean resize) {
    boolean stepping = MultiPageLayouter.stepCount != 0;
    // Returns early when the original has no labels, so the node is then neither resized nor given
    // labels.
    NodeLabel2[] labels = ((Diagram) original.getGraph()).getLabels((Object) original);
    if (labels == null || labels.length == 0) {
      return;
    }

    double maxWidth = 0.0;
    double maxHeight = 0.0;
    // For example, labels of 50x12 and 30x20 give a maximum of 50 by 20, so a 40x30 node becomes
    // max(40, 60) = 60 by max(30, 30) = 30.
    if (resize) {
      int i = 0;

      while (true) {
        if (i < labels.length) {
          Box2 box = labels[i].getBox();
          maxHeight = Math.max(maxHeight, box.getHeight());
          maxWidth = Math.max(maxWidth, box.getWidth());
          ++i;
          if (stepping)
            break;
          continue;
        }

        Diagram diagram = (Diagram) node.getGraph();
        Size size = diagram.getSize(node);
        diagram.setSize(node, Math.max(size.width, maxWidth + margin.left + margin.right),
                Math.max(size.height, maxHeight + margin.bottom + margin.top));
        break;
      }
    }

    // The bounds are read after resizing, so the labels are centred on the final size.
    NodeBounds bounds = ((Diagram) node.getGraph()).getNodeBounds(node);

    int i = 0;
    while (i < labels.length) {
      NodeLabel2 copy = copyLabel(labels[i], node, model);
      // The original label's outline is centred on the new node, then turned into a model
      // parameter for the copy.
      Outline outline = labels[i].getOutline();
      outline.setCenter(bounds.getX() + bounds.getWidth() * 0.5, bounds.getY() + bounds.getHeight() * 0.5);
      copy.setModelParameter(copy.getModel().createModelParameter(outline, bounds));
      ++i;
      if (stepping) {
        break;
      }
    }

  }

  /**
   * Builds a new label with the same outline, model parameter and model; if the label has label
   * info, it is stored as a ColumnCellValue. The copy is then appended to the node.
   */
  static NodeLabel2 copyLabel(NodeLabel2 label, Node3 node, GraphModel model) {
    NodeLabelKey copy = new NodeLabelKey();
    copy.setOutline(label.getOutline());
    copy.setModelParameter(label.getModelParameter());
    copy.setModel(label.getModel());
    LabelInfo info = model.getLabelInfo(label);
    if (info != null) {
      model.putCellValue(copy, new ColumnCellValue(copy, info));
    }

    model.appendCell(copy, node);
    return copy;
  }

}
