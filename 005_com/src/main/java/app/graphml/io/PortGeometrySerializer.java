/*
 * Reads the portgeometry part of a port realizer: the element goes to context.readValue, and the
 * result becomes the port's geometry only when it is a PortGeometry, so any other result is
 * dropped without an error. PortGeometryWriter writes under the same type name.
 */
package app.graphml.io;

import app.canvas.DefaultLayoutConfiguration;
import app.canvas.PortGeometry;
import app.graphml.io.parse.CreationContext;
import app.graphml.io.parse.GraphMLParseException;

import org.w3c.dom.Node;

public class PortGeometrySerializer extends AbstractGraphicsHandler {

	/**
	 * @inheritDoc
	 */
	public String getRealizerType() {
		return "portgeometry";
	}

	/**
	 * @inheritDoc
	 */
	public void parseRealizer(final DefaultLayoutConfiguration settings,
			final Node parent, final CreationContext context)
			throws GraphMLParseException {
		final Object readGeometry = context.readValue(parent);
		if (readGeometry instanceof PortGeometry) {
			settings.setGeometry((PortGeometry) readGeometry);
		}
	}

}
