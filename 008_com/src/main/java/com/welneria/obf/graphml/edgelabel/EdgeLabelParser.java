package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graphml.input.DeserializationContext;
import com.welneria.obf.graphml.input.ElementHandler;
import com.welneria.obf.graphml.input.NodeUtil;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graph.io.gml.LabelTables;
import com.welneria.labeling.placement.CalloutPlacer;
import com.welneria.labeling.placement.EdgeLabelPlacer;
import com.welneria.labeling.placement.LabelModel;
import com.welneria.obf.graph.layout.Label;
import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.diagram.EdgeLabel;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.SmartEdgeLabelModel;

import java.awt.geom.Point2D;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads yGraphML "EdgeLabel" elements into EdgeLabel instances. The nested handlers read the
 * custom label models and parameters that a "custom" label carries in its LabelModel and
 * ModelParameter children.
 */
public class EdgeLabelParser implements ElementHandler {

    /**
     * This methods parses a label element and fills the attributes of the label object
     * with the parsed data.
     *
     * @param context The current ParseContext.
     * @param node    The <code>EdgeLabel</code> element().
     * @param result  The object which will hold the parsed data.
     * @throws ParseException2 if the parsing fails for any reason.
     */
    protected void parseLabel(ParseContext context, Node node, EdgeLabel result) throws ParseException2 {
        // Common label attributes are read first. Geometry-based steps in parseModel and
        // parsePlacement then read the model code that parseModel sets.
        EdgeLabelCodec.readLabelAttributes(node, result, context);

        // parseModel must run before parsePlacement, because parsePlacement branches on the model
        // code that parseModel may have just set.
        parseModel(context, node, result);
        parsePlacement(context, node, result);
    }

    /*
     * This method parses the different label model parameters. Only available
     * model parameters for the result label type are parsed.
     *
     * @param context The current ParseContext.
     * @param node The <code>EdgeLabel</code> element.
     * @param result The instance which will store the model parameters.
     * @throws ParseException2 This exception is thrown if an error occured
     *       during the parsing process.
     */
    protected void parseModel(ParseContext context, Node node, EdgeLabel result) throws ParseException2 {
        // Without a "modelName" attribute nothing in this method runs, and the label keeps the
        // model state it already had.
        NamedNodeMap attrs = node.getAttributes();

        Node valObj = attrs.getNamedItem("modelName");
        if (valObj != null) {
            String modelName = valObj.getNodeValue();
            // A custom model is rebuilt from its serialized sub elements. If the LabelModel child
            // is missing or does not deserialize to a LabelModel, the method returns with the
            // label left unchanged.
            if ("custom".equals(modelName)) {
                Node model = NodeUtil.getChildElement(node, "LabelModel", "http://www.yworks.com/xml/graphml");
                Object dummy = null;
                if (model != null) {
                    // Only the first child element of LabelModel is deserialized; any further
                    // children are ignored.
                    dummy = context.deserialize(NodeUtil.getFirstChildElement(model));
                }
                Node modelParam = NodeUtil.getChildElement(node, "ModelParameter", "http://www.yworks.com/xml/graphml");
                Object dummy2 = null;
                if (modelParam != null) {
                    dummy2 = context.deserialize(NodeUtil.getFirstChildElement(modelParam));
                }
                // The parameter is applied only together with a valid model, so a parameter is
                // never paired with a foreign model.
                if (!(dummy instanceof LabelModel)) {
                    return;
                }
                result.setLabelModel((LabelModel) dummy);
                result.setModelParameter(dummy2);
                // When CodecFlags.state is nonzero, a custom label also runs through the
                // named-model lookup below. "custom" then gets the table's entry for that name, if
                // there is one.
                if (CodecFlags.state == 0) {
                    return;
                }
            }

            // Unknown names, or table entries that are not Byte, leave the label's model code as
            // it was.
            Object modelNameObj = modelNames.get(modelName);
            if (modelNameObj instanceof Byte) {
                result.setModel((Byte) modelNameObj);
            }

            Node valObjt = attrs.getNamedItem("distance");
            if (valObjt != null) {
                // A non-numeric "distance" or "ratio" throws NumberFormatException out of this
                // method; unlike the nested handlers, there is no fallback here.
                result.setDistance(Double.parseDouble(valObjt.getNodeValue()));
            }

            valObjt = attrs.getNamedItem("ratio");
            if (valObjt != null) {
                result.setRatio(Double.parseDouble(valObjt.getNodeValue()));
            }

            valObjt = attrs.getNamedItem("modelPosition");
            if (valObjt != null) {
                Object modelPositionObj = modelPositions.get(valObjt.getNodeValue());
                if (modelPositionObj instanceof Byte) {
                    result.setModelPosition((Byte) modelPositionObj);
                }
            }

            valObjt = attrs.getNamedItem("preferredPlacement");
            if (valObjt != null) {
                Object placementObj = placements.get(valObjt.getNodeValue());
                if (placementObj instanceof Byte) {
                    result.setPreferredPlacement((Byte) placementObj);
                }
            }

            // For model codes 5 and 6, the "x"/"y" attributes are offsets from the edge's anchor
            // point. They are turned into absolute coordinates before the model is asked for a
            // parameter. Example: anchor (100, 50) with x=10, y=-5 asks for the parameter at (110,
            // 45).
            if (result.getModel() == 6 || result.getModel() == 5) {
                Node nodex = attrs.getNamedItem("x");
                Node nodey = attrs.getNamedItem("y");
                // Both coordinates are needed. If either is missing, or the label has no edge yet,
                // the parameter stays as set above.
                if (nodex != null && nodey != null) {
                    AbstractEdge edge = result.getEdge();
                    if (edge != null) {
                        Point2D anchor = edge.getAnchorPoint();
                        Object param = result.getModelParameterAt(anchor.getX() + Double.parseDouble(nodex.getNodeValue()), anchor.getY() + Double.parseDouble(nodey.getNodeValue()));
                        // A null answer keeps the previous parameter instead of clearing it.
                        if (param != null) {
                            result.setModelParameter(param);
                        }
                    }
                }
            }
        }
    }

