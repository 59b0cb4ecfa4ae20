package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graphlib.io.graphml.output.ElementWriter;
import com.welneria.obf.graphlib.io.graphml.output.SerializationContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;
import com.welneria.obf.graph.io.gml.WriterTables;
import com.welneria.labeling.placement.CalloutPlacer;
import com.welneria.labeling.placement.EdgeLabelPlacer;
import com.welneria.obf.diagram.EdgeLabel;
import com.welneria.obf.diagram.SmartEdgeLabelModel;

import java.util.Map;

/**
 * Writes EdgeLabel instances as yGraphML "EdgeLabel" elements, and writes the three rotated or
 * smart label models through its nested writers.
 */
public class EdgeLabelWriter implements ElementWriter {
    public EdgeLabelWriter() {
    }

    public void write(SerializationContext context) throws WriteException {
        Object o = context.getObject();
        if (o instanceof EdgeLabel) {
            EdgeLabel edgeLabel = (EdgeLabel) o;
            context.getWriter().writeStartElement("EdgeLabel", "http://www.yworks.com/xml/graphml");
            writeLabel(edgeLabel, context.getWriter(), context.getWriteContext());
            context.getWriter().writeEndElement();
            context.setHandled(true);
        }
    }

    /*
     * Writes an edge label. For each edge label the following attributes are written:
     * <ul>
     * <li>modelName</li>
     * <li>modelPosition</li>
     * <li>preferredPlacement</li>
     * <li>distance</li>
     * <li>ratio</li>
     * </ul>
     * For labels with a custom model the "LabelModel" and "ModelParameter" sub elements are
     * written.
     *
     * @param label The edge label to be written.
     * @param writer The writer providing the streaming output source.
     * @param context The current write context.
     * @throws WriteException
     */
    protected void writeLabel(EdgeLabel label, XmlWriter writer, WriteContext context) throws WriteException {

        // Model code 127 stands for a custom model. It is written as "custom" and skips the
        // position attribute, and EdgeLabelParser rebuilds it from the LabelModel and
        // ModelParameter children written below.
        String s = modelName(label, context);
        if (s != null)
            writer.writeAttribute("modelName", s);

        // labels with a custom model do not have a modelPosition
        if (127 != label.getModel()) {
            s = modelPositionName(label, context);
            if (s != null)
                writer.writeAttribute("modelPosition", s);
        }

        // Codes with no table entry get no attribute, so the parser keeps the label's default on
        // reading.
        Object obj = placementName(label, context);
        if (obj != null)
            writer.writeAttribute("preferredPlacement", obj.toString());

        writer.writeDoubleAttribute("distance", label.getDistance());
        writer.writeDoubleAttribute("ratio", label.getRatio());

        // All attributes must be written before writeText, because an XML attribute cannot follow
        // character content.
        EdgeLabelCodec.writeLabelAttributes(writer, label, context);

        String text = label.getText();
        if (text != null && text.length() > 0) {
            writer.writeText(text);
            if (CodecFlags.state != 0) {
                writer.writeBooleanAttribute("hasText", false);
            }
        } else {
            // the text is null or empty, but we still need the hasText attribute
            writer.writeBooleanAttribute("hasText", false);
        }
        // The custom model sub elements come after the text, so their presence depends only on the
        // model code.
        writeModelParameter(label, writer, context);

    }

    /*
     * Writes the label model and the model parameter of the given
     * <code>EdgeLabel</code> instance as <code>LabelModel</code> and
     * <code>ModelParameter</code> sub elements if the label uses a custom model.
     *
     * @param label The <code>EdgeLabel</code> to be written.
     * @param writer The writer providing the streaming output source.
     * @param context The current write context.
     * @throws WriteException
     */
    protected void writeModelParameter(EdgeLabel label, XmlWriter writer, WriteContext context) throws WriteException {
        if (127 == label.getModel()) {
            writer.writeStartElement("LabelModel", "http://www.yworks.com/xml/graphml");
            context.serialize(label.getLabelModel());
            writer.writeEndElement();
            writer.writeStartElement("ModelParameter", "http://www.yworks.com/xml/graphml");
            context.serialize(label.getModelParameter());
            writer.writeEndElement();
        }
    }

    /**
     * @param label The label to be written
     * @param context The current write context
     * @return The value of the labels preferredPlacement
     * attribute, or <code>null</code> if there is none.
     */
    protected Object placementName(EdgeLabel label, WriteContext context) {
        // The byte key must be boxed as Byte to match the table keys; an int key would never
        // match.
        return (placementNames.get(new Byte(label.getPreferredPlacement())));
    }

    /**
     * @param label The label to be written
     * @param context The current write context
     * @return The string representation of the edge labels modelName
     * attribute, or <code>null</code> if there is none.
     */
    protected String modelName(EdgeLabel label, WriteContext context) {
        if (127 == label.getModel()) {
            return "custom";
        } else {
            return (String) modelNameStrings.get(new Byte(label.getModel()));
        }
    }

