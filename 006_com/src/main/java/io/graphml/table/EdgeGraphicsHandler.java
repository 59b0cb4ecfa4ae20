/*
 * Reads an edge's graphics data entry from GraphML and installs the result as that edge's
 * realizer. isTypeElement accepts only entries typed "edgegraphics". readValue passes the first
 * child element to the context's object reader, using a target class loaded by name once and
 * cached statically, and setValue stores what was read.
 */
package io.graphml.table;

import app.io.graphml.input.GraphMLParseException;
import app.io.graphml.input.InputHandler;
import app.io.graphml.input.InputScope;
import app.io.graphml.input.ReadHelper;
import app.layout3.EdgeRealizer;
import app.layout3.RealizerGraph;
import app.linked.Edge;
import app.linked.Graph;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EdgeGraphicsHandler extends InputHandler {

	public EdgeGraphicsHandler() {
		super(InputScope.DEFAULT);
		setDefaultExists(false);
	}

	public boolean isTypeElement(Element e) {
		final NamedNodeMap attributes = e.getAttributes();
		String type = null;
		for(int i = 0; i < attributes.getLength(); i++) {
			Node n = attributes.item(i);
			// Only the attribute name is lowercased, so the value must match exactly; if several
			// attributes match, the last one wins.
			if("yfiles.type".equals(n.getNodeName().toLowerCase())) {
				type = n.getNodeValue();
			}
		}
		return type != null && "edgegraphics".equals(type);
	}

	protected Object readValue(ReadHelper ctx, Node node) throws GraphMLParseException {

		NodeList children = node.getChildNodes();
		if(children != null) {
			
			for(int i = 0; i < children.getLength(); i++) {

				node = children.item(i);
				// Text and comment children are skipped, so the first element child is read, and
				// with no element child the result is null.
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					return ctx.readObject(ctx, node, edgeGraphicsClass == null ? (edgeGraphicsClass = loadClass("b.j.dm"))
					: edgeGraphicsClass);
				}
			}
		}

		return null;
	}

	public void setup(ReadHelper ctx) {
		// do nothing
	}

	protected void setValue(ReadHelper ctx, Object owner, Object edgeGraphics) {

		Graph g = ctx.getGraph();
		Object o = ctx.getOwner();
		// The graph and edge come from the context, not from the owner argument, and any other
		// graph or owner type is ignored.
		if(g instanceof RealizerGraph && o instanceof Edge) {
			
			((RealizerGraph)g).setEdgeRealizer((Edge)o, (EdgeRealizer)edgeGraphics);
		}
	}

	static Class edgeGraphicsClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
