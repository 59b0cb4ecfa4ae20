/*
 * Holds per-edge data: the edge, a data object, an optional key, a style flag and the owning
 * GraphModel. The instance getKey returns the data object, while the static getKey returns the key
 * field. getEdge resolves the key through the owner's edge-key table instead of using the stored
 * edge.
 */
package layout.multipage;

import app.linked.Edge;

class EdgeDataHolder implements EdgeInfo
{
  private Edge edge;
  private Object data;

  private Object key = null;

  /**
   *  set to 1 when the holder is created with a key.
   */
  private byte flag;

  private GraphModel owner;

  EdgeDataHolder(Edge edge, Object data, byte flag, GraphModel owner)
  {
    this.edge = edge;
    this.data = data;
    this.flag = flag;
    this.owner = owner;
  }

  EdgeDataHolder(Edge edge, Object data, Object key, GraphModel owner)
  {
    this.edge = edge;
    this.data = data;
    this.key = key;
    this.owner = owner;
    this.flag = 1;
  }

  /**
   * Casts ei, so only EdgeDataHolder instances can be passed; every field except the edge is taken
   * from ei.
   */
  EdgeDataHolder(Edge edge, EdgeInfo ei)
  {
    EdgeDataHolder edi = (EdgeDataHolder) ei;
    this.edge = edge;
    this.data = edi.data;
    this.flag = edi.flag;
    this.owner = edi.owner;
    this.key = edi.key;
  }

  public byte getStyle()
  {
    return flag;
  }

  public Object getKey()
  {
    return data;
  }

  public Edge getEdge()
  {
    return owner.findEdgeByKey(key);
  }

  static Edge getEdge(EdgeDataHolder eci)
  {
    return eci.edge;
  }

  static Object getKey(EdgeDataHolder eci)
  {
    return eci.key;
  }
}
