/*
 * Writes and reads the table part of a GraphML table node: default sizes and insets, the auto
 * resize flag, nested column and row trees, and column and row labels. Writing wraps the helper so
 * that a cw map is shared, which hands out column_N and row_N ids to columns, rows and label
 * parameters. Reading registers a cv map that records each id against the column or row it was
 * read into. Table children are dispatched through visitor classes, which call back into
 * readColumns, readRows, readColumn and readRow through the static access points at the end, so
 * nesting recurses to any depth.
 */
package io.graphml.table;

import b.core.RuntimeFlags;
import b.e.b.input.ElementUtil;
import b.e.b.input.MappingReadHelper;
import b.e.b.input.ReadException;
import b.e.b.input.ReadHelper;
import b.e.b.output.MappingWriteHelper;
import b.e.b.output.WriteException;
import b.e.b.output.WriteHelper;
import b.e.b.output.XmlWriter;
import b.geometry.Bounds;
import app.layout3.DiagramNode;
import app.layout3.Part;
import app.sort.ColumnLabelModel;
import app.sort.EdgeItem;
import app.sort.EdgeParent;
import app.sort.GroupItem;
import app.sort.LayoutNode;
import app.sort.RowItem;
import app.sort.RowLabelModel;
import app.sort.c;
import b.layout.LabelModel;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableSerializer extends GraphNodeSerializer {
  /**
   * Set only by the constructor and consulted only by readChild.
   */
  private boolean strict;

  public TableSerializer() {
    this(false);
  }

  public TableSerializer(boolean strict) {
    this.strict = strict;
  }
  
  public String getElementName() {
    return "TableNode";
  }

  /**
   * Resolved on first use and cached; classForName turns a missing class into
   * NoClassDefFoundError.
   */
  static Class tableClass;
  public Class getTableClass() {
    return tableClass == null? (tableClass = classForName("b.j.b.c")): tableClass;
  }

  /**
   * Key for the cw id map in the write helper. writeColumn, writeRow and NodeLabelSerializer look
   * the map up by this key, so they expect the helper passed down from writeTable.
   */
  static Class serializeMapClass;
  public void writeTable(DiagramNode realizer, XmlWriter writeContext, WriteHelper helper) throws WriteException {
    // A new map on each call keeps ids unique per table node: the first column asked for gets
    // column_0, the next gets column_1, and so on.
    MappingWriteHelper mwh = new MappingWriteHelper(helper);
    mwh.register(serializeMapClass == null? (serializeMapClass = classForName("b.e.b.a.cw")): serializeMapClass, new cw());
    // Both steps get the same wrapped helper, so any id requested during either one comes from the
    // same map.
    super.writeTable(realizer, writeContext, mwh);
    writeTableAttributes((c) realizer, writeContext, mwh);
  }

  protected void writeTableAttributes(c nr, XmlWriter writeContext, WriteHelper helper) {
    // Writes the default sizes and auto resize flag as attributes, then DefaultColumnInsets,
    // DefaultRowInsets, the group's Insets, Columns and Rows as children, which is the layout
    // TableChildVisitor parses.
    writeContext.startElement("Table", "http://www.vendor.example/xml/graphml")
        .attribute("defaultMinimumColumnWidth", nr.getDefaultMinimumColumnWidth())
        .attribute("defaultColumnWidth", nr.getDefaultColumnWidth())
        .attribute("defaultMinimumRowHeight", nr.getDefaultMinimumRowHeight())
        .attribute("defaultRowHeight", nr.getDefaultRowHeight())
        .attribute("autoResizeTable", nr.isAutoResizeTable());

    writeInsets(nr.getDefaultColumnInsets(), "DefaultColumnInsets", writeContext);
    writeInsets(nr.getDefaultRowInsets(), "DefaultRowInsets", writeContext);

    GroupItem gnr = nr.getGroup();
    writeInsets(gnr.getInsets(), "Insets", writeContext);

    writeColumns(gnr.getColumns(), writeContext, helper);

    writeRows(gnr.getRows(), writeContext, helper);

    writeContext.endElement();
  }

  private void writeColumns(List columns, XmlWriter writeContext, WriteHelper helper) {
    // An empty list writes no Columns element at all, and on reading the table's existing columns
    // are then left untouched.
    if (!columns.isEmpty()) {
      writeContext.startElement("Columns", "http://www.vendor.example/xml/graphml");
      for (Iterator i = columns.iterator(); i.hasNext();) {
        writeColumn((EdgeItem) i.next(), writeContext, helper);
        if (NodeRealizerSerializer.useUMLOverhead != 0) {
          return;
        }
      }
      writeContext.endElement();
    }
  }

  protected void writeColumn(EdgeItem columnRealizer, XmlWriter writeContext, WriteHelper helper) {
    // The id is keyed by the column object, so a column gets the same id whether it is first
    // requested here or by a label parameter.
    writeContext.startElement("Column", "http://www.vendor.example/xml/graphml")
        .attribute("id", ((cw)helper.get(serializeMapClass == null? (serializeMapClass = classForName("b.e.b.a.cw")): serializeMapClass)).columnId(columnRealizer))
        .attribute("minimumWidth", columnRealizer.getMinimumWidth())
        .attribute("width", columnRealizer.getWidth())
    ;

    writeInsets(columnRealizer.getInsets(), "Insets", writeContext);

    // Recursing through writeColumns makes the XML nest the same way as the column tree.
    writeColumns(columnRealizer.getColumns(), writeContext, helper);

    writeContext.endElement();
  }

  private void writeRows(List rows, XmlWriter writeContext, WriteHelper helper) {
    // An empty list writes nothing, as it does for columns.
    if (!rows.isEmpty()) {
      writeContext.startElement("Rows", "http://www.vendor.example/xml/graphml");
      for (Iterator i = rows.iterator(); i.hasNext();) {
        writeRow( (RowItem) i.next(), writeContext, helper);
        if (NodeRealizerSerializer.useUMLOverhead != 0) {
          return;
        }
      }
      writeContext.endElement();
    }
  }

  protected void writeRow(RowItem rowRealizer, XmlWriter xmlw, WriteHelper helper) {
    xmlw.startElement("Row", "http://www.vendor.example/xml/graphml")
        .attribute("id", ((cw)helper.get(serializeMapClass == null? (serializeMapClass = classForName("b.e.b.a.cw")): serializeMapClass)).rowId(rowRealizer))
        .attribute("minimumHeight", rowRealizer.getMinimumHeight())
        .attribute("height", rowRealizer.getHeight())
    ;

    writeInsets(rowRealizer.getInsets(), "Insets", xmlw);

    writeRows(rowRealizer.getRows(), xmlw, helper);

    xmlw.endElement();
  }

  private void writeInsets(Bounds insets, String elementName, XmlWriter writeContext) {
    // Writes all four sides; parseInsets reads them back and uses 0 for any side that is missing.
    writeContext.startElement(elementName, "http://www.vendor.example/xml/graphml")
        .attribute("top", insets.top)
        .attribute("left", insets.left)
        .attribute("bottom", insets.bottom)
        .attribute("right", insets.right)
        .endElement();
  }

  /**
   * Serializes the label definitions of the specified
   * <code>realizer</code>.
   * Column and row labels are written by a <code>NodeLabelSerializer</code>,
   * all other labels by the superclass.
   * May be overwritten to customize the serialization of the labels
   * and their respective <code>LabelModel</code> implementations.
   *
   * @param realizer the node realizer providing the label definitions
   * @param writeContext the output stream to write XML data
   * @param helper the serialization helper
   * @throws WriteException if a label cannot be written.
   */
  protected void writeNodeLabels(Part realizer, XmlWriter writeContext,
      WriteHelper helper) throws WriteException {
    // A ColumnLabelModel label is written as a column label and a RowLabelModel label as a row
    // label. With useUMLOverhead at zero each of these returns, and only other models reach the
    // superclass.
    LabelModel lm = realizer.getLabelModel();
    if (lm instanceof ColumnLabelModel) {
      new NodeLabelSerializer(true).writeNodeLabel(realizer, writeContext, helper);
      if (NodeRealizerSerializer.useUMLOverhead == 0) {
        return;
      }
    }
    if (lm instanceof RowLabelModel) {
      new NodeLabelSerializer(false).writeNodeLabel(realizer, writeContext, helper);
      if (NodeRealizerSerializer.useUMLOverhead == 0) {
        return;
      }
    }
    super.writeNodeLabels(realizer, writeContext, helper);
  }


  /**
   * Key for the cv map that readColumn and readRow fill with id-to-column and id-to-row entries.
   */
  static Class parseMapClass;
  public void readTable(DiagramNode realizer, Node realizerElement, ReadHelper helper) throws ReadException {
    // The map is local to this call, so ids from one table node never resolve to columns of
    // another.
    MappingReadHelper mwh = new MappingReadHelper(helper);
    mwh.register(parseMapClass == null? (parseMapClass = classForName("b.e.b.a.cv")): parseMapClass, new cv());
    c nr = (c) realizer;
    // The Table element is applied before the superclass reads the rest; if it is absent, the
    // table's defaults, columns and rows are not changed here.
    Node tableNode = ElementUtil.findChild(realizerElement, "Table", "http://www.vendor.example/xml/graphml");
    if (tableNode != null) {
      readTableAttributes(nr, tableNode, mwh);
    }

    /*
     * Automatic resizing is switched off while the superclass reads the
     * node and switched back on afterwards.
     */
    boolean autoResize = nr.isAutoResizeTable();
    if (autoResize) {
      nr.setAutoResizeTable(false);
    }
    // mwh is passed instead of helper, so code reached from here sees the same cv map.
    super.readTable(realizer, realizerElement, mwh);
    if (autoResize) {
      nr.setAutoResizeTable(true);
    }
  }

  /**
   * Each default size falls back to the table's current value when its attribute is absent.
   * Example: with no defaultRowHeight attribute and a current height of 30, defaultHeight is 30,
   * the table holds 0 during the child scan, and it is set back to 30 afterwards.
   */
  public void readTableAttributes(c nr, Node tableElement, ReadHelper mwh) {
    final NamedNodeMap attributes = tableElement.getAttributes();
    Node item = attributes.getNamedItem("defaultColumnWidth");
    // A non-numeric value makes Double.parseDouble throw NumberFormatException, which ends the
    // read.
    double defaultWidth = item != null? Double.parseDouble(item.getNodeValue()): nr.getDefaultColumnWidth();
    /*
     * The default sizes are set to zero while the child elements are read
     * and restored afterwards.
     */
    nr.setDefaultColumnWidth(0.0d);
    item = attributes.getNamedItem("defaultMinimumColumnWidth");
    double defaultMinWidth = item != null? Double.parseDouble(item.getNodeValue()): nr.getDefaultMinimumColumnWidth();
    nr.setDefaultMinimumColumnWidth(0.0d);
    item = attributes.getNamedItem("defaultRowHeight");
    double defaultHeight = item != null? Double.parseDouble(item.getNodeValue()): nr.getDefaultRowHeight();
    nr.setDefaultRowHeight(0.0d);
    item = attributes.getNamedItem("defaultMinimumRowHeight");
    double defaultMinHeight = item != null? Double.parseDouble(item.getNodeValue()): nr.getDefaultMinimumRowHeight();
    nr.setDefaultMinimumRowHeight(0.0d);
    item = attributes.getNamedItem("autoResizeTable");
    // Boolean.valueOf yields true only for the text true in any letter case; any other value reads
    // as false rather than failing.
    boolean autoResize = item != null? Boolean.valueOf(item.getNodeValue()).booleanValue(): nr.isAutoResizeTable();
    Bounds defaultColumnInsets = nr.getDefaultColumnInsets();
    // The default insets are cleared during the scan like the sizes. Their earlier values wait in
    // the array, so a missing DefaultColumnInsets or DefaultRowInsets element leaves them as they
    // were.
    nr.setDefaultColumnInsets(null);
    Bounds defaultRowInsets = nr.getDefaultRowInsets();
    nr.setDefaultRowInsets(null);
    // Auto resizing stays off while columns and rows are created and sized.
    nr.setAutoResizeTable(false);
    Bounds[] defaultInsets = new Bounds[] {defaultColumnInsets, defaultRowInsets};
    iterateChildren(tableElement, new TableChildVisitor(this, defaultInsets, nr, mwh));
    defaultColumnInsets = defaultInsets[0];
    defaultRowInsets = defaultInsets[1];
    nr.setDefaultColumnInsets(defaultColumnInsets);
    nr.setDefaultRowInsets(defaultRowInsets);
    /*
     * Restore the column/row default sizes.
     */
    nr.setDefaultColumnWidth(defaultWidth);
    nr.setDefaultMinimumColumnWidth(defaultMinWidth);
    nr.setDefaultRowHeight(defaultHeight);
    nr.setDefaultMinimumRowHeight(defaultMinHeight);

    nr.setAutoResizeTable(autoResize);
    if (NodeRealizerSerializer.useUMLOverhead != 0) {
      RuntimeFlags.toggled = !RuntimeFlags.toggled;
    }
  }

  private void readColumns(EdgeParent realizer, Node realizerElement, ReadHelper readContext) {
    // Each Columns element gets a fresh visitor, so the positional index starts again at 0 at
    // every nesting level.
    iterateChildren(realizerElement, new ColumnListVisitor(this, realizer, readContext));
  }

  private void readRows(LayoutNode realizer, Node realizerElement, ReadHelper readContext) {
    iterateChildren(realizerElement, new RowListVisitor(this, realizer, readContext));
  }

  /**
   * A missing attribute leaves the column's current value. An id is stored in the cv map; for a
   * repeated id, the map keeps the last column read with it. Insets and nested Columns children
   * are then read through ColumnChildVisitor.
   */
  protected void readColumn(EdgeItem columnRealizer, Node columnElement, ReadHelper readContext) {
    final NamedNodeMap attributes = columnElement.getAttributes();
    Node item;
    item = attributes.getNamedItem("id");
    if (item != null) {
      ((cv)readContext.get(parseMapClass == null? (parseMapClass = classForName("b.e.b.a.cv")): parseMapClass)).putColumn(item.getNodeValue(), columnRealizer);
    }
    item = attributes.getNamedItem("minimumWidth");
    if (item != null) {
      columnRealizer.setMinimumWidth(Double.parseDouble(item.getNodeValue()));
    }
    item = attributes.getNamedItem("width");
    if (item != null) {
      columnRealizer.setWidth(Double.parseDouble(item.getNodeValue()));
    }
    iterateChildren(columnElement, new ColumnChildVisitor(this, columnRealizer, readContext));
  }

  /**
   * Same steps as readColumn, for a row: the id goes into the cv map, heights are set when
   * present, and children go through RowChildVisitor.
   */
  protected void readRow(RowItem rowRealizer, Node rowElement, ReadHelper readContext) {
    final NamedNodeMap attributes = rowElement.getAttributes();
    Node item;
    item = attributes.getNamedItem("id");
    if (item != null) {
      ((cv)readContext.get(parseMapClass == null? (parseMapClass = classForName("b.e.b.a.cv")): parseMapClass)).putRow(item.getNodeValue(), rowRealizer);
    }
    item = attributes.getNamedItem("minimumHeight");
    if (item != null) {
      rowRealizer.setMinimumHeight(Double.parseDouble(item.getNodeValue()));
    }
    item = attributes.getNamedItem("height");
    if (item != null) {
      rowRealizer.setHeight(Double.parseDouble(item.getNodeValue()));
    }
    iterateChildren(rowElement, new RowChildVisitor(this, rowRealizer, readContext));
  }

  /**
   * A missing side defaults to 0. Example: an Insets element with only top="5" yields top 5 and 0
   * for left, bottom and right.
   */
  private static Bounds parseInsets(Node insetsEl) {
    final NamedNodeMap attributes = insetsEl.getAttributes();
    Node item;
    double top = 0d;
    double left = 0d;
    double bottom = 0d;
    double right = 0d;
    item = attributes.getNamedItem("top");
    if (item != null) {
      top = Double.parseDouble(item.getNodeValue());
    }
    item = attributes.getNamedItem("left");
    if (item != null) {
      left = Double.parseDouble(item.getNodeValue());
    }
    item = attributes.getNamedItem("bottom");
    if (item != null) {
      bottom = Double.parseDouble(item.getNodeValue());
    }
    item = attributes.getNamedItem("right");
    if (item != null) {
      right = Double.parseDouble(item.getNodeValue());
    }
    return new Bounds(top,left,bottom,right);
  }

  protected void readChild( DiagramNode realizer, Node realizerElement, ReadHelper helper) throws ReadException {
    // Errors are only suppressed when the serializer was created with true.
    try {
      // An element that NodeLabelReader accepts is read, applied and added to the node as a part.
      // With useUMLOverhead at zero it stops there, and any other element goes to the superclass.
      if(NodeLabelReader.canRead(realizerElement)) {
        NodeLabelReader reader = new NodeLabelReader((c)realizer);
        Part rl = reader.read(helper, realizerElement);
        reader.apply(helper, realizerElement, rl);
        realizer.addPart(rl);
        if (NodeRealizerSerializer.useUMLOverhead == 0) {
          return;
        }
      }
      super.readChild(realizer, realizerElement, helper);
    } catch (ReadException e) {
      if (!strict) {
        throw e;
      }
    } catch (RuntimeException e) {
      if (!strict) {
        throw e;
      }
    }
  }
  /**
   * Visits only element children in the GraphML namespace used throughout this class, in document
   * order, and skips text, comments and elements of other namespaces. A visitor returning false
   * stops the scan, which is how the label model visitors keep the first match.
   */
  private static void iterateChildren(Node realizerElement, ChildElementVisitor visitor) {
    NodeList childNodes = realizerElement.getChildNodes();
    if (childNodes == null) {
      return;
    }
    for (int i = 0, n = childNodes.getLength(); i < n; i++) {
      Node child = childNodes.item(i);
      if (Node.ELEMENT_NODE == child.getNodeType()  && "http://www.vendor.example/xml/graphml".equals(child.getNamespaceURI())) {
        if (!visitor.visit(child)) {
          return;
        }
      }
      if (NodeRealizerSerializer.useUMLOverhead != 0) {
        return;
      }
    }
  }

  /**
   * Wraps the checked ClassNotFoundException in an unchecked error, so the lazy class-field
   * initializers can call this inline.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  // Access points for the visitor classes of this package.
  static Bounds readInsets(Node insetsEl) {
    return parseInsets(insetsEl);
  }

  /**
   * These static methods let visitor classes in the package reach the private readColumns and
   * readRows.
   */
  static void delegateReadColumns(TableSerializer owner, EdgeParent realizer, Node realizerElement, ReadHelper readContext) {
    owner.readColumns(realizer, realizerElement, readContext);
  }

  static void delegateReadRows(TableSerializer owner, LayoutNode realizer, Node realizerElement, ReadHelper readContext) {
    owner.readRows(realizer, realizerElement, readContext);
  }

  static void visitChildren(Node realizerElement, ChildElementVisitor visitor) {
    iterateChildren(realizerElement, visitor);
  }
}
