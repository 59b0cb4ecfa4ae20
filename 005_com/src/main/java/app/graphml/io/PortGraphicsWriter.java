/*
 * Writes the portgraphics part of a port realizer as a Graphics element in the graphml namespace
 * with configuration and selected attributes. PortGraphicsReader reads back these two attributes
 * and requires configuration.
 */
package app.graphml.io;

import app.canvas.DefaultLayoutConfiguration;
import app.graphml.io.write.GraphMLWriter;
import app.graphml.io.write.WriteContext;

public class PortGraphicsWriter extends TypedRealizerSerializer {

	/**
	 * @inheritDoc
	 */
	protected String getTypeName() {
		return "portgraphics";
	}

	/**
	 * @inheritDoc
	 */
	protected void writeRealizer(final DefaultLayoutConfiguration settings,
			final GraphMLWriter writer, final WriteContext context) {
		writer.startElement("Graphics", "http://www.yworks.com/xml/graphml");
		writer.writeAttribute("configuration", settings.getConfiguration());
		writer.writeAttribute("selected", settings.isSelected());
		writer.endElement();
	}

}
