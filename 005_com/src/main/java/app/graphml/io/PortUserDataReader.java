/*
 * Reads the portuserdata part of a port realizer through UserDataSerializer.readUserData,
 * converting values with the converter from getDataFactory; a null result leaves the port's
 * existing user data in place. Subclasses can override getDataFactory to use another converter
 * than the default SerializerRegistry.
 */
package app.graphml.io;

import app.canvas.DefaultLayoutConfiguration;
import app.convert.Converter2;
import app.convert.SerializerRegistry;
import app.graphml.io.parse.CreationContext;
import app.graphml.io.parse.GraphMLParseException;

import org.w3c.dom.Node;

public class PortUserDataReader extends AbstractGraphicsHandler {

	/**
	 * @inheritDoc
	 */
	public String getRealizerType() {
		return "portuserdata";
	}

	/**
	 * @inheritDoc
	 */
	public void parseRealizer(final DefaultLayoutConfiguration settings,
			final Node parent, final CreationContext context)
			throws GraphMLParseException {
		final Object userData = UserDataSerializer.readUserData(parent, context,
				getDataFactory());
		if (userData != null) {
			settings.setUserData(userData);
		}
	}

	protected Converter2 getDataFactory() {
		return SerializerRegistry.getDefault();
	}
}