    /*
     * This method derives the model parameter from the label geometry if
     * the label uses model 4.
     *
     * @param context The current ParseContext.
     * @param node The <code>EdgeLabel</code> element.
     * @param result The result label.
     */
    private void parsePlacement(ParseContext context, Node node, EdgeLabel result) {
        // Only model code 4 derives its parameter from the stored label bounds. Those bounds are
        // read relative to the edge anchor, so a label without an edge is skipped.
        if (result.getModel() == 4) {
            AbstractEdge edge = result.getEdge();
            if (edge != null) {
                Point2D anchor = edge.getAnchorPoint();
                Label label = EdgeLabelCodec.readLabelBounds(node, anchor.getX(), anchor.getY());
                if (label != null) {
                    // let the label model compute the parameter for the parsed label
                    result.setModelParameter(result.getLabelModel().createModelParameter(label, edge, edge.getSource(), edge.getTarget()));
                }
            }
        }
    }

    /*
     * This method either creates a new label or retrieves the label of the
     * current edge from the parse context.
     *
     * @param context The current ParseContext.
     * @param node The <code>EdgeLabel</code> element.
     * @return An instance of the result class.
     */
    protected EdgeLabel getOrCreateLabel(ParseContext context, Node node) {
        // If an edge realizer is registered for the current edge, its existing label is reused and
        // detached so that it can be filled and attached again. Otherwise a fresh label is made.
        Object owner = context.getOwner();
        Graph fromGraph = context.getGraph();
        if (owner instanceof Edge && fromGraph instanceof GraphView) {
            Object object = context.lookup(EdgeKeys.REALIZER);
            if (object instanceof AbstractEdge) {
                AbstractEdge edge = (AbstractEdge) object;
                EdgeLabel result = edge.getLabel();
                // If the realizer has no label, this returns null, and parseLabel is then called
                // with a null result.
                if (result != null) {
                    edge.removeLabel(result);
                }
                return result;
            }
        }
        return new EdgeLabel();
    }

