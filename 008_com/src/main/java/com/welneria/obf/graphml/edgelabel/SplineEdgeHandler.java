/*
 * Binds the SplineEdge element, in its graphml namespace, to SplineEdgeRealizer through these
 * three overrides.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.diagram.SplineEdgeRealizer;

public class SplineEdgeHandler extends EdgeKeys {

  public String getElementName() {
    return "SplineEdge"; //$NON-NLS-1$
  }

  public String getNamespaceUri() {
    return "http://www.yworks.com/xml/graphml"; //$NON-NLS-1$
  }

  public Class getTargetClass() {
    return SplineEdgeRealizer.class;
  }
}
