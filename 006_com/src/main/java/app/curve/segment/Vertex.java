/*
 * Holds per-node data: a key, a member chain, a set of neighbours, the node with one incoming and
 * one outgoing edge, links to a previous and a next Vertex, and a free property map. The
 * collections start empty, and all fields are public and are read and written directly.
 */
package app.curve.segment;

import app.linked.ChainList;
import app.linked.Edge;
import app.linked.Node3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A meta data object for nodes.
 */
final class Vertex
{
  public Object key;
  public ChainList members = new ChainList();
  public Set neighbours = new HashSet();
  public Node3 node;
  public Edge incoming;
  public Edge outgoing;
  public Vertex previous;
  public Vertex next;
  public Map properties = new HashMap();

  public Vertex(Object aKey)
  {
    key = aKey;
  }
}