    public void handle(DeserializationContext context) throws ParseException2 {
        Node node = context.getNode();
        // Elements other than yGraphML "EdgeLabel" are ignored, and no result is set for them.
        if (node.getNodeType() == Node.ELEMENT_NODE
                && "EdgeLabel".equals(node.getLocalName())
                && "http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI())) {
            EdgeLabel result = getOrCreateLabel(context.getParseContext(), node);
            parseLabel(context.getParseContext(), node, result);
            context.setResult(result);
        }
    }

    /*
     * This auxiliary method retrieves the byte value for the given String, used in GraphML,
     * to represent the alignment.
     *
     * @param str string to be parsed.
     * @return the alignment's byte code
     */
    private static byte parseAlignment(String str) {
        // Names are matched case-insensitively. Any other text is tried as a raw byte code, and
        // values outside the byte range or non-numeric text give 0 ("center"). These codes mirror
        // SmartEdgeLabelWriter.positionName, so values round-trip.
        String alignment = str.toLowerCase();
        if ("center".equals(alignment)) {
            return 0;
        } else if ("left".equals(alignment)) {
            return 2;
        } else if ("right".equals(alignment)) {
            return 1;
        } else {
            try {
                return Byte.parseByte(str);
            } catch (NumberFormatException nfex) {
                return 0;
            }
        }
    }

    /**
     * Reads SmartEdgeLabelModel elements and their parameter elements. Each attribute falls back
     * to its default when it is missing or malformed.
     */
    public static class SmartEdgeLabelParser implements ElementHandler {
        public SmartEdgeLabelParser() {
        }

        public void handle(DeserializationContext context) throws ParseException2 {
            Node elementNode = context.getNode();
            if (elementNode.getNodeType() == Node.ELEMENT_NODE
                    && "http://www.yworks.com/xml/graphml".equals(elementNode.getNamespaceURI())) {
                final String name = elementNode.getLocalName();
                if ("SmartEdgeLabelModel".equals(name)) {
                    context.setResult(parseSmartModel(elementNode, context.getParseContext()));
                    // The two element names cannot both match one element, so the state flag only
                    // decides whether the second name test is also made.
                    if (CodecFlags.state == 0) {
                        return;
                    }
                }
                if ("SmartEdgeLabelModelParameter".equals(name)) {
                    context.setResult(parseSmartParameter(elementNode, context.getParseContext()));
                }
            }
        }

        /**
         * Parses the loaded model parameter instance.
         *
         * @param elementNode the "SmartEdgeLabelModelParameter" element.
         * @param context     the current parse context.
         * @return An instance of <code>SmartEdgeLabelModelParameter</code> having
         * the specified position, ratio and offset defined by the given
         * node.
         */
        @SuppressWarnings("unused")
        protected Object parseSmartParameter(Node elementNode, ParseContext context) {
            SmartEdgeLabelModel.SmartEdgeLabelModelParameter param = null;
            NamedNodeMap attrs = elementNode.getAttributes();

            int segment = 0;
            Node nodeValue = attrs.getNamedItem("segment");
            if (nodeValue != null) {
                try {
                    segment = Integer.parseInt(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    segment = 0;
                }
            }
            double ratio = 0.0;
            nodeValue = attrs.getNamedItem("ratio");
            if (nodeValue != null) {
                try {
                    ratio = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    ratio = 0.0;
                }
            }
            double distance = 0.0;
            nodeValue = attrs.getNamedItem("distance");
            if (nodeValue != null) {
                try {
                    distance = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    distance = 0.0;
                }
            }
            boolean distToCenter = false;
            nodeValue = attrs.getNamedItem("distanceToCenter");
            if (nodeValue != null) {
                // Boolean.valueOf yields true only for "true", in any case; every other value
                // gives false.
                distToCenter = Boolean.valueOf(nodeValue.getNodeValue()).booleanValue();
            }
            byte alignment = 0;
            nodeValue = attrs.getNamedItem("position");
            if (nodeValue != null) {
                alignment = EdgeLabelParser.parseAlignment(nodeValue.getNodeValue());
            }
            double angle = 0.0;
            nodeValue = attrs.getNamedItem("angle");
            if (nodeValue != null) {
                try {
                    angle = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    angle = 0.0;
                }
            }

            param = new SmartEdgeLabelModel.SmartEdgeLabelModelParameter(segment, ratio, distance, distToCenter, alignment, angle);

            return param;
        }

        /**
         * Parses the loaded model instance.
         *
         * @param elementNode the "SmartEdgeLabelModel" element.
         * @param context     the current parse context.
         * @return An instance of <code>SmartEdgeLabelModel</code>,
         * configured according to the values defined by the given GraphML
         * node.
         */
        @SuppressWarnings("unused")
        protected Object parseSmartModel(Node elementNode, ParseContext context) {
            NamedNodeMap attrs = elementNode.getAttributes();
            SmartEdgeLabelModel model = new SmartEdgeLabelModel();

            double angle = 0.0;
            Node nodeValue = attrs.getNamedItem("defaultAngle");
            if (nodeValue != null) {
                try {
                    angle = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    angle = 0.0;
                }
            }
            model.setDefaultAngle(angle);

            // The default distance here is 10.0, both when the attribute is missing and when it is
            // unparsable.
            double distance = 10.0;
            nodeValue = attrs.getNamedItem("defaultDistance");
            if (nodeValue != null) {
                try {
                    distance = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    distance = 10.0;
                }
            }
            model.setDefaultDistance(distance);

            boolean rotEnabled = false;
            nodeValue = attrs.getNamedItem("autoRotationEnabled");
            if (nodeValue != null) {
                rotEnabled = Boolean.valueOf(nodeValue.getNodeValue()).booleanValue();
            }
            model.setAutoRotationEnabled(rotEnabled);

            return model;
        }
    }

