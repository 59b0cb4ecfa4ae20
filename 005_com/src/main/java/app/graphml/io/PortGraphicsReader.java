/*
 * Reads the portgraphics part of a port realizer from the attributes of a Graphics element, where
 * configuration is required and selected is optional.
 */
package app.graphml.io;

import app.canvas.DefaultLayoutConfiguration;
import app.graphml.io.parse.CreationContext;
import app.graphml.io.parse.GraphMLParseException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PortGraphicsReader extends AbstractGraphicsHandler {

	static Class configurationHandlerClass;

	/**
	 * @inheritDoc
	 */
	public String getRealizerType() {
		return "portgraphics";
	}

	/**
	 * @inheritDoc
	 */
	public void parseRealizer(final DefaultLayoutConfiguration settings,
			final Node parent, final CreationContext context)
			throws GraphMLParseException {

		final NamedNodeMap atts = parent.getAttributes();
		// A missing configuration attribute is a parse error, and selected is not read.
		final Node configAtt = atts.getNamedItem("configuration");
		if (configAtt == null) {
			throw new GraphMLParseException(
					"Missing attribute configuration for element Graphics.");
		}
		try {
			settings.setConfiguration(configAtt.getNodeValue());
		} catch (final IllegalArgumentException iae) {
			final PortConfigurationHandler h = (PortConfigurationHandler) context
					.getInstance(configurationHandlerClass == null
							? (configurationHandlerClass = loadClass("c.e.b.a.ax$a"))
							: configurationHandlerClass);
			if (h == null) {
				throw new GraphMLParseException("Unknown configuration "
						+ configAtt.getNodeValue(), iae);
			} else {
				h.applyConfiguration(settings, parent, context);
			}
		}
		// selected is read only after the configuration step succeeds; when it is absent the flag
		// is untouched, and any value other than "true" (ignoring case) gives false.
		final Node selAtt = atts.getNamedItem("selected");
		if (selAtt != null) {
			settings.setSelected(Boolean.valueOf(selAtt.getNodeValue())
					.booleanValue());
		}
	}

	/**
	 * Fallback for configuration names that setConfiguration does not accept; it receives the
	 * settings, the whole element and the context.
	 */
	public static interface PortConfigurationHandler {
		public void applyConfiguration(DefaultLayoutConfiguration settings,
				Node parent, final CreationContext context);
	}

	static Class loadClass(final String name) {
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
