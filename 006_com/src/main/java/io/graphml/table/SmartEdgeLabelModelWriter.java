/*
 * Writes SmartEdgeLabelModel and its parameter as flat GraphML elements. The attributes match what
 * SmartEdgeLabelModelReader reads. write picks the method by runtime type and marks the context
 * handled; other items are not touched. The parameter's position byte is written as a name where
 * one exists, and otherwise as a decimal string.
 */
package io.graphml.table;

import app.layout3.SmartEdgeLabelModel;
import app.layout3.SmartEdgeLabelModelParameter;
import io.graphml.output.ElementWriter;
import io.graphml.output.WriteContext;
import io.graphml.output.WriteException;
import io.graphml.output.WriteHelper;
import io.graphml.output.XmlWriter;

public class SmartEdgeLabelModelWriter implements ElementWriter {
  public void write(WriteContext context) throws WriteException {
    Object elem = context.getItem();
    if(elem instanceof SmartEdgeLabelModel) {
      writeModel((SmartEdgeLabelModel)elem, context.getWriter(), context.getWriteHelper());
      context.setHandled(true);
      if (NodeRealizerSerializer.controlFlag == 0) return;
    }
    if(elem instanceof SmartEdgeLabelModelParameter) {
      writeParameter((SmartEdgeLabelModelParameter)elem, context.getWriter(), context.getWriteHelper());
      context.setHandled(true);
    }
  }
  
  /**
   * Always writes all six parameter attributes, in the same order the reader looks them up.
   */
  protected void writeParameter(SmartEdgeLabelModelParameter param, XmlWriter writer, WriteHelper helper) {
    writer.writeStartElement("SmartEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
    writer.writeAttribute("segment", param.getSegment());
    writer.writeAttribute("ratio", param.getRatio());
    writer.writeAttribute("distance", param.getDistance());
    writer.writeAttribute("distanceToCenter", param.isDistanceToCenter());
    // Position names come from the local formatPosition, while the reader decodes them with
    // AbstractRouter.parsePosition.
    writer.writeAttribute("position", formatPosition(param.getPosition()));
    writer.writeAttribute("angle", param.getAngle());
    writer.writeEndElement();
  }

  /**
   * Only the three model-level defaults are written here; per-label values belong to the parameter
   * element.
   */
  protected void writeModel(SmartEdgeLabelModel model, XmlWriter writer, WriteHelper helper) {
    writer.writeStartElement("SmartEdgeLabelModel", "http://www.yworks.com/xml/graphml");
    writer.writeAttribute("defaultAngle", model.getDefaultAngle());
    writer.writeAttribute("defaultDistance", model.getDefaultDistance());
    writer.writeAttribute("autoRotationEnabled", model.isAutoRotationEnabled());
    writer.writeEndElement();
  }

  /**
   * Maps 0 to "center", 2 to "left" and 1 to "right". Any other code, for example 3, is written as
   * its decimal string "3".
   */
  private static String formatPosition(byte pos) {
    switch(pos) {
      case 0:
        return "center";
      case 2:
        return "left";
      case 1:
        return "right";
    }
    return Byte.toString(pos);
  }
}
