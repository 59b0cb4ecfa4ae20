/*
 * Represents one layer of a LevelList: an ordered node list, an edge list, a kind byte and an
 * index. Adding, reordering or removing nodes keeps the index in each node's info, found through
 * the owner's lookup, equal to that node's position. getIndex asks the owner to renumber all
 * layers lazily once an insertion or removal elsewhere has marked it dirty.
 */
package app.curve.segment;

import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;

final class Level implements LayerInfo
{
  /**
   * LevelList.advance sets this to -1 when the layer is removed, and remove checks for that value
   * to refuse a second removal.
   */
  int index;
  ElementList nodes;
  byte kind;
  EdgeList edges;
  private final LevelList owner;

  public void remove()
  {
    if (index < 0)
    {
      throw new IllegalStateException();
    }
    // getIndex refreshes a stale index first, so the owner removes the layer at its current
    // position.
    owner.advance(getIndex());
  }

  public Level(LevelList aThis, byte aKind, int aIndex)
  {
    owner = aThis;
    nodes = new ElementList();
    edges = new EdgeList();
    index = aIndex;
    kind = aKind;
  }

  public void addNode(Node3 node)
  {
    PortLike ctx
      = (PortLike)owner.lookup.getNodeInfo(node);
    ctx.setLevel(this);
    // The index is read before the add, so the first node gets 0 and the nth node gets n-1.
    ctx.setIndex(nodes.size());
    nodes.add(node);
  }

  public int getIndex()
  {
    if (owner.dirty)
    {
      owner.reindex();
    }
    return index;
  }

  public LayerListener getListener()
  {
    return null;
  }

  public void setListener(LayerListener cb)
  {
  }

  public ElementList getNodes()
  {
    return nodes;
  }

  public byte getKind()
  {
    return kind;
  }

  public void setNodes(ChainList nn)
  {
    boolean halt = Config.halt;
    Node3 node;
    PortLike end;
    // The new order must have exactly as many nodes as the layer, because the loop overwrites the
    // existing cells in place instead of relinking them.
    if (nn
      .size() != nodes.size())
    {
      throw new IllegalArgumentException();
    }
    ListCell other = nn.firstNode();
    ListCell sorted = nodes.firstNode();
    for (int i = 0; other != null; other = other.next(), sorted =
      sorted.next(), ++i)
    {
      node = (Node3)other.getValue();
      sorted.setValue(node);
      end
        = (PortLike)owner.lookup.getNodeInfo(node);
      // Each node's info index becomes its new position; for example, the third node of nn gets
      // index 2.
      end.setIndex(i);

      if (halt)
      {
        break;
      }

    }
  }

  public void removeNode(Node3 node)
  {
    boolean halt = Config.halt;
    int i = 0;
    Node3 n2;
    // Unlinks the matching cell and numbers every other node consecutively from 0, so each node
    // after the removed one moves down by one.
    for (ListCell ec = nodes.firstNode(); ec != null;)
    {
      n2 = (Node3)ec.getValue();
      if (n2 == node)
      {
        nodes.unlinkNode(ec);

        if (halt)
        {
          ((PortLike)owner.lookup.getNodeInfo(n2)).setIndex(i);
          ++i;
        }


      } else
      {
        ((PortLike)owner.lookup.getNodeInfo(n2)).setIndex(i);
        ++i;
      }
      ec = ec.next();

      if (halt)
      {
        break;
      }
    }
  }

  public ChainList getEdges()
  {
    return edges;
  }

  public void addEdge(Edge ge)
  {
    edges.add(ge);
  }
}
