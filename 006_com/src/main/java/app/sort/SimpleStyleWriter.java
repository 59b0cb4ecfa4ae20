/*
 * Writes a SimpleStyle as an element of the style namespace, using the attribute names
 * SimpleStyleReader expects. The scope item is taken as a graph node, and its realizer is passed
 * to each getter. Attributes with no value are left out, so reading them back gives null. Objects
 * of other types are not handled.
 */
package app.sort;

import app.io.common.LineTypeFormatter;
import app.io.graphml.output.ElementWriter;
import app.io.graphml.output.WriteContext;
import app.io.graphml.output.WriteException;
import app.io.graphml.output.XmlWriter;
import app.io.graphml.table.ColorFormat;
import app.layout3.AnchorType;
import app.layout3.DiagramNode;
import app.layout3.Graph;
import app.linked.Node3;

public class SimpleStyleWriter implements ElementWriter {

    private static final String ELEMENT_NAME = "SimpleStyle";

    public void write(WriteContext cxt)
        throws WriteException {
        Object o = cxt.getObject();
        if (o instanceof SimpleStyle) {
            SimpleStyle s = (SimpleStyle)o;
            XmlWriter xw = cxt.getWriter();
            // Needs the scope item to be a Node3 and its container a Graph, or the casts throw.
            Node3 n = (Node3)cxt.getScope().getItem();
            DiagramNode rn =
                ((Graph)cxt.getScope().getContainer()).getNodeRealizer(n);
            xw.startElement(ELEMENT_NAME, "http://www.styles.example/xml/graphml");
            AnchorType at = (AnchorType)s.getBorderStroke(rn);
            if (at != null) {
                // Type and width are written together, matching the reader's both-or-nothing rule.
                String str = LineTypeFormatter.toName(at.getType());
                xw.attribute("borderLineType", str);
                xw.numberAttribute("borderLineWidth", at.getLineWidth());
            }
            // When formatColor returns null, the attribute is left out.
            String str = ColorFormat.formatColor(s.getBorderColor(rn));
            if (str != null) {
                xw.attribute("borderLineColor", str);
            }
            str = ColorFormat.formatColor(s.getBorderFillColor(rn));
            if (str != null) {
                xw.attribute("borderFillColor", str);
            }
            at = (AnchorType)s.getLineStroke(rn);
            if (at != null) {
                str = LineTypeFormatter.toName(at.getType());
                xw.attribute("lineType", str);
                xw.numberAttribute("lineWidth", at.getLineWidth());
            }
            str = ColorFormat.formatColor(s.getLineColor(rn));
            if (str != null) {
                xw.attribute("lineColor", str);
            }
            str = ColorFormat.formatColor(s.getFillColor(rn));
            if (str != null) {
                xw.attribute("fillColor", str);
            }
            xw.endElement();
            // Marks the object handled only after the element is closed.
            cxt.setHandled(true);
        }
    }
}
