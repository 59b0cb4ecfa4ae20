/*
 * Writes RotatedSliderEdgeLabelModel and its parameter as flat GraphML elements whose attribute
 * names match RotatedSliderEdgeLabelModelReader. write selects the method by runtime type and
 * marks the context handled; items of other types are left alone. The mode byte is written as a
 * name when formatMode knows it, and otherwise as its decimal value.
 */
package io.graphml.table;

import app.layout.RotatedSliderEdgeLabelModel;
import app.layout.RotatedSliderEdgeLabelModelParameter;
import io.graphml.output.ElementWriter;
import io.graphml.output.WriteContext;
import io.graphml.output.WriteException;
import io.graphml.output.WriteHelper;
import io.graphml.output.XmlWriter;

public class RotatedSliderEdgeLabelModelWriter implements ElementWriter {
  public void write(WriteContext context) throws WriteException {
    Object elem = context.getItem();
    if(elem instanceof RotatedSliderEdgeLabelModel) {
      writeModel((RotatedSliderEdgeLabelModel)elem, context.getWriter(), context.getWriteHelper());
      context.setHandled(true);
      if (NodeRealizerSerializer.controlFlag == 0) return;
    }
    if(elem instanceof RotatedSliderEdgeLabelModelParameter) {
      writeParameter((RotatedSliderEdgeLabelModelParameter)elem, context.getWriter(), context.getWriteHelper());
      context.setHandled(true);
    }
  }
  
  /**
   * Writes ratio, segment and invertingSign every time, so the reader's zero and false defaults
   * never apply to output from this method.
   */
  protected void writeParameter(RotatedSliderEdgeLabelModelParameter param, XmlWriter writer, WriteHelper helper) {
    writer.writeStartElement("RotatedSliderEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
    writer.writeAttribute("ratio", param.getRatio());
    writer.writeAttribute("segment", param.getSegment());
    writer.writeAttribute("invertingSign", param.isInvertingSign());
    writer.writeEndElement();
  }

  /**
   * All five model attributes are always written; the mode goes through formatMode.
   */
  protected void writeModel(RotatedSliderEdgeLabelModel model, XmlWriter writer, WriteHelper helper) {
    writer.writeStartElement("RotatedSliderEdgeLabelModel", "http://www.yworks.com/xml/graphml");
    writer.writeAttribute("angle", model.getAngle());
    writer.writeAttribute("autoRotationEnabled", model.isAutoRotationEnabled());
    writer.writeAttribute("distance", model.getDistance());
    writer.writeAttribute("distanceRelativeToEdge", model.isDistanceRelativeToEdge());
    writer.writeAttribute("mode", formatMode(model.getMode()));
    writer.writeEndElement();
  }
  
  /**
   * 1 becomes "side_slider". Other codes, such as 5 or -1, are written as "5" or "-1", and
   * parseMode reads these back because they fit in a byte.
   */
  private static String formatMode(byte mode) {
    switch(mode) {
      case 0:
        return "center_slider";
      case 1:
        return "side_slider";
      case 2:
        return "single_side_slider";
    }
    return Byte.toString(mode);
  }
}
