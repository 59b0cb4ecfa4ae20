/*
 * Rebuilds RotatedDiscreteEdgeLabelModel objects and their parameters from GraphML elements. read
 * dispatches on the element's local name to readModel or readParameter and stores the built object
 * as the context result. Non-elements and elements from other namespaces leave the result
 * untouched. Attributes are parsed leniently: a missing or unparsable value falls back to a
 * default instead of throwing. Position names map to the same codes that
 * RotatedDiscreteEdgeLabelModelWriter emits.
 */
package io.graphml.table;

import app.layout.RotatedDiscreteEdgeLabelModel;
import app.layout.RotatedDiscreteEdgeLabelModelParameter;
import io.graphml.input.ElementReader;
import io.graphml.input.ReadContext;
import io.graphml.input.ReadException;
import io.graphml.input.ReadHelper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Parses {@link app.layout.RotatedDiscreteEdgeLabelModel}
 * instances from their GraphML representation.
 */
public class RotatedDiscreteEdgeLabelModelReader implements ElementReader {
  public void read(ReadContext context) throws ReadException {
    Node elem = context.getCurrentNode();
    // Text nodes, comments and foreign-namespace elements fall through without a result being set.
    if(elem.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(elem
        .getNamespaceURI())) {
      String local = elem.getLocalName();
      if("RotatedDiscreteEdgeLabelModel".equals(local)) {
        context.setResult(readModel(elem, context.getReadHelper()));
        if (NodeRealizerSerializer.controlFlag == 0 ) return;
      }
      if("RotatedDiscreteEdgeLabelModelParameter".equals(local)) {
        context.setResult(readParameter(elem, context.getReadHelper()));
      }
    }
  }

  /**
   * Parses an edge label model parameter.
   */
  protected Object readParameter(Node elem, ReadHelper helper) {
    Node item = elem.getAttributes().getNamedItem("position");
    // 128 is the code parsePosition returns for "center", and it is used when the attribute is
    // absent.
    int position = 128;
    if(item != null) {
      position = parsePosition(item.getNodeValue());
    }
    return new RotatedDiscreteEdgeLabelModelParameter(position);
  }

  /**
   * Names are matched case-insensitively, so "Head" becomes "head" and maps to 2. Any other string
   * is tried as a decimal integer, which lets unnamed codes written by the writer read back: "512"
   * gives 512. Anything else, such as "middle", yields 128.
   */
  private static int parsePosition(String position) {
    String pos = position.toLowerCase();
    if("shead".equals(pos)) {
      return 1;
    }
    if("head".equals(pos)) {
      return 2;
    }
    if("thead".equals(pos)) {
      return 4;
    }
    if("stail".equals(pos)) {
      return 8;
    }
    if("tail".equals(pos)) {
      return 16;
    }
    if("ttail".equals(pos)) {
      return 32;
    }
    if("scenter".equals(pos)) {
      return 64;
    }
    if("center".equals(pos)) {
      return 128;
    }
    if("tcenter".equals(pos)) {
      return 256;
    }
    // The original string is parsed, not the lowercased copy; for digits the result is the same.
    try {
      return Integer.parseInt(position);
    } catch(NumberFormatException ex) {
    }
    return 128;
  }

  /**
   * Parses an edge label model.
   */
  protected Object readModel(Node elem, ReadHelper helper) {
    NamedNodeMap attribs = elem.getAttributes();

    Node item = attribs.getNamedItem("candidateMask");
    // Used when candidateMask is missing or not an integer. A malformed value is dropped silently
    // rather than reported.
    int mask = 63;
    if(item != null) {
      try {
        mask = Integer.parseInt(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    // The mask goes to the constructor, so it is set before any of the setters below run.
    RotatedDiscreteEdgeLabelModel model = new RotatedDiscreteEdgeLabelModel(mask);

    item = attribs.getNamedItem("autoRotationEnabled");
    boolean rotate = false;
    if(item != null) {
      // Boolean.valueOf gives true only for "true" in any letter case; values such as "yes" or "1"
      // give false.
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

    item = attribs.getNamedItem("distance");
    // Distance defaults to 2, unlike the angle, which defaults to 0.
    double distance = 2;
    if(item != null) {
      try {
        distance = Double.parseDouble(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    model.setDistance(distance);

    item = attribs.getNamedItem("positionRelativeToSegment");
    boolean relativeToSegment = false;
    if(item != null) {
      relativeToSegment = Boolean.valueOf(item.getNodeValue()).booleanValue();
    }
    model.setPositionRelativeToSegment(relativeToSegment);

    return model;
  }
}
