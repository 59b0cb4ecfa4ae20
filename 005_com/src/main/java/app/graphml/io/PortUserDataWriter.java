/*
 * Writes a port's user data under the portuserdata type name through
 * UserDataSerializer.writeUserData, using the converter from getDataFactory, which defaults to
 * SerializerRegistry.getDefault and can be overridden; PortUserDataReader reads the same type name
 * back.
 */
package app.graphml.io;

import app.canvas.DefaultLayoutConfiguration;
import app.convert.Converter2;
import app.convert.SerializerRegistry;
import app.graphml.io.write.GraphMLWriteException;
import app.graphml.io.write.GraphMLWriter;
import app.graphml.io.write.WriteContext;

public class PortUserDataWriter extends TypedRealizerSerializer {

	/**
	 * @inheritDoc
	 */
	protected String getTypeName() {
		return "portuserdata";
	}

	/**
	 * @inheritDoc
	 */
	protected void writeRealizer(final DefaultLayoutConfiguration settings,
			final GraphMLWriter writer, final WriteContext context)
			throws GraphMLWriteException {
		UserDataSerializer.writeUserData(settings.getUserData(), context,
				writer, getDataFactory());
	}

	protected Converter2 getDataFactory() {
		return SerializerRegistry.getDefault();
	}
}