    /**
     * @param label The label to be written
     * @param context The current write context
     * @return The string representation of the edge labels modelPosition
     * attribute, or <code>null</code> if there is none.
     */
    protected String modelPositionName(EdgeLabel label, WriteContext context) {
        return (String) positionNames.get(new Byte(label.getModelPosition()));
    }

    static final Map positionNames = WriterTables.MODEL_POSITION_NAMES;
    static final Map modelNameStrings = WriterTables.MODEL_NAME_STRINGS;
    static final Map placementNames = WriterTables.PLACEMENT_NAMES;

  /*
   * ----------------------------------------- STATIC CLASSES
   * -----------------------------------------
   */

    /**
     * Auxiliary class that writes smart edge label models and their parameters in yGraphML
     */
    public static class SmartEdgeLabelWriter implements ElementWriter {
        public SmartEdgeLabelWriter() {
        }

        /**
         * Models and parameters are different types, so at most one branch handles a given object.
         */
        public void write(SerializationContext context) throws WriteException {
            Object object = context.getObject();
            if (object instanceof SmartEdgeLabelModel) {
                writeSmartModel((SmartEdgeLabelModel) object, context.getWriter(), context.getWriteContext());
                context.setHandled(true);
                if (CodecFlags.state == 0) {
                    return;
                }
            }
            if (object instanceof SmartEdgeLabelModel.SmartEdgeLabelModelParameter) {
                writeSmartParameter((SmartEdgeLabelModel.SmartEdgeLabelModelParameter) object, context.getWriter(), context.getWriteContext());
                context.setHandled(true);
            }
        }

        /**
         * Stores the given label model parameter instance.
         *
         * @param parameter
         *            the label model parameter to be stored.
         * @param writer The writer providing the streaming output source.
         * @param context The current write context.
         *
         * @see SmartEdgeLabelModel.SmartEdgeLabelModelParameter
         */
        protected void writeSmartParameter(final SmartEdgeLabelModel.SmartEdgeLabelModelParameter parameter, final XmlWriter writer,
                final WriteContext context) {

            writer.writeStartElement("SmartEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");

            writer.writeIntAttribute("segment", parameter.getSegment());
            writer.writeDoubleAttribute("ratio", parameter.getRatio());
            writer.writeDoubleAttribute("distance", parameter.getDistance());
            writer.writeBooleanAttribute("distanceToCenter", parameter.isDistanceToCenter());
            writer.writeAttribute("position", positionName(parameter.getPosition()));
            writer.writeDoubleAttribute("angle", parameter.getAngle());
            writer.writeEndElement();
        }

        /**
         * Stores the given SmartEdgeLabelModel.
         *
         * @param model
         *            the <code>SmartEdgeLabelModel</code> to be stored.
         * @param writer The writer providing the streaming output source.
         * @param context The current write context.
         *
         * @see SmartEdgeLabelModel
         */
        protected void writeSmartModel(final SmartEdgeLabelModel model, final XmlWriter writer, final WriteContext context) {

            writer.writeStartElement("SmartEdgeLabelModel", "http://www.yworks.com/xml/graphml");

            writer.writeDoubleAttribute("defaultAngle", model.getDefaultAngle());
            writer.writeDoubleAttribute("defaultDistance", model.getDefaultDistance());
            writer.writeBooleanAttribute("autoRotationEnabled", model.isAutoRotationEnabled());

            writer.writeEndElement();
        }

        /**
         * Auxiliary method to assign a position name to the given byte value.
         *
         * @param position
         *            the byte representation of a valid position.
         * @return An string containing the name of the specified position, at least
         *         the specified value converted into string, if the given
         *         byte is not associated to a valid position.
         */
        private static String positionName(byte position) {
            // This is the inverse of EdgeLabelParser.parseAlignment. Unknown codes are written as
            // numbers, which the parser reads back as a raw byte.
            switch (position) {
			case 0:
				return "center";
			case 2:
				return "left";
			case 1:
				return "right";
			default:
				return Byte.toString(position);
            }
        }
    }

    public static class RotatedSliderEdgeLabelWriter implements ElementWriter {
        public RotatedSliderEdgeLabelWriter() {
        }

        public void write(SerializationContext context) throws WriteException {
            Object object = context.getObject();
            if (object instanceof EdgeLabelPlacer) {
                writeSliderModel((EdgeLabelPlacer) object, context.getWriter(), context.getWriteContext());
                context.setHandled(true);
                if (CodecFlags.state == 0) {
                    return;
                }
            }
            if (object instanceof EdgeLabelPlacer.PathPosition) {
                writeSliderParameter((EdgeLabelPlacer.PathPosition) object, context.getWriter(), context.getWriteContext());
                context.setHandled(true);
                // This return is redundant, because nothing follows it in the method.
                return;
            }
        }

