/*
 * Stores written values in a local map that is created on the first write, and reads from that map
 * when it holds a non-null object for the key. Otherwise it asks the fallback provider. For a
 * fallback read, a node key becomes the context's node value and an edge key becomes its edge-info
 * key. That key is replaced by its binding if one exists, then looked up first as an edge key and
 * then as a node key, and the fallback is queried with the element found.
 */
package layout.multipage;

import app.linked.DataProvider;
import app.linked.DataWriter;
import app.linked.Edge;
import app.linked.Node2;
import app.linked.Node3;
import app.linked.NodeVisitor;
import graph.transform.DataFactory;

/**
 * Data map that keeps values set locally and otherwise falls back to the data of the
 * corresponding original graph element.
 */
class FallbackDataMap implements DataWriter, DataProvider {

  /**
   * Null until the first set call.
   */
  private NodeVisitor map;
  private final DataProvider fallback;
  private final MultiPageLayouter owner;

  FallbackDataMap(MultiPageLayouter owner, DataProvider fallback) {
    this.owner = owner;

    // Wrapping another FallbackDataMap reuses that map's fallback, so chains do not nest; the
    // wrapped map's local values are not carried over.
    if (fallback instanceof FallbackDataMap) {
      this.fallback = ((FallbackDataMap) fallback).fallback;
    } else {
      this.fallback = fallback;
      this.map = null;
    }

  }

  /**
   * Returns null when nothing has been set yet.
   */
  Object getMapped(Object key) {
    return this.map == null ? null : this.map.getObject(key);
  }

  public void setBoolean(Object key, boolean value) {
    if (this.map == null) {
      this.map = DataFactory.createDataMap();
    }

    this.map.setBoolean(key, value);
  }

  public void setInt(Object key, int value) {
    if (this.map == null) {
      this.map = DataFactory.createDataMap();
    }

    this.map.setInt(key, value);
  }

  public void setDouble(Object key, double value) {
    if (this.map == null) {
      this.map = DataFactory.createDataMap();
    }

    this.map.setDouble(key, value);
  }

  public void setObject(Object key, Object value) {
    if (this.map == null) {
      this.map = DataFactory.createDataMap();
    }

    this.map.setObject(key, value);
  }

  public Object getObject(Object key) {
    return this.hasMapping(key) ? this.map.getObject(key) : this.fallback.getObject(this.resolveFallbackKey(key));
  }

  /**
   * A key whose local object is null counts as unmapped and is read from the fallback.
   */
  private boolean hasMapping(Object key) {
    return this.map != null && this.map.getObject(key) != null;
  }

  /**
   * Edge keys are tried before node keys; null if neither lookup finds an element.
   */
  protected Object findNode(Object key) {
    Node2 element = MultiPageLayouter.getContext(this.owner).findEdgeByKey(key);
    if (element == null) {
      element = MultiPageLayouter.getContext(this.owner).findNodeByKey(key);
    }

    return element;
  }

  /**
   * Keys that are neither nodes nor edges resolve to null.
   */
  protected Object resolveKey(Object key) {
    if (key instanceof Node3) {
      return MultiPageLayouter.getContext(this.owner).getNodeValue((Node3) key);
    } else {
      return key instanceof Edge ? MultiPageLayouter.getContext(this.owner).getEdgeInfo((Edge) key).getKey() :
              null;
    }
  }

  public int getInt(Object key) {
    return this.hasMapping(key) ? this.map.getInt(key) : this.fallback.getInt(this.resolveFallbackKey(key));
  }

  public double getDouble(Object key) {
    return this.hasMapping(key) ? this.map.getDouble(key) : this.fallback.getDouble(this.resolveFallbackKey(key));
  }

  public boolean getBoolean(Object key) {
    return this.hasMapping(key) ? this.map.getBoolean(key) : this.fallback.getBoolean(this.resolveFallbackKey(key));
  }

  private Object resolveFallbackKey(Object key) {
    Object resolved = this.resolveKey(key);
    // The binding is used only when one exists; otherwise the resolved key is looked up directly.
    if (MultiPageLayouter.getContext(this.owner).lookupBinding(resolved) != null) {
      resolved = MultiPageLayouter.getContext(this.owner).lookupBinding(resolved);
    }

    return this.findNode(resolved);
  }

}
