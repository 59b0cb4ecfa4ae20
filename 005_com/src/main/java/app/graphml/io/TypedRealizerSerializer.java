package app.graphml.io;

import app.io.graphml.output.BaseSerializer;
import app.io.graphml.output.GraphMLWriteException;
import app.io.graphml.output.GraphMLWriter;
import app.io.graphml.output.Property;
import app.io.graphml.output.WriteContext;
import app.canvas.DefaultLayoutConfiguration;

import java.util.Collection;

/**
 * Base serializer that adds a <code>yfiles.type</code> property identifying the realizer type.
 */
public abstract class TypedRealizerSerializer extends BaseSerializer {

  /**
   * Creates a new instance.
   */
  protected TypedRealizerSerializer() {
  }

  /**
   * Appends a {@link Property} holding the value of {@link TypedRealizerSerializer#getTypeName()}
   * so that the realizer type is known upon de-serialization.
   *
   * @return the properties managed by this IO
   */
  public Collection getProperties() {
    // Adds to the collection the superclass returned, so the type property is appended after the
    // base properties.
    Collection properties = super.getProperties();
    // The type name lets the reader choose a matching serializer for the realizer.
    properties.add(new Property("yfiles.type", null, getTypeName()));
    return properties;
  }

  /**
   * Implemented by descendant classes to identify a specific realizer.
   *
   * @return the type of the realizer implementation to identify a matching IO.
   */
  protected abstract String getTypeName();

  /**
   * The default implementation returns the value parameter.
   *
   * @see BaseSerializer#deserializeValue
   */
  protected Object deserializeValue(final WriteContext context, final Object value)
          throws GraphMLWriteException {
    return value;
  }

  /**
   * Writes the given value if it is a realizer.
   *
   * @see BaseSerializer#writeValue
   */
  protected void writeValue(final WriteContext context, final Object value) throws GraphMLWriteException {
    // Values that are not this realizer type are silently not written.
    if (value instanceof DefaultLayoutConfiguration) {
      writeRealizer((DefaultLayoutConfiguration) value, context.getWriter(), context);
    }
  }

  /**
   * Implemented by descendant classes to write the realizer.
   *
   * @param realizer the realizer to be serialized
   * @param current the writer for the current XML element
   * @param context the current context
   * @throws GraphMLWriteException if some writing error occurs.
   */
  protected abstract void writeRealizer(DefaultLayoutConfiguration realizer, GraphMLWriter current,
                                    WriteContext context)
          throws GraphMLWriteException;
}
