/*
 * Rebuilds RotatedSliderEdgeLabelModel objects and their parameters from GraphML elements. read
 * selects readModel or readParameter by local name and stores the result in the context. Each
 * attribute is optional. A missing or malformed number falls back to a default, a boolean is true
 * only for "true", and the mode accepts either the names RotatedSliderEdgeLabelModelWriter writes
 * or a raw byte value.
 */
package io.graphml.table;

import app.layout.RotatedSliderEdgeLabelModel;
import app.layout.RotatedSliderEdgeLabelModelParameter;
import io.graphml.input.ElementReader;
import io.graphml.input.ReadContext;
import io.graphml.input.ReadException;
import io.graphml.input.ReadHelper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RotatedSliderEdgeLabelModelReader implements ElementReader {
  public void read(ReadContext context) throws ReadException {
    Node elem = context.getCurrentNode();
    // Only element nodes in this namespace are considered; anything else leaves the context
    // without a result.
    if(elem.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(elem
        .getNamespaceURI())) {
      String local = elem.getLocalName();
      if("RotatedSliderEdgeLabelModel".equals(local)) {
        context.setResult(readModel(elem, context.getReadHelper()));
        if (NodeRealizerSerializer.controlFlag == 0 ) return;
      }
      if("RotatedSliderEdgeLabelModelParameter".equals(local)) {
        context.setResult(readParameter(elem, context.getReadHelper()));
      }
    }
  }

  /**
   * Missing or malformed ratio and segment become 0, and a missing invertingSign becomes false.
   */
  protected Object readParameter(Node elem, ReadHelper helper) {
    NamedNodeMap attribs = elem.getAttributes();
    Node item = attribs.getNamedItem("ratio");
    double ratio = 0;
    if(item != null) {
      try {
        ratio = Double.parseDouble(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    item = attribs.getNamedItem("segment");
    int segment = 0;
    if(item != null) {
      try {
        segment = Integer.parseInt(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    item = attribs.getNamedItem("invertingSign");
    boolean invertingSign = false;
    if(item != null) {
      invertingSign = Boolean.valueOf(item.getNodeValue()).booleanValue();
    }
    // The constructor takes segment before ratio, which is the reverse of the order the attributes
    // are read in.
    return new RotatedSliderEdgeLabelModelParameter(segment, ratio, invertingSign);
  }

  protected Object readModel(Node elem, ReadHelper helper) {
    NamedNodeMap attribs = elem.getAttributes();

    Node item = attribs.getNamedItem("mode");
    // 0 is the code parseMode gives for "center_slider".
    byte mode = 0;
    if(item != null) {
      mode = parseMode(item.getNodeValue());
    }
    // The mode is fixed through the constructor; the remaining values are applied by setters
    // afterwards.
    RotatedSliderEdgeLabelModel model = new RotatedSliderEdgeLabelModel(mode);

    item = attribs.getNamedItem("distance");
    // Distance defaults to 0 here, whereas the discrete model reader uses 2.
    double distance = 0;
    if(item != null) {
      try {
        distance = Double.parseDouble(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    model.setDistance(distance);

    item = attribs.getNamedItem("autoRotationEnabled");
    boolean rotate = false;
    if(item != null) {
      rotate = Boolean.valueOf(item.getNodeValue()).booleanValue();
    }
    model.setAutoRotationEnabled(rotate);

    item = attribs.getNamedItem("angle");
    double angle = 0;
    if(item != null) {
      try {
        angle = Double.parseDouble(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    model.setAngle(angle);

    item = attribs.getNamedItem("distanceRelativeToEdge");
    boolean relativeToEdge = false;
    if(item != null) {
      relativeToEdge = Boolean.valueOf(item.getNodeValue()).booleanValue();
    }
    model.setDistanceRelativeToEdge(relativeToEdge);

    return model;
  }

  /**
   * Names are matched case-insensitively, so "SIDE_SLIDER" gives 1. Any other string goes to
   * Byte.parseByte on the original text: "2" gives 2, but "300" lies outside the byte range and,
   * like any non-number, ends with the fallback 0.
   */
  private static byte parseMode(String mode) {
    String m = mode.toLowerCase();
    if("center_slider".equals(m)) {
      return 0;
    } else if("side_slider".equals(m)) {
      return 1;
    } else if("single_side_slider".equals(m)) {
      return 2;
    }
    try {
      return Byte.parseByte(mode);
    } catch(NumberFormatException ex) {
    }
    return 0;
  }
}
