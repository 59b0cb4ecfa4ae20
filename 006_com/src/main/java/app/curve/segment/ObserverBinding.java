/*
 * Records change events per owner object in a visitor map made by DataFactory. When a graph is
 * given, the map, wrapped by ArrayUtil.wrap, is also stored in that graph under KEY. Each add
 * method builds a Change with a kind byte (1 for outgoing, -1 for incoming, 0 for related, 2 for
 * start, -2 for end), the element, and a span and optional count. It appends the Change to the
 * owner's list and returns it. close removes the map from the graph and drops it, so the binding
 * must not be used after close.
 */
package app.curve.segment;

import app.linked.ChainList;
import app.linked.Graph;
import app.linked.NodeVisitor;
import graph.transform.ArrayUtil;
import graph.transform.DataFactory;

/**
 * Collects change events per owner object and registers the collecting map
 * with the graph.
 */
class ObserverBinding implements Resource
{
  /**
   * Null when the binding was built without a graph, or after close, so close removes KEY at most
   * once.
   */
  private Graph registry;
  private NodeVisitor map;

  public ObserverBinding(Graph graph)
  {
    registry = graph;
    map = DataFactory.newVisitor();
    if (graph != null)
    {
      graph.put(KEY, ArrayUtil.wrap((Object) map));
    }
  }

  public Object getMap()
  {
    return map;
  }

  public void close()
  {
    if (registry != null)
    {
      registry.remove(KEY);
      registry = null;
    }
    map = null;
  }

  /**
   * Outgoing and incoming events default to a span of 1; the WithSpan and Range variants take the
   * span, and the Range variants also take a count.
   */
  public Event addOutgoing(Object element, Object owner)
  {
    Change ch = new Change((byte) 1, element, 1);
    putChange(owner, ch);
    return ch;
  }

  public Event addOutgoingWithSpan(Object element, Object owner,
                                          int labelSpan)
  {
    Change ch = new Change((byte) 1, element, labelSpan);
    putChange(owner, ch);
    return ch;
  }

  public Event addOutgoingRange(Object element, Object owner,
                                         int labelSpan,
                                         int labelCount)
  {
    Change ch = new Change((byte) 1, element, labelSpan, labelCount);
    putChange(owner, ch);
    return ch;
  }

  public Event addIncoming(Object element, Object owner)
  {
    Change ch = new Change((byte) -1, element, 1);
    putChange(owner, ch);
    return ch;
  }

  public Event addIncomingWithSpan(Object element, Object owner,
                                          int labelSpan)
  {
    Change ch = new Change((byte) -1, element, labelSpan);
    putChange(owner, ch);
    return ch;
  }

  public Event addIncomingRange(Object element, Object owner,
                                         int labelSpan,
                                         int labelCount)
  {
    Change ch = new Change((byte) -1, element, labelSpan, labelCount);
    putChange(owner, ch);
    return ch;
  }

  public Event addRelated(Object element, Object owner)
  {
    // Related, start and end events use span 0, and start and end events carry no element.
    Change ch = new Change((byte) 0, element, 0);
    putChange(owner, ch);
    return ch;
  }

  public Event addStart(Object owner)
  {
    Change ch = new Change((byte) 2, null, 0);
    putChange(owner, ch);
    return ch;
  }

  public Event addEnd(Object owner)
  {
    Change ch = new Change((byte) -2, null, 0);
    putChange(owner, ch);
    return ch;
  }

  /**
   * Stores null for the owner, so the next putChange for that owner finds no list and starts a new
   * one.
   */
  public void removeKey(Object object)
  {
    map.put(object, null);
  }

  /**
   * Lists are created lazily, so an owner gets an entry only once it has an event.
   */
  private void putChange(Object object, Change change)
  {
    ChainList list
      = (ChainList)map.get(object);
    if (list == null)
    {
      list = new ChainList();
      map.put(object, list);
    }
    list.add(change);
  }

}
