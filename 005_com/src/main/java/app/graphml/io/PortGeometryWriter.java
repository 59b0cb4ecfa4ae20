/*
 * Writes the portgeometry part of a port realizer as a Geometry element in the graphml namespace,
 * leaving the geometry value itself to context.writeObject between startElement and endElement;
 * PortGeometrySerializer reads the same type name back.
 */
package app.graphml.io;

import app.canvas.DefaultLayoutConfiguration;
import app.graphml.io.write.GraphMLWriteException;
import app.graphml.io.write.GraphMLWriter;
import app.graphml.io.write.WriteContext;

public class PortGeometryWriter extends TypedRealizerSerializer {

	/**
	 * @inheritDoc
	 */
	protected String getTypeName() {
		return "portgeometry";
	}

	/**
	 * @inheritDoc
	 */
	protected void writeRealizer(final DefaultLayoutConfiguration settings,
			final GraphMLWriter writer, final WriteContext context)
			throws GraphMLWriteException {
		writer.startElement("Geometry", "http://www.yworks.com/xml/graphml");
		context.writeObject(settings.getGeometry());
		writer.endElement();
	}

}
