package com.zendeno.api.platform.structures;

import java.util.Iterator;

/**
 * A tree of profiling values. Each node has child nodes and may carry
 * payload objects.
 */
public interface Tree extends ProfilingValue, Iterable<Tree> {

  /**
   * Returns the iterator of child nodes.
   * 
   * @return the iterator of child nodes
   */
  public Iterator<Tree> children();

  /**
   * Returns the child count of this node.
   * 
   * @return the child count of this node
   */
  public int getChildCount();

  /**
   * Returns the iterator of the payload objects at this node.
   * 
   * @return the iterator of the payload objects at this node
   */
  public Iterator<Payload> getPayloadIterator();

  /**
   * Returns the number of the payload objects at this node.
   * 
   * @return The number of the payload objects at this node
   */
  public int getPayloadCount();
}
