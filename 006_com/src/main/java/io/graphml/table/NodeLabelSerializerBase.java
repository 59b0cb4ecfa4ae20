package io.graphml.table;

import app.export.common.LabelNames;
import app.export.graphml.write.WriteContext;
import app.export.graphml.write.WriteException;
import app.export.graphml.write.WriteHelper;
import app.export.graphml.write.XmlWriter;
import app.export.graphml.write.ElementWriter;
import app.layout3.Part;

import java.util.Map;

/**
 * Serializer for writing the label information into a &lt;NodeLabel&gt; element.
 */
public class NodeLabelSerializerBase implements ElementWriter {

    /**
     * Lookup tables keyed by Byte model types and positions; a missing key makes the lookup return
     * null and the attribute is then skipped.
     */
    static final Map positionNames = LabelNames.positionNames;
    static final Map modelNames = LabelNames.modelNames;

    public void write(WriteContext context) throws WriteException {
        Object item = context.getItem();
        if (item instanceof Part) {
            Part label = (Part) item;
            // The element is opened, filled and closed here, so writeNodeLabel must only add
            // attributes and content to the open element.
            context.getWriter().startElement("NodeLabel", "http://www.yworks.com/xml/graphml");
            writeNodeLabel(label, context.getWriter(), context.getHelper());
            context.getWriter().endElement();            
            context.setHandled(true);
        }
    }
    
    /**
     * Writes the given part and adds the proper attributes.
     * @param label The label to be written.
     * @param writer The writer to accept the contents.
     * @param helper The helper that gives access to everything else.
     * @throws WriteException if an error occurs.
     */
    protected void writeNodeLabel(Part label, XmlWriter writer, WriteHelper helper) throws WriteException {
        String name = getModelName(label, helper);
        if (name != null) {
            writer.writeAttribute("modelName", name);
        }
        
        // Model type 127 marks a custom model; its placement is written as LabelModel and
        // ModelParameter children instead of a modelPosition attribute.
        if (127 != label.getModelType()) {
            name = getModelPosition(label, helper);
            if (name != null) {
                writer.writeAttribute("modelPosition", name);
            }
        }
        
        writer.writeAttribute("autoSizePolicy", 
                LabelNames.autoSizePolicyName(label.getAutoSizePolicy()));

        // A border distance of 4.0 is not written, so readers must assume 4.0 when the attribute
        // is absent.
        if (label.getBorderDistance() != 4.0d) {
            writer.writeAttribute("borderDistance", label.getBorderDistance());
        }
        
        // Attributes are written before the text so that all attributes precede any text content
        // of the element.
        ElementUtil.writeCommon(writer, label, helper);

        name = label.getText();
        if (name != null && name.length() > 0) {
            writer.writeText(name);
        } else {
            // if the label is empty the attribute is always written
            writer.writeAttribute("hasText", false);
        }
        
        // Child elements come after the text, so a custom label's text is written before its model
        // elements.
        writeModelParameter(label, writer, helper);
    }

    /**
     * Writes the label model and the model parameter for custom models.
     * @param label The label to be written.
     * @param writer The writer to accept the information.
     * @param helper The global info source.
     * @throws WriteException if the writing fails.
     */
    protected void writeModelParameter(Part label, XmlWriter writer, WriteHelper helper) throws WriteException {
        if (127 == label.getModelType()) {
            // custom configuration!
            writer.startElement("LabelModel", "http://www.yworks.com/xml/graphml");
            helper.writeObject(label.getLabelModel());
            writer.endElement();

            writer.startElement("ModelParameter", "http://www.yworks.com/xml/graphml");
            helper.writeObject(label.getModelParameter());
            writer.endElement();
        }
    }

    /**
     * Answers the modelname of the given label.
     * @param label The label.
     * @param helper The global help instance.
     * @return The descriptive name of the current model.
     */
    protected String getModelName(Part label, WriteHelper helper) {
        if (127 == label.getModelType()) {
            return "custom";
        }
        
        // The model type is boxed as a Byte because the name tables use Byte keys; an Integer key
        // would never match.
        return (String) modelNames.get(new Byte(label.getModelType()));
    }

    /**
     * Answers the descriptive position name for the given label.
     * @param label The label instance.
     * @param helper The global help instance.
     * @return The descriptive position name or <code>null</code> if the position is unknown.
     */
    protected String getModelPosition(Part label, WriteHelper helper) {
        return (String) positionNames.get(new Byte(label.getPosition()));
    }
}
