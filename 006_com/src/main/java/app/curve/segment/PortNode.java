package app.curve.segment;

import app.layout.NodeBounds;
import app.geom.Interval;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.ListCell;

/**
 * Store this struct as data provider
 * for each layer node and attach optional edge chains to it.
 */
class PortNode extends BaseNode implements PortLike
{
  /**
   * The edges attached to this node.
   */
  ChainList edges;
  /**
   * Anchor intervals for the four sides of this node.
   */
  Interval[] anchors;
  /**
   * Never null, since a null style passed in becomes Style.DEFAULT.
   */
  final Style style;


  PortNode(Attr2 nodeInfo, SortableItem sortableItem, Style style)
  {
    super(nodeInfo, sortableItem);
    if (style == null)
    {
      style = Style.DEFAULT;
    }
    this.style = style;
  }

  /**
   * Returns the style of this node.
   */
  public Style getStyle()
  {
    return style;
  }

  public byte getKind()
  {
    // Always 0, the kind that PortRenderer.applyToNode handles.
    return 0;
  }

  public ListCell getHead()
  {
    // edges stays null until the first addEdge, and readers treat that as empty.
    return edges != null ? edges.firstNode() : null;
  }

  public ListCell addEdge(Edge edge)
  {
    if (edges == null)
    {
      edges = new ChainList();
    }
    return edges.addLastNode(edge);
  }

  public void removeLink(ListCell remove)
  {
    // The cell must be one returned by addEdge on this node.
    edges.unlinkNode(remove);
  }

  public int edgeCount()
  {
    return edges != null ? edges.size() : 0;
  }

  public Interval getAnchor(int side, NodeBounds bds)
  {
    boolean halt = Config.halt;

    if (anchors == null)
    {
      anchors = new Interval[4];
    }
    // side must be 0 to 3; any other value throws on the array access.
    if (anchors[side] == null)
    {
      // the anchor of a side is created lazily from the node's size
      switch (side)
      {
        // Sides 0 and 2 span the width, at y 0 and at the height. Sides 1 and 3 span the height,
        // at x equal to the width and at x 0.
        case 0:
          anchors[side] = new Interval(0.0, bds.getWidth(), 0.0);
          if (!halt)
          {
            return anchors[side];
          }
        case 1:
          anchors[side] = new Interval(0.0, bds.getHeight(), bds.getWidth());
          if (!halt)
          {
            return anchors[side];
          }
        case 2:
          anchors[side] = new Interval(0.0, bds.getWidth(), bds.getHeight());
          if (!halt)
          {
            return anchors[side];
          }
        case 3:
          anchors[side] = new Interval(0.0, bds.getHeight(), 0.0);
          break;
        default:
          break;
      }
    }

    return anchors[side];
  }


  /**
   * Unlike getAnchor, this never creates an anchor and returns null when none exists.
   */
  public Interval findAnchor(int side)
  {
    return anchors == null ? null : anchors[side];
  }

}
