/*
 * Rebuilds SmartEdgeLabelModel objects and their parameters from GraphML elements. read dispatches
 * by local name to readModel or readParameter and stores the result in the context. Every
 * attribute is optional: a malformed number is ignored in favour of its default, and a boolean is
 * true only for "true". Position names are decoded by AbstractRouter.parsePosition rather than by
 * this class.
 */
package io.graphml.table;

import app.layout3.SmartEdgeLabelModel;
import app.layout3.SmartEdgeLabelModelParameter;
import io.graphml.input.ElementReader;
import io.graphml.input.ReadContext;
import io.graphml.input.ReadException;
import io.graphml.input.ReadHelper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads {@link app.layout3.SmartEdgeLabelModel}
 * instances
 */
public class SmartEdgeLabelModelReader implements ElementReader {
  public void read(ReadContext context) throws ReadException {
    Node elem = context.getCurrentNode();
    // Non-element nodes and elements in other namespaces produce no result.
    if(elem.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(elem
        .getNamespaceURI())) {
      String local = elem.getLocalName();
      if("SmartEdgeLabelModel".equals(local)) {
        context.setResult(readModel(elem, context.getReadHelper()));
        if (NodeRealizerSerializer.controlFlag == 0 ) return;
      }
      if("SmartEdgeLabelModelParameter".equals(local)) {
        context.setResult(readParameter(elem, context.getReadHelper()));
      }
    }
  }

  /**
   * Reads six attributes, each defaulting to 0 or false. They are passed to the constructor in the
   * order segment, ratio, distance, distanceToCenter, position, angle.
   */
  protected Object readParameter(Node elem, ReadHelper helper) {
    NamedNodeMap attribs = elem.getAttributes();
    Node item = attribs.getNamedItem("segment");
    int segment = 0;
    if(item != null) {
      try {
        segment = Integer.parseInt(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    item = attribs.getNamedItem("ratio");
    double ratio = 0;
    if(item != null) {
      try {
        ratio = Double.parseDouble(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    item = attribs.getNamedItem("distance");
    double distance = 0;
    if(item != null) {
      try {
        distance = Double.parseDouble(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    item = attribs.getNamedItem("distanceToCenter");
    boolean distanceToCenter = false;
    if(item != null) {
      distanceToCenter = Boolean.valueOf(item.getNodeValue()).booleanValue();
    }

    item = attribs.getNamedItem("position");
    byte pos = 0;
    if(item != null) {
      // Without a position attribute the code stays 0, which SmartEdgeLabelModelWriter writes as
      // "center".
      pos = AbstractRouter.parsePosition(item.getNodeValue());
    }

    item = attribs.getNamedItem("angle");
    double angle = 0;
    if(item != null) {
      try {
        angle = Double.parseDouble(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    return new SmartEdgeLabelModelParameter(segment,ratio,distance,distanceToCenter, pos, angle);
  }

  protected Object readModel(Node elem, ReadHelper helper) {
    NamedNodeMap attribs = elem.getAttributes();
    // The model is built with the no-argument constructor, and the three attributes are applied
    // through setters.
    SmartEdgeLabelModel model = new SmartEdgeLabelModel();

    Node item = attribs.getNamedItem("defaultAngle");
    double angle = 0;
    if(item != null) {
      try {
        angle = Double.parseDouble(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    model.setDefaultAngle(angle);

    item = attribs.getNamedItem("defaultDistance");
    // defaultDistance falls back to 10 when missing or unparsable, while defaultAngle falls back
    // to 0.
    double distance = 10;
    if(item != null) {
      try {
        distance = Double.parseDouble(item.getNodeValue());
      } catch(NumberFormatException ex) {
      }
    }
    model.setDefaultDistance(distance);

    item = attribs.getNamedItem("autoRotationEnabled");
    boolean rotate = false;
    if(item != null) {
      rotate = Boolean.valueOf(item.getNodeValue()).booleanValue();
    }
    model.setAutoRotationEnabled(rotate);

    return model;
  }
}
