/*
 * Writes RotatedDiscreteEdgeLabelModel and its parameter as flat GraphML elements. The attributes
 * carry every value RotatedDiscreteEdgeLabelModelReader restores. write chooses the method by the
 * item's runtime type and marks the context handled; other items are left untouched. Position
 * codes are written as names where a name exists, using the same table as the reader's
 * parsePosition.
 */
package io.graphml.table;

import app.layout.RotatedDiscreteEdgeLabelModel;
import app.layout.RotatedDiscreteEdgeLabelModelParameter;
import io.graphml.output.ElementWriter;
import io.graphml.output.WriteContext;
import io.graphml.output.WriteException;
import io.graphml.output.WriteHelper;
import io.graphml.output.XmlWriter;

public class RotatedDiscreteEdgeLabelModelWriter implements ElementWriter {
  public void write(WriteContext context) throws WriteException {
    Object elem = context.getItem();
    if(elem instanceof RotatedDiscreteEdgeLabelModel) {
      writeModel((RotatedDiscreteEdgeLabelModel)elem, context.getWriter(), context.getWriteHelper());
      context.setHandled(true);
      if (NodeRealizerSerializer.controlFlag == 0) return;
    }
    if(elem instanceof RotatedDiscreteEdgeLabelModelParameter) {
      writeParameter((RotatedDiscreteEdgeLabelModelParameter)elem, context.getWriter(), context.getWriteHelper());
      context.setHandled(true);
    }
  }
  
  protected void writeParameter(RotatedDiscreteEdgeLabelModelParameter param, XmlWriter writer, WriteHelper helper) {
    writer.writeStartElement("RotatedDiscreteEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
    // The position is written as a name, not a number, whenever formatPosition knows the code.
    writer.writeAttribute("position", formatPosition(param.getPosition()));
    writer.writeEndElement();
  }

  /**
   * Inverse of the reader's name table: 16 becomes "tail". A code without a name, such as 3 or
   * 512, is written as its decimal string, for example "3". The reader parses that back with
   * Integer.parseInt, so the code survives a round trip.
   */
  private static String formatPosition(int pos) {
    switch (pos) {
      case 1:
        return "shead";
      case 2:
        return "head";
      case 4:
        return "thead";
      case 8:
        return "stail";
      case 16:
        return "tail";
      case 32:
        return "ttail";
      case 64:
        return "scenter";
      case 128:
        return "center";
      case 256:
        return "tcenter";
    }
    return Integer.toString(pos);
  }

  /**
   * All five attributes are always written, even when they equal the reader's defaults, so reading
   * back does not depend on those defaults.
   */
  protected void writeModel(RotatedDiscreteEdgeLabelModel model, XmlWriter writer, WriteHelper helper) {
    writer.writeStartElement("RotatedDiscreteEdgeLabelModel", "http://www.yworks.com/xml/graphml");
    writer.writeAttribute("angle", model.getAngle());
    writer.writeAttribute("autoRotationEnabled", model.isAutoRotationEnabled());
    writer.writeAttribute("candidateMask", model.getCandidateMask());
    writer.writeAttribute("distance", model.getDistance());
    writer.writeAttribute("positionRelativeToSegment", model.isPositionRelativeToSegment());
    writer.writeEndElement();
  }
}
