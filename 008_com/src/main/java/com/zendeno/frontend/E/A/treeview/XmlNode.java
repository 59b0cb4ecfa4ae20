package com.zendeno.frontend.E.A.treeview;

import java.util.Map;

/**
 * Interface to allow exporting nodes with XML attributes.
 */
public interface XmlNode {

  /**
   * Returns the XML element name of the node.
   *
   * @return The name of the node in a XML format
   */
  public String getXmlName ();


  /**
   * Puts the attributes of the node into the given map.
   *
   * @param attributesMap A map
   */
  public void putAttributes (Map<String, String> attributesMap);


  /**
   * Returns whether the leaf state of this node is written as an attribute.
   *
   * @return <code>true</code> if a leaf attribute is written; <code>false</code> otherwise.
   */
  public boolean hasLeafAttribute ();
}
