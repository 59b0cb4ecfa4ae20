package io.graphml.table;

import app.export.graphml.write.ElementWriter;
import app.export.graphml.write.WriteContext;
import app.export.graphml.write.WriteException;
import app.export.graphml.write.WriteHelper;
import app.export.graphml.write.XmlWriter;
import app.layout3.SmartNodeLabelModel;
import app.layout3.SmartNodeLabelModelParameter;

/**
 * Writer for the SmartNodeLabelModel and its parameter.
 */
public class SmartNodeLabelWriter implements ElementWriter {

    public void write(WriteContext context) throws WriteException {
        Object item = context.getItem();
        // The return stops a model from also being checked as a parameter.
        if (item instanceof SmartNodeLabelModel) {
            writeModel((SmartNodeLabelModel) item, context.getWriter(), context.getHelper());
            context.setHandled(true);
            return;
        } 
        
        if (item instanceof SmartNodeLabelModelParameter) {
            writeParameter((SmartNodeLabelModelParameter) item, context.getWriter(), context.getHelper());
            context.setHandled(true);
        }
    }

    /**
     * Writes the parameter to the given writer.
     * @param param The parameter.
     * @param writer The writer.
     * @param helper The helper.
     */
    protected void writeParameter(SmartNodeLabelModelParameter param, XmlWriter writer, WriteHelper helper) {
        // All eight values are always written, including defaults, so the reader's fallback values
        // only apply to files written elsewhere.
        writer.startElement("SmartNodeLabelModelParameter",
                "http://www.yworks.com/xml/graphml");
        writer.writeAttribute("nodeRatioX", param.getNodeRatioX());
        writer.writeAttribute("nodeRatioY", param.getNodeRatioY());
        writer.writeAttribute("labelRatioX", param.getLabelRatioX());
        writer.writeAttribute("labelRatioY", param.getLabelRatioY());
        writer.writeAttribute("offsetX", param.getOffsetX());
        writer.writeAttribute("offsetY", param.getOffsetY());
        writer.writeAttribute("upX", param.getUpX());
        writer.writeAttribute("upY", param.getUpY());
        writer.endElement();
    }

    /**
     * Writes the model to the given writer.
     * @param model The model.
     * @param writer The writer.
     * @param helper The helper.
     */
    protected void writeModel(SmartNodeLabelModel model, XmlWriter writer, WriteHelper helper) {
        writer.startElement("SmartNodeLabelModel",
                "http://www.yworks.com/xml/graphml");
        writer.writeAttribute("distance", model.getDistance());
        writer.endElement();
    }
}
