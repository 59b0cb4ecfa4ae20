/*
 * Parses a node's graphics data entry by accepting elements typed "nodegraphics" and reading their
 * first child element through the context's object reader. The target class is loaded by name once
 * and cached statically.
 */
package io.graphml.table;

import app.io.graphml.input.GraphMLParseException;
import app.io.graphml.input.InputHandler;
import app.io.graphml.input.InputScope;
import app.io.graphml.input.ReadHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeGraphicsHandler extends InputHandler {

	public NodeGraphicsHandler() {
		super(InputScope.DEFAULT);
		setDefaultExists(false);
	}

	public boolean isTypeElement(Element e) {
		final NamedNodeMap attributes = e.getAttributes();
		String type = null;
		for(int i = 0; i < attributes.getLength(); i++) {
			final Node n = attributes.item(i);
			if("yfiles.type".equals(n.getNodeName().toLowerCase())) {
				type = n.getNodeValue();
			}
		}
		return type != null && "nodegraphics".equals(type);
	}

	protected Object readValue(final ReadHelper ctx, Node node)
	throws GraphMLParseException {

		NodeList children = node.getChildNodes();
		if(children != null) {
			
			for(int i = 0; i < children.getLength(); i++) {

				node = children.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE) {

					// A ClassNotFoundException inside loadClass surfaces as a
					// NoClassDefFoundError, which is an Error and not a GraphMLParseException.
					return ctx.readObject(ctx, node, nodeGraphicsClass == null ? (nodeGraphicsClass = loadClass("b.j.qr"))
					: nodeGraphicsClass);
				}
			}
		}

		return null;
	}

	public void setup(ReadHelper ctx) {
		// nop
	}
	
	/**
	 * This is empty, so this class never stores the object that readValue returns.
	 */
	protected void setValue(ReadHelper ctx, Object owner, Object nodeGraphics) {
		// do nothing
	}

	static Class nodeGraphicsClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
