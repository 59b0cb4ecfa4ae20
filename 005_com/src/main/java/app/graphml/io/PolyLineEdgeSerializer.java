/*
 * Reads and writes PolyLineEdge elements in the graphml namespace, adding the smoothed flag of a
 * BendStyle child to the bend handling inherited from EdgeSerializer. Both parseBends and
 * writeBends run the superclass step first and then cast the realizer to PolyLineEdgeRealizer, so
 * they must only receive realizers of that type, which getJavaClass reports through a lazily
 * loaded class.
 */
package app.graphml.io;

import app.canvas.EdgeRealizer;
import app.canvas.PolyLineEdgeRealizer;
import app.graphml.io.parse.CreationContext;
import app.graphml.io.parse.GraphMLParseException;
import app.graphml.io.write.GraphMLWriteException;
import app.graphml.io.write.GraphMLWriter;
import app.graphml.io.write.WriteContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Supports serializing and deserializing
 * {@link app.canvas.PolyLineEdgeRealizer} instances.
 */
public class PolyLineEdgeSerializer extends EdgeSerializer {

	/**
	 * {@link PolyLineEdgeRealizer} class.
	 */
	static Class polyLineClass;

	/**
	 * Returns the Element tag name this class supports.
	 */
	public String getTagName() {
		return "PolyLineEdge";
	}

	public String getNamespace() {
		return "http://www.yworks.com/xml/graphml";
	}

	/**
	 * Returns the java type this reader handles.
	 */
	public Class getJavaClass() {
		// The class is loaded on the first call and cached in the static field for all later
		// calls.
		return polyLineClass == null
				? (polyLineClass = loadClass("c.j.hh"))
				: polyLineClass;
	}

	public void parseBends(final EdgeRealizer realizer, final Node parent,
			final CreationContext context) throws GraphMLParseException {
		final boolean strip = NodeRealizerSerializer.enabled;
		super.parseBends(realizer, parent, context);
		final PolyLineEdgeRealizer polyLineSettings = (PolyLineEdgeRealizer) realizer;
		final NodeList list = parent.getChildNodes();
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				final Node child = list.item(i);
				final String localName = child.getLocalName();
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					// Only element children named BendStyle are used; a missing smoothed attribute
					// keeps the current flag, and by Boolean.valueOf any value other than "true"
					// (ignoring case) sets it to false.
					if ("BendStyle".equals(localName)) {
						final Node bendStyle = child.getAttributes()
								.getNamedItem("smoothed");
						if (bendStyle != null) {
							polyLineSettings.setSmoothed(Boolean.valueOf(
									bendStyle.getNodeValue()).booleanValue());
						}
					}
				}
				if (strip) {
					return;
				}
			}
		}
	}

	public void writeBends(final EdgeRealizer realizer,
			final GraphMLWriter writer, final WriteContext context)
			throws GraphMLWriteException {
		super.writeBends(realizer, writer, context);
		final PolyLineEdgeRealizer polyLineSettings = (PolyLineEdgeRealizer) realizer;
		// One BendStyle element carrying the current smoothed value is written after the
		// superclass has written its bends.
		writer.startElement("BendStyle", "http://www.yworks.com/xml/graphml")
				.writeAttribute("smoothed", polyLineSettings.isSmoothed())
				.endElement();
	}

	/**
	 * Converts a missing class into NoClassDefFoundError so that getJavaClass needs no checked
	 * exception.
	 */
	static Class loadClass(final String name) {
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
