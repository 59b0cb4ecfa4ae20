/*
 * Reads a label's table model parameter, resolving a column or row by id, and adds it to the label
 * part made by the wrapped item. A visitor over the node's children receives two arrays of element
 * names and nodes. The model element supplies an offset, and the parameter element supplies an id,
 * an inside flag, and a vertical or horizontal position depending on whether the model name starts
 * with Column. Each missing attribute, column or row raises an IllegalArgumentException that names
 * the element. isCustomLabelModel separately tests whether a label node declares a custom model
 * with matching content.
 */
package io.graphml.table;

import b.e.b.input.DomUtil;
import b.e.b.input.ReadHelper;
import b.graph.BaseGraph;
import app.layout3.Part;
import b.j.table.Column;
import b.j.table.ColumnParameter;
import app.sort.NodeItem;
import b.j.table.Row;
import b.j.table.RowParameter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class NodeLabelReader extends AbstractSerializer {
    /**
     * Source of the label parts returned by createPart.
     */
    private final NodeItem item;

    NodeLabelReader(NodeItem item) {
        this.item = item;
    }

    protected void applyModelParameter(ReadHelper readHelper, Node node, Part part) {
        int flag = NodeRealizerSerializer.flag;
        // Index 0 holds the model element and index 1 the parameter element, in both arrays.
        String[] elementNames = {"ModelName", "ParameterName"};
        Node[] elements = {null, null};
        TableSerializer.visitChildren(node, new NodeLabelChildVisitor(this, elementNames, elements));
        applicable: {
            // The parameter name must start with the model name. With the starting values,
            // "ParameterName" does not start with "ModelName", so unless the visitor replaces them
            // the method ends in the not-applicable exception.
            if (elementNames[1].startsWith(elementNames[0])) {
                Node offsetAttribute = elements[0].getAttributes().getNamedItem("offset");
                if (offsetAttribute != null) {
                    double parseDouble = Double.parseDouble(offsetAttribute.getNodeValue());
                    // Each later step runs only while the shared flag read on entry is zero;
                    // otherwise control falls through to the enclosing missing-attribute
                    // exception.
                    if (flag == 0) {
                        NamedNodeMap attributes = elements[1].getAttributes();
                        Node idAttribute = attributes.getNamedItem("id");
                        if (idAttribute != null) {
                            String nodeValue = idAttribute.getNodeValue();
                            if (flag == 0) {
                                Node insideAttribute = attributes.getNamedItem("inside");
                                if (insideAttribute != null) {
                                    boolean booleanValue = Boolean.valueOf(insideAttribute.getNodeValue()).booleanValue();
                                    if (flag == 0) {
                                        done: {
                                            columnCase: {
                                                // A model name starting with Column takes the column
                                                // branch; any other name falls through to the row
                                                // branch below.
                                                if (elementNames[0].startsWith("Column")) {
                                                    // The lookup key class is loaded by name once and
                                                    // cached in TableSerializer.parseMapClass; getColumn
                                                    // on the looked-up object resolves the id, and a
                                                    // null result is an error.
                                                    Column column = ((cv) readHelper.lookup(TableSerializer.parseMapClass == null ? (TableSerializer.parseMapClass = TableSerializer.classForName("b.e.b.a.cv")) : TableSerializer.parseMapClass)).getColumn(nodeValue);
                                                    if (column == null) {
                                                        throw new IllegalArgumentException(new StringBuffer().append("Missing column for label (column id: ").append(nodeValue).append(").").toString());
                                                    }
                                                    Node verticalAttribute = attributes.getNamedItem("verticalPosition");
                                                    if (verticalAttribute != null) {
                                                        double parseDouble2 = Double.parseDouble(verticalAttribute.getNodeValue());
                                                        if (flag == 0) {
                                                            // Two parameters are added in order: first the model
                                                            // offset, then the column combined with the inside
                                                            // flag and the vertical position.
                                                            part.add(new ColumnParameter(parseDouble));
                                                            part.add(ColumnParameter.create(column, booleanValue, parseDouble2));
                                                            if (flag != 0) {
                                                                break columnCase;
                                                            }
                                                            break done;
                                                        }
                                                    }
                                                    throw new IllegalArgumentException(new StringBuffer().append("Missing \"verticalPosition\" attribute for node ").append(elementNames[1]).append(".").toString());
                                                }
                                            }
                                            // The row branch uses the same lookup, requires
                                            // horizontalPosition instead, and adds the offset and
                                            // then the row parameter.
                                            Row row = ((cv) readHelper.lookup(TableSerializer.parseMapClass == null ? (TableSerializer.parseMapClass = TableSerializer.classForName("b.e.b.a.cv")) : TableSerializer.parseMapClass)).getRow(nodeValue);
                                            if (row == null) {
                                                throw new IllegalArgumentException(new StringBuffer().append("Missing row for label (row id: ").append(nodeValue).append(").").toString());
                                            }
                                            Node horizontalAttribute = attributes.getNamedItem("horizontalPosition");
                                            if (horizontalAttribute != null) {
                                                double parseDouble3 = Double.parseDouble(horizontalAttribute.getNodeValue());
                                                if (flag == 0) {
                                                    part.add(new RowParameter(parseDouble));
                                                    part.add(RowParameter.create(row, booleanValue, parseDouble3));
                                                    if (flag != 0) {
                                                        break applicable;
                                                    }
                                                    break done;
                                                }
                                            }
                                            throw new IllegalArgumentException(new StringBuffer().append("Missing \"horizontalPosition\" attribute for node ").append(elementNames[1]).append(".").toString());
                                        }
                                        // After a successful read, and only when
                                        // BaseGraph.guardFlag is set, the flag is incremented and
                                        // stored back into the shared field, so later readers see
                                        // it as nonzero.
                                        if (BaseGraph.guardFlag) {
                                            flag++;
                                            NodeRealizerSerializer.flag = flag;
                                        }
                                        return;
                                    }
                                }
                                throw new IllegalArgumentException(new StringBuffer().append("Missing \"inside\" attribute for node ").append(elementNames[1]).append(".").toString());
                            }
                        }
                        throw new IllegalArgumentException(new StringBuffer().append("Missing \"id\" attribute for node ").append(elementNames[1]).append(".").toString());
                    }
                }
                throw new IllegalArgumentException(new StringBuffer().append("Missing \"offset\" attribute for node ").append(elementNames[0]).append(".").toString());
            }
        }
        throw new IllegalArgumentException("Model parameter not applicable for label model.");
    }

    protected Part createPart(ReadHelper readHelper, Node node) {
        return this.item.createLabelPart();
    }

    /**
     * Returns true only when modelName is custom, a LabelModel child exists in the extension
     * namespace, and the visitor over that child's children marks found. The one-element array
     * lets the visitor report back to this method.
     */
    static boolean isCustomLabelModel(Node node) {
        Node labelModelNode;
        Node modelNameAttribute = node.getAttributes().getNamedItem("modelName");
        if (modelNameAttribute != null && "custom".equals(modelNameAttribute.getNodeValue()) && (labelModelNode = DomUtil.findChild(node, "LabelModel", "http://www.yworks.com/xml/graphml")) != null) {
            boolean[] found = new boolean[1];
            found[0] = false;
            TableSerializer.visitChildren(labelModelNode, new LabelModelPresenceVisitor(found));
            return found[0];
        }
        return false;
    }
}