    /**
     * Reads RotatedSliderEdgeLabelModel elements into EdgeLabelPlacer, and their parameter
     * elements into EdgeLabelPlacer.PathPosition.
     */
    public static class RotatedSliderEdgeLabelParser implements ElementHandler {
        public RotatedSliderEdgeLabelParser() {
        }

        public void handle(DeserializationContext context) throws ParseException2 {
            Node elementNode = context.getNode();
            if (elementNode.getNodeType() == Node.ELEMENT_NODE
                    && "http://www.yworks.com/xml/graphml".equals(elementNode.getNamespaceURI())) {
                final String name = elementNode.getLocalName();
                if ("RotatedSliderEdgeLabelModel".equals(name)) {
                    context.setResult(parseSliderModel(elementNode, context.getParseContext()));
                    if (CodecFlags.state == 0) {
                        return;
                    }
                }
                if ("RotatedSliderEdgeLabelModelParameter".equals(name)) {
                    context.setResult(parseSliderParameter(elementNode, context.getParseContext()));
                }
            }
        }

        /**
         * Parses the loaded model parameter instance.
         *
         * @param elementNode the "RotatedSliderEdgeLabelModelParameter" element.
         * @param context     the current parse context.
         * @return An instance of <code>EdgeLabelPlacer.PathPosition</code> having
         * the specified ratio defined by the given
         * node.
         * @see EdgeLabelPlacer.PathPosition
         */
        @SuppressWarnings("unused")
        protected Object parseSliderParameter(Node elementNode, ParseContext context) {
            EdgeLabelPlacer.PathPosition param = null;
            NamedNodeMap attrs = elementNode.getAttributes();

            double ratio = 0.0;
            Node nodeValue = attrs.getNamedItem("ratio");
            if (nodeValue != null) {
                try {
                    ratio = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    ratio = 0.0;
                }
            }
            int segment = 0;
            nodeValue = attrs.getNamedItem("segment");
            if (nodeValue != null) {
                try {
                    segment = Integer.parseInt(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    segment = 0;
                }
            }
            boolean invertedSign = false;
            // The attribute name is "invertingSign", matching what RotatedSliderEdgeLabelWriter
            // writes.
            nodeValue = attrs.getNamedItem("invertingSign");
            if (nodeValue != null) {
                invertedSign = Boolean.valueOf(nodeValue.getNodeValue()).booleanValue();
            }

            param = new EdgeLabelPlacer.PathPosition(segment, ratio, invertedSign);
            return param;
        }

        /**
         * Parses the loaded slider model.
         *
         * @param elementNode the "RotatedSliderEdgeLabelModel" element.
         * @param context     the current parse context.
         * @return An instance of <code>EdgeLabelPlacer</code>, configured
         * according to the values defined by the given GraphML
         * node.
         * @see EdgeLabelPlacer
         */
        @SuppressWarnings("unused")
        protected Object parseSliderModel(Node elementNode, ParseContext context) {
            final NamedNodeMap attrs = elementNode.getAttributes();

            byte type = 0;
            Node nodeValue = attrs.getNamedItem("mode");
            if (nodeValue != null) {
                type = parseSliderMode(nodeValue.getNodeValue());
            }
            EdgeLabelPlacer model = new EdgeLabelPlacer(type);

            double d = 0.0;
            nodeValue = attrs.getNamedItem("distance");
            if (nodeValue != null) {
                try {
                    d = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    d = 0.0;
                }
            }
            model.setOffsetDistance(d);

            boolean rotEnabled = false;
            nodeValue = attrs.getNamedItem("autoRotationEnabled");
            if (nodeValue != null) {
                rotEnabled = Boolean.valueOf(nodeValue.getNodeValue()).booleanValue();
            }
            model.setKeepOrientation(rotEnabled);

            double angle = 0.0;
            nodeValue = attrs.getNamedItem("angle");
            if (nodeValue != null) {
                try {
                    angle = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    angle = 0.0;
                }
            }
            model.setAngleOffset(angle);

            boolean distRelativeToEdge = false;
            nodeValue = attrs.getNamedItem("distanceRelativeToEdge");
            if (nodeValue != null) {
                distRelativeToEdge = Boolean.valueOf(nodeValue.getNodeValue()).booleanValue();
            }
            // "distanceRelativeToEdge" maps to auto placement, and "autoRotationEnabled" above
            // maps to keepOrientation. The writer uses the same pairing.
            model.setAutoPlacement(distRelativeToEdge);

            return model;
        }

        /*
         * Auxiliar method to retrieve the byte value that represents
         * the corresponding slider mode.
         *
         * @param str the slider mode name.
         * @return the code of the corresponding slider mode or
         * 0 if nothing matches.
         */
        private static byte parseSliderMode(String str) {
            // The codes 0 to 2 mirror RotatedSliderEdgeLabelWriter.modeName. Other text is tried
            // as a raw byte, and 0 is the fallback.
            String name = str.toLowerCase();
            if ("center_slider".equals(name)) {
                return 0;
            } else if ("side_slider".equals(name)) {
                return 1;
            } else if ("single_side_slider".equals(name)) {
                return 2;
            } else {
                try {
                    return Byte.parseByte(str);
                } catch (NumberFormatException nfex) {
                    return 0;
                }
            }
        }
    }

