/*
 * Tree node for one payload entry whose label, sort order and XML export come from the time, count
 * and text parts that subclasses supply. The label is assembled once from prefix, body and suffix
 * and then reused. Nodes sort by descending time, and time and count become XML attributes.
 */
package com.zendeno.frontend.E.A.treeview;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A PayloadNode represents a single payload entry in a tree.
 */
public abstract class PayloadNode extends DefaultMutableTreeNode implements Comparable <PayloadNode>, XmlNode {

  /**
   * Null until the first toString call builds it; every later call returns this same string.
   */
  protected String cachedText;


  protected PayloadNode () {
  }


  public abstract long getTime ();


  public abstract int getCount ();


  public abstract String getSuffix ();


  protected abstract void appendPrefix (StringBuilder buffer);


  protected abstract void appendBody (StringBuilder buffer);


  @Override
  public String toString () {
    if (cachedText == null) {
      buildText();
    }

    return cachedText;
  }


  private void buildText () {
    StringBuilder buffer = new StringBuilder();
    appendPrefix(buffer);
    appendBody(buffer);
    buffer.append(getSuffix());
    cachedText = buffer.toString();
  }


  /**
   * Sorts by descending time. If this node's time is 5 and the other's is 9, delta is 4, so 1 is
   * returned and this node sorts after the other.
   */
  @Override
  public int compareTo (PayloadNode other) {
    long time1 = other.getTime();
    long time2 = getTime();
    long delta = time1 - time2;
    if (delta == 0) {
      return 0;
    }
    if (delta > 0) {
      return 1;
    }
    return -1;
  }


  @Override
  public void putAttributes (Map<String, String> attributesMap) {
    attributesMap.put("time", String.valueOf(getTime()));
    attributesMap.put("count", String.valueOf(getCount()));
  }


  @Override
  public String getXmlName () {
    return "payload";
  }


  @Override
  public boolean hasLeafAttribute () {
    return false;
  }
}
