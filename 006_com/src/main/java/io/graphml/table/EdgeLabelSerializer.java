/*
 * Reads an EdgeLabel element of the graphml extension namespace into an edge label. read accepts
 * only that element, and createLabel attaches a fresh label to the edge realizer stored under the
 * current-edge-realizer property when there is one. readEdgeLabel then fills the label in three
 * steps: shared label properties, model attributes, and finally an outline-based parameter for
 * model code 4. Model name, position and placement strings are translated through shared code
 * maps, so an unknown string leaves that setting unchanged.
 */
package io.graphml.table;

import b.e.b.input.DomUtil;
import b.e.b.input.ElementReader;
import b.e.b.input.ReadContext;
import b.e.b.input.ReadException;
import b.e.b.input.ReadHelper;
import b.e.common.LabelConstants;
import b.geom.Outline;
import b.graph.BaseGraph;
import app.linked.Edge;
import app.layout3.EdgeLabel;
import app.layout3.EdgeRealizer;
import app.layout3.Graph;
import b.layout.EdgeLabelModel;

import java.awt.geom.Point2D;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EdgeLabelSerializer implements ElementReader {
    /**
     * Shared string-to-code tables; only Byte values found in them are applied to the label.
     */
    static final Map modelPositionCodes = LabelConstants.POSITION_CODES;
    static final Map modelNameCodes = LabelConstants.MODEL_CODES;
    static final Map placementCodes = LabelConstants.PLACEMENT_CODES;

    /**
     * The order matters: applyFreePlacement reads the model that readLabelAttributes may have just
     * set.
     */
    protected void readEdgeLabel(ReadHelper readHelper, Node node, EdgeLabel label) throws ReadException {
        ElementUtil.readLabelProperties(node, label, readHelper);
        readLabelAttributes(readHelper, node, label);
        applyFreePlacement(readHelper, node, label);
    }

    protected void readLabelAttributes(ReadHelper readHelper, Node node, EdgeLabel label) throws ReadException {
        NamedNodeMap attributes = node.getAttributes();
        Node namedItem = attributes.getNamedItem("modelName");
        if (namedItem != null) {
            String nodeValue = namedItem.getNodeValue();
            Object parameter = null;
            // For a custom model, the model and its parameter come from the LabelModel and
            // ModelParameter children, each deserialized from its first child element.
            if ("custom".equals(nodeValue)) {
                Node labelModelNode = DomUtil.findChild(node, "LabelModel", "http://www.yworks.com/xml/graphml");
                Object labelModel = null;
                if (labelModelNode != null) {
                    labelModel = readHelper.deserialize(DomUtil.firstChildElement(labelModelNode));
                }
                Node parameterNode = DomUtil.findChild(node, "ModelParameter", "http://www.yworks.com/xml/graphml");
                if (parameterNode != null) {
                    parameter = readHelper.deserialize(DomUtil.firstChildElement(parameterNode));
                }
                // A missing model, or one that is not an EdgeLabelModel, ends the attribute read,
                // and the parameter read above is discarded.
                if (!(labelModel instanceof EdgeLabelModel)) {
                    return;
                }
                label.setLabelModel((EdgeLabelModel) labelModel);
                label.setModelParameter(parameter);
                // While the shared flag is zero, a custom model stops here, so the named-model
                // attributes below are not applied on top of it.
                if (NodeRealizerSerializer.flag == 0) {
                    return;
                }
            }
            Object obj3 = modelNameCodes.get(nodeValue);
            if (obj3 instanceof Byte) {
                label.setModel(((Byte) obj3).byteValue());
            }
            Node namedItem2 = attributes.getNamedItem("distance");
            if (namedItem2 != null) {
                label.setDistance(Double.parseDouble(namedItem2.getNodeValue()));
            }
            Node namedItem3 = attributes.getNamedItem("ratio");
            if (namedItem3 != null) {
                label.setRatio(Double.parseDouble(namedItem3.getNodeValue()));
            }
            Node namedItem4 = attributes.getNamedItem("modelPosition");
            if (namedItem4 != null) {
                Object obj4 = modelPositionCodes.get(namedItem4.getNodeValue());
                if (obj4 instanceof Byte) {
                    label.setModelPosition(((Byte) obj4).byteValue());
                }
            }
            Node namedItem5 = attributes.getNamedItem("preferredPlacement");
            if (namedItem5 != null) {
                Object obj5 = placementCodes.get(namedItem5.getNodeValue());
                if (obj5 instanceof Byte) {
                    label.setPreferredPlacement((Byte) obj5);
                }
            }
            // For model codes 5 and 6, x and y are offsets from the realizer's reference point,
            // and both must be present. For example, reference (100,50) with x=10 and y=-5 asks
            // the label for a parameter at (110,45).
            if (label.getModel() == 6 || label.getModel() == 5) {
                Node namedItem6 = attributes.getNamedItem("x");
                Node namedItem7 = attributes.getNamedItem("y");
                if (namedItem6 != null && namedItem7 != null) {
                    EdgeRealizer realizer = label.getRealizer();
                    if (realizer != null) {
                        Point2D point = realizer.getReferencePoint();
                        Object modelParameter = label.findModelParameter(point.getX() + Double.parseDouble(namedItem6.getNodeValue()), point.getY() + Double.parseDouble(namedItem7.getNodeValue()));
                        // A null result from the lookup keeps the label's current parameter.
                        if (modelParameter != null) {
                            label.setModelParameter(modelParameter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only model code 4 uses an outline. The outline is read relative to the realizer's reference
     * point and turned into a parameter by the label's own model, using the source and target
     * realizers. Labels without a realizer are left alone.
     */
    private void applyFreePlacement(ReadHelper readHelper, Node node, EdgeLabel label) {
        if (label.getModel() == 4) {
            EdgeRealizer realizer = label.getRealizer();
            if (realizer != null) {
                Point2D point = realizer.getReferencePoint();
                Outline outline = ElementUtil.readOutline(node, point.getX(), point.getY());
                if (outline != null) {
                    label.setModelParameter(label.getLabelModel().createModelParameter(outline, realizer, realizer.getSourceRealizer(), realizer.getTargetRealizer()));
                }
            }
        }
    }

    /**
     * Without an Edge as current object, a Graph as graph and an edge realizer under the property,
     * a detached label that belongs to no realizer is returned.
     */
    protected EdgeLabel createLabel(ReadHelper readHelper, Node node) {
        Object current = readHelper.getCurrentObject();
        BaseGraph graph = readHelper.getGraph();
        if ((current instanceof Edge) && (graph instanceof Graph)) {
            Object realizerValue = readHelper.getProperty(Nodes.CURRENT_EDGE_REALIZER);
            if (realizerValue instanceof EdgeRealizer) {
                EdgeRealizer edgeRealizer = (EdgeRealizer) realizerValue;
                EdgeLabel label = edgeRealizer.createEdgeLabel();
                // Only a non-null label is added to the realizer.
                if (label != null) {
                    edgeRealizer.addLabel(label);
                }
                return label;
            }
        }
        return new EdgeLabel();
    }

    public void read(ReadContext context) throws ReadException {
        Node node = context.getNode();
        // Node type 1 is an element node; any other node, name or namespace leaves the context's
        // result unset.
        if (node.getNodeType() == 1 && "EdgeLabel".equals(node.getLocalName()) && "http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI())) {
            EdgeLabel label = createLabel(context.getReadHelper(), node);
            readEdgeLabel(context.getReadHelper(), node, label);
            context.setResult(label);
        }
    }

    /**
     * Names match regardless of case, so "Left" gives 2 and "RIGHT" gives 1. Any other string is
     * parsed as a byte: "3" gives 3, while "abc" or "300" falls back to 0.
     */
    private static byte parseAlignment(String str) {
        String lowerCase = str.toLowerCase();
        if ("center".equals(lowerCase)) {
            return 0;
        }
        if ("left".equals(lowerCase)) {
            return 2;
        }
        if ("right".equals(lowerCase)) {
            return 1;
        }
        try {
            return Byte.parseByte(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte toAlignmentCode(String str) {
        return parseAlignment(str);
    }
}
