/*
 * Serializes an EdgeLabel as an EdgeLabel element. write checks the context item and opens the
 * element. writeLabel then emits the attributes, the label text and, for custom models, nested
 * child elements, after which write closes the element and marks the context handled. Numeric
 * model, position and placement codes are turned into names through three shared lookup tables. A
 * label whose model code is 127 instead gets the model name "custom" plus serialized LabelModel
 * and ModelParameter children.
 */
package io.graphml.table;

import app.layout3.EdgeLabel;
import io.common.LabelTables;
import io.graphml.output.ElementWriter;
import io.graphml.output.WriteContext;
import io.graphml.output.WriteException;
import io.graphml.output.WriteHelper;
import io.graphml.output.XmlWriter;

import java.util.Map;

/**
 * Writes instances of {@link EdgeLabel}
 * to GraphML.
 */
public class EdgeLabelWriter implements ElementWriter {
  /**
   * The three tables are keyed by Byte, so each lookup boxes the label's byte code. A code missing
   * from a table yields null, and the matching attribute is then left out.
   */
  static final Map MODEL_POSITIONS = LabelTables.POSITION_NAME_MAP;
  static final Map MODEL_NAMES = LabelTables.MODEL_NAME_MAP;
  static final Map PLACEMENTS = LabelTables.PLACEMENT_NAME_MAP;

  public void write(WriteContext context) throws WriteException {
    Object elem = context.getItem();
    // Items of any other type are ignored and the context stays unhandled, leaving them for
    // another writer.
    if(elem instanceof EdgeLabel) {
      EdgeLabel label = (EdgeLabel)elem;
      context.getWriter().writeStartElement("EdgeLabel", "http://www.yworks.com/xml/graphml");
      writeLabel(label, context.getWriter(), context.getWriteHelper());
      context.getWriter().writeEndElement();
      context.setHandled(true);
    }
  }

  /**
   * Attributes are written first, then the label text, and the nested model elements come last.
   */
  protected void writeLabel(EdgeLabel label, XmlWriter writer, WriteHelper helper) throws WriteException {
    String name = getModelName(label, helper);
    if (name != null) {
      writer.writeAttribute("modelName", name);
    }

    // 127 marks a custom label model
    if (127 != label.getModel()) {
      String  pos = getModelPosition(label, helper);
      if (pos != null) {
        writer.writeAttribute("modelPosition", pos);
      }
    }

    Object place = getPlacement(label,helper);
    if(place != null) {
      writer.writeAttribute("preferredPlacement", place.toString());
    }

    writer.writeAttribute("distance", label.getDistance());

    writer.writeAttribute("ratio", label.getRatio());

    SerializationUtils.writeCommon(writer,
        label,helper);

    String text = label.getText();
    // Null and empty text are treated alike: no text is written and hasText is set to false.
    if (text != null && text.length() > 0) {
      writer.writeText(text);
      if (NodeRealizerSerializer.controlFlag != 0 ) {
        writer.writeAttribute("hasText", false);
      }
    } else {
      writer.writeAttribute("hasText", false);
    }

    writeModel(label, writer, helper);
  }

  /**
   * Writes children only for custom-model labels. For every other model code it writes nothing,
   * since the modelName attribute already names the model.
   */
  protected void writeModel(EdgeLabel label, XmlWriter writer, WriteHelper helper) throws WriteException {
    if (127 == label.getModel()) {
      writer.writeStartElement("LabelModel", "http://www.yworks.com/xml/graphml");
      helper.serialize(label.getLabelModel());
      writer.writeEndElement();
      writer.writeStartElement("ModelParameter", "http://www.yworks.com/xml/graphml");
      helper.serialize(label.getModelParameter());
      writer.writeEndElement();
    }
  }

  protected Object getPlacement(EdgeLabel label,WriteHelper helper) {
    return PLACEMENTS.get(new Byte(label.getPreferredPlacement()));
  }

  protected String getModelName(EdgeLabel label,WriteHelper helper) {
    if (127 ==  label.getModel()) {
      return "custom";
    }
    // A non-custom code absent from the table returns null, and writeLabel then omits modelName.
    return (String) MODEL_NAMES.get(new Byte(label.getModel()));
  }

  protected String getModelPosition(EdgeLabel label,WriteHelper helper) {
    return (String) MODEL_POSITIONS.get(new Byte(label.getPosition()));
  }
}
