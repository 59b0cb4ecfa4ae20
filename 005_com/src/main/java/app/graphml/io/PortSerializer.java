package app.graphml.io;

import app.canvas.Settings;
import app.graphml.io.parse.CreationContext;
import app.graphml.io.parse.GraphMLParseException;
import app.graphml.io.parse.UnknownElementException;
import app.graphml.io.write.GraphMLWriteException;
import app.graphml.io.write.GraphMLWriter;
import app.graphml.io.write.WriteContext;

import org.w3c.dom.Node;

/**
 * Handles one kind of port settings in both directions. matches and create are used with a
 * creation context when reading. accepts, writeInto and writeAttributes are used with a write
 * context when writing. The namespace, key name and element name identify the element this
 * serializer owns, and getJavaClass names the type it handles. An implementation should accept
 * what it writes and match what it reads, or data will not survive a round trip.
 */
public interface PortSerializer {

	/**
	 * The element namespace.
	 */
	public String getNamespace();

	/**
	 * The element key name.
	 */
	public String getKeyName();

	/**
	 * The element name.
	 */
	public String getElementName();

	/**
	 * Returns the java class supported by this serializer.
	 */
	public Class getJavaClass();

	/**
	 * Reads data from the given element and inserts them into the given
	 * component.
	 * 
	 * @param portSettings
	 *            The component settings to write to.
	 * @param parent
	 *            The element to read from.
	 * @param context
	 *            The read context
	 * @throws GraphMLParseException
	 *             in case of parsing errors
	 */
	public void readInto(final Settings portSettings, final Node parent,
			final CreationContext context) throws GraphMLParseException;

	/**
	 * Writes data from the given component into the given element.
	 * 
	 * @param portSettings
	 *            The component to write from.
	 * @param writer
	 *            The writer to write to
	 * @param context
	 *            The write context
	 * @throws GraphMLWriteException
	 *             in case of writing errors
	 */
	public void writeInto(final Settings portSettings,
			final GraphMLWriter writer, final WriteContext context)
			throws GraphMLWriteException;

	/**
	 * Writes data from the component as attributes into the given element
	 * writer.
	 * 
	 * @param portSettings
	 *            The component to write from.
	 * @param current
	 *            The writer for the current element
	 * @param context
	 *            The write context
	 */
	public void writeAttributes(final Settings portSettings,
			final GraphMLWriter current, final WriteContext context);

	/**
	 * Determines whether this reader accepts the given component.
	 * 
	 * @param portSettings
	 *            the settings implementation to check
	 * @param context
	 *            the write context
	 * @return <code>true</code> when this reader can handle the given
	 *         component, <code>false</code> otherwise
	 */
	public boolean accepts(final Settings portSettings,
			final WriteContext context);

	/**
	 * Determines whether this reader matches the given element.
	 * 
	 * @param root
	 *            the DOM node to check
	 * @param context
	 *            the creation context
	 * @return <code>true</code> when this reader can create a component for the
	 *         given element, <code>false</code> otherwise
	 */
	public boolean matches(final Node root, final CreationContext context);

	/**
	 * Creates the component from the given element.
	 * 
	 * @param root
	 *            the node whose data should be read
	 * @param context
	 *            the creation context
	 * @return the new component instance
	 */
	public Settings create(Node root, CreationContext context)
			throws UnknownElementException, GraphMLParseException;
}
