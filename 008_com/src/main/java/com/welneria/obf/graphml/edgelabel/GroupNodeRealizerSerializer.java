/*
 * Reads and writes SizedBox group node realizers, adding a State element plus Insets and
 * BorderInsets elements to the base node output. Writing runs the superclass first, then records
 * auto-resize, the closed flag and the closed size, then writes margin as Insets and padding as
 * BorderInsets. Reading also runs the superclass first, then scans the child elements in the
 * graphml namespace and maps each one back onto the box.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.B.I.layout.SizedBox;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupNodeRealizerSerializer extends NodeRealizerSerializerBase {

    public String getTypeName() {
        return "GenericGroupNode";
    }

    public Class getRealizerClass() {
	return SizedBox.class;
    }
    
    public void writeNodeRealizer(NodeRealizer realizer, XmlWriter writer, WriteContext context) throws WriteException {
	super.writeNodeRealizer(realizer, writer, context);
	
	// The cast throws ClassCastException for any realizer that is not a SizedBox.
	final SizedBox sizedBox = (SizedBox) realizer;
	
	writer.startElement("State", "http://www.yworks.com/xml/graphml")
	    .booleanAttribute("autoResize", sizedBox.getAutoSize())
	    .booleanAttribute("closed", sizedBox.getLocked());
        // When locked, the closed size comes from minY and minX; otherwise it comes from minHeight
        // and minWidth, with height written before width either way.
        if (sizedBox.getLocked()) {
            writer.doubleAttribute("closedHeight", sizedBox.getMinY()).doubleAttribute("closedWidth", sizedBox.getMinX());
        } else {
            writer.doubleAttribute("closedHeight", sizedBox.getMinHeight()).doubleAttribute("closedWidth", sizedBox.getMinWidth());
        }
	  writer.endElement();

	EdgeLabelCodec.writeInsets(writer, "Insets", sizedBox.getMargin());
	EdgeLabelCodec.writeInsets(writer, "BorderInsets", sizedBox.getPadding());
    }
    
    public void readNodeRealizer(NodeRealizer realizer, Node element, ParseContext parseContext) throws ParseException2 {
	super.readNodeRealizer(realizer, element, parseContext);
	
	final SizedBox sizedBox = (SizedBox) realizer;
	
	final NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            final Node child = childNodes.item(i);
            child.getAttributes();
	    
            // Text, comments and elements from other namespaces are skipped, so unrelated content
            // leaves the box untouched.
            if (child.getNodeType() != Node.ELEMENT_NODE || !"http://www.yworks.com/xml/graphml".equals(child.getNamespaceURI()))
                continue;
	    
	    final String type = child.getLocalName();
	    
	    if ("State".equals(type)) {
		NamedNodeMap attribs = child.getAttributes();
		Node namedItem = attribs.getNamedItem("autoResize");
		// Each attribute is optional, and a missing one keeps whatever value the box already has.
		// Boolean.valueOf gives false for any text other than true in any case, while a
		// non-numeric size makes parseDouble throw NumberFormatException.
		if (namedItem != null)
		    sizedBox.setAutoSize(Boolean.valueOf(namedItem.getNodeValue()));
		namedItem = attribs.getNamedItem("closedHeight");
		if (namedItem != null)
		    sizedBox.setMinHeight(Double.parseDouble(namedItem.getNodeValue()));
		namedItem = attribs.getNamedItem("closedWidth");
		if (namedItem != null)
		    sizedBox.setMinWidth(Double.parseDouble(namedItem.getNodeValue()));
		namedItem = attribs.getNamedItem("closed");
		if (namedItem != null)
		    sizedBox.setLocked(Boolean.valueOf(namedItem.getNodeValue()));
	    }
	    if ("Insets".equals(type))
		sizedBox.setMargin(EdgeLabelCodec.readInsets(child));
	    if ("BorderInsets".equals(type))
		sizedBox.setPadding(EdgeLabelCodec.readInsets(child));
	}
    }
}