        /**
         * Creates and fills a "RotatedSliderEdgeLabelModelParameter" XML node with the values of the
         * given <code>PathPosition</code>.
         *
         * @param parameter
         *            The currently used position parameter to be written.
         * @param writer The writer providing the streaming output source.
         * @param context The current write context.
         * @see EdgeLabelPlacer.PathPosition
         */
        protected void writeSliderParameter(final EdgeLabelPlacer.PathPosition parameter, final XmlWriter writer, final WriteContext context) {

            writer.writeStartElement("RotatedSliderEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
            writer.writeDoubleAttribute("ratio", parameter.getRatio());
            writer.writeIntAttribute("segment", parameter.getSegmentIndex());
            writer.writeBooleanAttribute("invertingSign", parameter.isFlipped());
            writer.writeEndElement();
        }

        /**
         * Creates and fills a "RotatedSliderEdgeLabelModel" XML node with the values of the
         * given <code>EdgeLabelPlacer</code>.
         *
         * @param model
         *            The currently used slider model to be written.
         * @param writer The writer providing the streaming output source.
         * @param context The current write context.
         * @see EdgeLabelPlacer
         */
        protected void writeSliderModel(final EdgeLabelPlacer model, final XmlWriter writer, WriteContext context) {

            writer.writeStartElement("RotatedSliderEdgeLabelModel", "http://www.yworks.com/xml/graphml");
            writer.writeDoubleAttribute("angle", model.getAngleOffset());
            writer.writeBooleanAttribute("autoRotationEnabled", model.isKeepOrientation());
            writer.writeDoubleAttribute("distance", model.getOffsetDistance());
            writer.writeBooleanAttribute("distanceRelativeToEdge", model.isAutoPlacement());
            writer.writeAttribute("mode", modeName(model.getModelType()));
            writer.writeEndElement();
        }

        /*
         * Auxiliar method to retrieve the string identifying the specified slider
         * mode.
         *
         * @param mode
         *            the slider's mode to be identified.
         * @return A string representing the slider type, or a string containing
         *         the code of a non existent mode.
         */
        private static String modeName(byte mode) {
            // This is the inverse of parseSliderMode. Unknown modes are written as their number,
            // which the parser accepts.
            switch (mode) {
			case 0:
				return "center_slider";
			case 1:
				return "side_slider";
			case 2:
				return "single_side_slider";
			default:
				return Byte.toString(mode);
            }
        }
    }

    public static class RotatedDiscreteEdgeLabelWriter implements ElementWriter {
        public RotatedDiscreteEdgeLabelWriter() {
        }

        public void write(SerializationContext context) throws WriteException {
            Object object = context.getObject();
            if (object instanceof CalloutPlacer) {
                writeDiscreteModel((CalloutPlacer) object, context.getWriter(), context.getWriteContext());
                context.setHandled(true);
                if (CodecFlags.state == 0) {
                    return;
                }
            }
            if (object instanceof CalloutPlacer.PositionCode) {
                writeDiscreteParameter((CalloutPlacer.PositionCode) object, context.getWriter(), context.getWriteContext());
                context.setHandled(true);
                return;
            }
        }

        /**
         * Creates and fills a "RotatedDiscreteEdgeLabelModelParameter" XML node with the values of the
         * given <code>CalloutPlacer.PositionCode</code>.
         *
         * @param parameter
         *            The currently position code parameter to be written.
         * @param writer The writer providing the streaming output source.
         * @param context The current write context.
         * @see CalloutPlacer.PositionCode
         */
        protected void writeDiscreteParameter(final CalloutPlacer.PositionCode parameter, final XmlWriter writer, final WriteContext context) {

            writer.writeStartElement("RotatedDiscreteEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
            writer.writeAttribute("position", positionName(parameter.getCode()));
            writer.writeEndElement();
        }

        /*
         * Auxiliar method to retrieve the string identifying the specified position
         * code.
         *
         * @param code the position code to be identified.
         * @return An string corresponding to the given code, or a string containing
         * the code of a non existent code.
         */
        private static String positionName(int code) {
            // This is the inverse of parseDiscretePosition, one bit per name. Unknown or combined
            // codes are written as a decimal number, which the parser passes through unchanged.
            switch (code) {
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
			default:
				return Integer.toString(code);
            }
        }

        /**
         * Creates and fills a "RotatedDiscreteEdgeLabelModel" XML node with the values of the
         * given <code>CalloutPlacer</code>.
         *
         * @param model
         *            The currently used discrete model to be written.
         * @param writer The writer providing the streaming output source.
         * @param context The current write context.
         * @see CalloutPlacer
         */
        protected void writeDiscreteModel(final CalloutPlacer model, final XmlWriter writer, final WriteContext context) {

            writer.writeStartElement("RotatedDiscreteEdgeLabelModel", "http://www.yworks.com/xml/graphml");
            writer.writeDoubleAttribute("angle", model.getRotation());
            writer.writeBooleanAttribute("autoRotationEnabled", model.isAlignToLine());
            // The enabled-position mask is written as a plain integer and read back by
            // parseDiscreteModel, where 63 is used if it is missing.
            writer.writeIntAttribute("candidateMask", model.getEnabledPositions());
            writer.writeDoubleAttribute("distance", model.getLabelOffset());
            writer.writeBooleanAttribute("positionRelativeToSegment", model.isMirrored());
            writer.writeEndElement();
        }
    }
}