    /**
     * Reads RotatedDiscreteEdgeLabelModel elements into CalloutPlacer, and their parameter
     * elements into CalloutPlacer.PositionCode.
     */
    public static class RotatedDiscreteEdgeLabelParser implements ElementHandler {
        public RotatedDiscreteEdgeLabelParser() {
        }

        public void handle(DeserializationContext context) throws ParseException2 {
            Node elementNode = context.getNode();
            if (elementNode.getNodeType() == Node.ELEMENT_NODE
                    && "http://www.yworks.com/xml/graphml".equals(elementNode.getNamespaceURI())) {
                final String name = elementNode.getLocalName();
                if ("RotatedDiscreteEdgeLabelModel".equals(name)) {
                    context.setResult(parseDiscreteModel(elementNode, context.getParseContext()));
                    if (CodecFlags.state == 0) {
                        return;
                    }
                }
                if ("RotatedDiscreteEdgeLabelModelParameter".equals(name)) {
                    context.setResult(parseDiscreteParameter(elementNode, context.getParseContext()));
                }
            }
        }

        /**
         * Parses the loaded model parameter instance.
         *
         * @param elementNode the "RotatedDiscreteEdgeLabelModelParameter" element.
         * @param context     the current parse context.
         * @return An instance of <code>CalloutPlacer.PositionCode</code> having
         * the specified position code defined by the given
         * node.
         * @see CalloutPlacer.PositionCode
         */
        @SuppressWarnings("unused")
        protected Object parseDiscreteParameter(Node elementNode, ParseContext context) {
            NamedNodeMap attrs = elementNode.getAttributes();

            // 128 ("center") is used when the attribute is missing.
            int pos = 128;
            Node pnode = attrs.getNamedItem("position");
            if (pnode != null) {
                pos = parseDiscretePosition(pnode.getNodeValue());
            }

            return new CalloutPlacer.PositionCode(pos);
        }

