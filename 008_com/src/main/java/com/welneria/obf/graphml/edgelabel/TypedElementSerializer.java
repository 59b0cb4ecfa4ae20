/*
 * Provides a lenient element-parser base that claims elements whose type attribute equals the
 * value a subclass supplies, and builds a port from the first element child. readChildElement
 * finds that child, gets a new object from the parse context, treats it as a NodePort and hands it
 * to parseRealizer to fill. Assigning children and ending the read do nothing here.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.diagram.NodePort;
import com.welneria.obf.graphlib.io.graphml.input.ElementParser;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graphlib.io.graphml.input.ParserOptions;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element parser using the yfiles.type attribute to determine if this parser handles an element.
 */
public abstract class TypedElementSerializer extends ElementParser {
    
    protected TypedElementSerializer() {
	super(ParserOptions.DEFAULT);
	setStrict(false);
    }
    
    public boolean isTypedElement(final Element element) {
	final NamedNodeMap childNodes = element.getAttributes();
	String typeName = null;
        for (int i = 0; i < childNodes.getLength(); i++) {
            final Node child = childNodes.item(i);
            // The attribute name is lowercased before the comparison, so its case is ignored. The
            // value is compared exactly, and if several attributes match, the last one wins.
            if ("yfiles.type".equals(child.getNodeName().toLowerCase())) {
		typeName = child.getNodeValue();
            }
        }

        if ((typeName != null) && getYfilesType().equals(typeName)) {
            return true;
        }
	return false;
    }
    
    /**
     * return the yfiles.type value handled by this parser.
     */
    protected abstract String getYfilesType();

    protected Object readChildElement(ParseContext context, Node element) throws ParseException2 {
        final NodeList childNodes = element.getChildNodes();
        if (childNodes != null) {
            final int len = childNodes.getLength();
            for (int i = 0; i < len; i++) {
                Node child = childNodes.item(i);
                // Only the first element child is parsed; later siblings are ignored, and an
                // element with no element children yields null.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    return readRealizer(context, child);
                }
            }
        }
        return null;
    }

    protected void assignChild(final ParseContext context, final Object parent, final Object child) throws ParseException2 {
	//do nothing here
    }

    public void endRead(final ParseContext context) throws ParseException2 {
	//do nothing here
    }
    
    private Object readRealizer(final ParseContext context, final Node child) throws ParseException2 {
        // The cast requires the context to create a NodePort; any other object throws
        // ClassCastException.
        final NodePort port = (NodePort) context.createObject();
        parseRealizer(port, child, context);
	return port;
    }
    
    protected abstract void parseRealizer(final NodePort port, final Node child, final ParseContext context) throws ParseException2;

}
