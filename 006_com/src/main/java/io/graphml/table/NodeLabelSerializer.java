package io.graphml.table;

import b.e.b.output.WriteException;
import b.e.b.output.WriteHelper;
import b.e.b.output.XmlWriter;
import app.layout3.Part;
import app.sort.ColumnLabelModel;
import app.sort.RowLabelModel;

/**
 * Node label serialization helper for table column and row labels.
 *
 * @see TableSerializer
 */
final class NodeLabelSerializer extends NodeLabelSerializerBase {
  /**
   * Chooses between column and row element names and casts, and must match the label's actual
   * model type.
   */
  private final boolean isColumn;

  /**
   * Creates a new instance of NodeLabelSerializer for use with row/column label serialization.
   *
   * @param isColumn	Whether a column label is to be serialized rather than a row label.
   */
  NodeLabelSerializer(boolean isColumn) {
    this.isColumn = isColumn;
  }

  /**
   * Serializes the specified label data, starting with a GraphML <code>NodeLabel</code> element enclosing
   * additional label information.
   *
   * @param label the label that will be serialized
   * @param writeContext the output stream that provides the data target
   * @param helper the current serialization context
   * @throws WriteException if the label cannot be written
   */
  void writeNodeLabel(Part label, XmlWriter writeContext, WriteHelper helper) throws WriteException {
    writeContext.startElement("NodeLabel", "http://www.vendor.example/xml/graphml");
    // Wraps the base label output in a NodeLabel element, which NodeLabelReader can recognize on
    // reading.
    writeLabel(label, writeContext, helper);
    writeContext.endElement();
  }

  /**
   * Serializes the <code>LabelModel</code> configuration of the specified label.
   * Uses the ColumnNodeLabelModel/RowNodeLabelModel elements and the matching
   * model parameter elements.
   *
   * @param label the label implementation providing the <code>LabelModel</code> configuration
   * @param writeContext the write context providing an output stream
   * @param helper the serialization helper
   */
  protected void writeLabelModel(Part label, XmlWriter writeContext, WriteHelper helper) {
    writeContext.startElement("LabelModel", "http://www.vendor.example/xml/graphml");
    cw idMap;
    if (isColumn) {
      // The label model must be a ColumnLabelModel here, or the cast throws ClassCastException.
      writeContext.startElement("ColumnNodeLabelModel", "http://www.vendor.example/xml/graphml")
          .attribute("offset", ((ColumnLabelModel)label.getLabelModel()).getOffset())
          .endElement();
      if (NodeRealizerSerializer.useUMLOverhead != 0) {
        writeContext.startElement("RowNodeLabelModel", "http://www.vendor.example/xml/graphml")
          .attribute("offset", ((RowLabelModel)label.getLabelModel()).getOffset())
          .endElement();
      }
    } else {
      writeContext.startElement("RowNodeLabelModel", "http://www.vendor.example/xml/graphml")
          .attribute("offset", ((RowLabelModel)label.getLabelModel()).getOffset())
          .endElement();
    }
    writeContext.endElement();
    // This reuses the id map that TableSerializer registered, so a label's id attribute matches
    // the id written on its Column or Row element.
    idMap = (cw)helper.get(TableSerializer.serializeMapClass == null? (TableSerializer.serializeMapClass = TableSerializer.classForName("b.e.b.a.cw")): TableSerializer.serializeMapClass);
    Object mp = label.getModelParameter();
    writeContext.startElement("ModelParameter", "http://www.vendor.example/xml/graphml");
    if (isColumn) {
      // Asking for an id can assign a new one when the column was not yet written, giving the next
      // column_n number.
      writeContext.startElement("ColumnNodeLabelModelParameter", "http://www.vendor.example/xml/graphml")
          .attribute("id", idMap.columnId(ColumnLabelModel.getColumn(label)))
          .attribute("inside", ColumnLabelModel.isInside(mp))
          .attribute("verticalPosition", ColumnLabelModel.getVerticalPosition(mp))
          .endElement();
      if (NodeRealizerSerializer.useUMLOverhead == 0) {
        writeContext.endElement(); // End ModelParameter
        return;
      }
    }
    // The row branch mirrors the column branch and references its row through rowId.
    writeContext.startElement("RowNodeLabelModelParameter", "http://www.vendor.example/xml/graphml")
        .attribute("id", idMap.rowId(RowLabelModel.getRow(label)))
        .attribute("inside", RowLabelModel.isInside(mp))
        .attribute("horizontalPosition", RowLabelModel.getHorizontalPosition(mp))
        .endElement();
    writeContext.endElement(); // End ModelParameter
  }
}