        /*
         * Auxiliar method that returns the code of the position
         * hinted by the given name.
         *
         * @param str the position name.
         * @return the code of the corresponding position or
         * 128 (center) if none of the names match.
         */
        private static int parseDiscretePosition(final String str) {
            // Each name maps to a single bit, from 1 to 256. The codes mirror
            // RotatedDiscreteEdgeLabelWriter.positionName. Any other integer text is passed
            // through unchanged, even if it is not one of these bits; non-numeric text gives 128.
            String name = str.toLowerCase();
            if ("shead".equals(name)) {
                return 1;
            } else if ("head".equals(name)) {
                return 2;
            } else if ("thead".equals(name)) {
                return 4;
            } else if ("stail".equals(name)) {
                return 8;
            } else if ("tail".equals(name)) {
                return 16;
            } else if ("ttail".equals(name)) {
                return 32;
            } else if ("scenter".equals(name)) {
                return 64;
            } else if ("center".equals(name)) {
                return 128;
            } else if ("tcenter".equals(name)) {
                return 256;
            } else {
                try {
                    return Integer.parseInt(str);
                } catch (NumberFormatException nfex) {
                    return 128;
                }
            }
        }

        /**
         * Parses the loaded discrete callout model.
         *
         * @param elementNode the "RotatedDiscreteEdgeLabelModel" element.
         * @param context     the current parse context.
         * @return An instance of <code>CalloutPlacer</code>, configured
         * according to the values defined by the given GraphML
         * node.
         * @see CalloutPlacer
         */
        @SuppressWarnings("unused")
        protected Object parseDiscreteModel(Node elementNode, ParseContext context) {
            final NamedNodeMap attrs = elementNode.getAttributes();

            // The default mask 63 is bits 1 to 32, that is the six head and tail positions without
            // the three center ones. The same value is used for missing and malformed input.
            int mask = 63;
            Node nodeValue = attrs.getNamedItem("candidateMask");
            if (nodeValue != null) {
                try {
                    mask = Integer.parseInt(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    mask = 63;
                }
            }
            CalloutPlacer model = new CalloutPlacer(mask);

            boolean rotEnabled = false;
            nodeValue = attrs.getNamedItem("autoRotationEnabled");
            if (nodeValue != null) {
                rotEnabled = Boolean.valueOf(nodeValue.getNodeValue()).booleanValue();
            }
            model.setAlignToLine(rotEnabled);

            double angle = 0.0;
            nodeValue = attrs.getNamedItem("angle");
            if (nodeValue != null) {
                try {
                    angle = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    angle = 0.0;
                }
            }
            model.setRotation(angle);

            // The default offset is 2.0.
            double d = 2.0;
            nodeValue = attrs.getNamedItem("distance");
            if (nodeValue != null) {
                try {
                    d = Double.parseDouble(nodeValue.getNodeValue());
                } catch (NumberFormatException ex) {
                    d = 2.0;
                }
            }
            model.setLabelOffset(d);

            boolean posRelativeToSegment = false;
            nodeValue = attrs.getNamedItem("positionRelativeToSegment");
            if (nodeValue != null) {
                posRelativeToSegment = Boolean.valueOf(nodeValue.getNodeValue()).booleanValue();
            }
            // "positionRelativeToSegment" is stored as the mirrored flag; the writer reads it back
            // from isMirrored.
            model.setMirrored(posRelativeToSegment);

            return model;
        }
    }

    // maps model position names to their codes
    static final Map modelPositions = LabelTables.MODEL_POSITIONS;
    // maps model names to their codes
    static final Map modelNames = LabelTables.MODEL_NAMES;
    // the preferred placements
    static final Map placements = LabelTables.PREFERRED_PLACEMENTS;
}
