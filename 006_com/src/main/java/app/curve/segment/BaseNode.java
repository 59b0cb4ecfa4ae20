/*
 * Holds the per-node layout data that node-info implementations share: the layer and position of a
 * node, its attributes, its sortable item and the graph node it stands for. Level writes the layer
 * and position through setLevel and setIndex whenever nodes are added, reordered or removed. Edge,
 * anchor and removal operations throw UnsupportedOperationException or return null or zero here,
 * so a subclass that supports them must override them.
 */
package app.curve.segment;

import app.layout.NodeBounds;
import app.geom.Interval;
import app.linked.Edge;
import app.linked.ListCell;
import app.linked.Node3;

/**
 * Common node data stored for each layer node.
 */
abstract class BaseNode implements PortLike
{
  /**
   * Set by setLevel. getLevelIndex reads through this field, so it throws NullPointerException if
   * it is called before a layer has been assigned.
   */
  LayerInfo level;
  /**
   * Position of the node within its layer, counted from 0 and rewritten by Level whenever the
   * layer's node order changes.
   */
  int index;
  final Attr2 attributes;
  SortableItem item;
  Node3 node;

  BaseNode(Attr2 nodeInfo, SortableItem sortableItem)
  {
    attributes = nodeInfo;
    item = sortableItem;
  }

  /**
   * Returns the style of this node.
   */
  public Style getStyle()
  {
    return Style.DEFAULT;
  }

  public final SortableItem getSortableItem()
  {
    return item;
  }

  public final Attr2 getAttributes()
  {
    return attributes;
  }


  /**
   * A base node has no edge of its own, so only an overriding subclass can answer this.
   */
  public Edge getEdge()
  {
    throw new UnsupportedOperationException();
  }

  public Node3 getTarget()
  {
    throw new UnsupportedOperationException();
  }

  public int getLevelIndex()
  {
    // Goes through LayerInfo.getIndex rather than a cached value, so a Level renumbered by its
    // list reports its current index.
    return level.getIndex();
  }

  public Node3 getSource()
  {
    return null;
  }

  public int getIndex()
  {
    return index;
  }

  public void removeEdge(Edge edge)
  {
    throw new UnsupportedOperationException();
  }

  public void removeNode(Node3 node)
  {
    throw new UnsupportedOperationException();
  }

  public void setLevel(LayerInfo layer)
  {
    level = layer;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public SegmentView getGroups()
  {
    return null;
  }

  public Object getItem()
  {
    return null;
  }

  public Node3 getNode()
  {
    return node;
  }

  public void setNode(Node3 node)
  {
    this.node = node;
  }

  public ListCell getHead()
  {
    return null;
  }

  public ListCell addEdge(Edge aEdge)
  {
    throw new UnsupportedOperationException();
  }

  public void removeLink(ListCell el)
  {
    throw new UnsupportedOperationException();
  }

  public int edgeCount()
  {
    return 0;
  }

  public Interval findAnchor(int side)
  {
    return null;
  }

  public Interval getAnchor(int side, NodeBounds bds)
  {
    throw new UnsupportedOperationException();
  }

  public void setItem(SortableItem sortableItem)
  {
    item = sortableItem;
  }

}
