/*
 * Base for readers that write their result into the context's current owner, cast to a port
 * candidate. Subclasses name the accepted type and parse the element. readValue finds the first
 * child element, readElement passes the owner to parseElement, and that same object is returned.
 */
package io.graphml.table;

import app.io.graphml.input.GraphMLParseException;
import app.io.graphml.input.InputHandler;
import app.io.graphml.input.InputScope;
import app.io.graphml.input.ReadHelper;
import app.layout3.PortCandidate;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TypedElementHandler extends InputHandler {

	protected TypedElementHandler() {
		super(InputScope.DEFAULT);
		setDefaultExists(false);
	}

	public boolean isTypeElement(Element e) {
		final NamedNodeMap attributes = e.getAttributes();
		String type = null;
		for(int i = 0; i < attributes.getLength(); i++) {
			Node n = attributes.item(i);
			if("yfiles.type".equals(n.getNodeName().toLowerCase())) {
				type = n.getNodeValue();
			}
		}
		// getTypeName must not return null, because equals is called on its result.
		return type != null && getTypeName().equals(type);
	}

	protected abstract String getTypeName();

	protected Object readValue(ReadHelper ctx, Node node) throws GraphMLParseException {

		NodeList children = node.getChildNodes();
		if(children != null) {
			
			for(int i = 0; i < children.getLength(); i++) {

				node = children.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					return readElement(ctx, node);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * This does nothing because parseElement has already changed the owner in place.
	 */
	protected void setValue(ReadHelper ctx, Object owner, Object value) throws GraphMLParseException {
		// nop
	}
	
	public void setup(ReadHelper ctx) throws GraphMLParseException {
		// nop
	}
	
	private Object readElement(ReadHelper ctx, Node node) throws GraphMLParseException {

		// An owner that is not a PortCandidate throws ClassCastException here.
		PortCandidate ann = (PortCandidate)ctx.getOwner();
		parseElement(ann, node, ctx);

		return ann;
	}

	protected abstract void parseElement(PortCandidate i, Node node,
	ReadHelper ctx) throws GraphMLParseException;
}
