package app.graphml.io;

import app.io.graphml.input.CreationContext;
import app.io.graphml.input.GraphMLParseException;
import app.io.graphml.input.GraphMLReadException;
import app.io.graphml.output.GraphMLWriteException;
import app.io.graphml.output.GraphMLWriter;
import app.io.graphml.output.WriteContext;
import app.canvas.EdgeRealizer;

import org.w3c.dom.Node;

/**
 * Reads and writes instances of a particular {@link EdgeRealizer} type.
 */
public interface EdgeRealizerSerializer {
  /**
   * Returns the custom serializer identifier string.
   *
   * @return the identifier for identifying the custom serializer.
   */
  public String getTypeName();

  /**
   * Provides a default namespace URI for serialization handled by
   * this serializer.
   */
  public String getNamespace();

  /**
   * The name of the root element for serialization handled by this serializer.
   */
  public String getElementName();


  /**
   * Returns the type of realizer managed by this instance.
   *
   * @return the type of realizer managed by this instance.
   */
  public Class getRealizerClass();


  /**
   * Reads additional data into the given edge realizer.
   *
   * @param element the edge realizer to configure
   * @param content the xml DOM
   * @param creationContext the current context
   *
   * @throws GraphMLParseException if some parsing error occurs.
   */
  public void readRealizer(EdgeRealizer element, Node content, CreationContext creationContext) throws GraphMLParseException;


  /**
   * Creates the proper realizer instance for the given content.
   *
   * @param content the xml DOM
   * @param creationContext the current context
   * @return the corresponding {@link EdgeRealizer} for the content or <code>null</code>
   * @throws GraphMLReadException if an error occurs
   * @throws GraphMLParseException if some parsing error occurs.
   */
  public EdgeRealizer readRealizerFromNode(Node content, CreationContext creationContext) throws GraphMLReadException, GraphMLParseException;

  /**
   * Writes attributes for the current
   * edge realizer.
   *
   * @param element      the edge realizer to write
   * @param current      the writer
   * @param context the current context
   */
  public void writeAttributes(EdgeRealizer element, GraphMLWriter current, WriteContext context);

  /**
   * Writes content for the current
   * edge realizer.
   *
   *
   * @param element      the edge realizer to write
   * @param current      the writer
   * @param context the current context
   *
   * @throws GraphMLWriteException if some writing error occurs.
   */
  public void writeContent(EdgeRealizer element, GraphMLWriter current, WriteContext context) throws GraphMLWriteException;


  /**
   * Tells if this serializer is able
   * to serialize the given EdgeRealizer instance.
   *
   * @param er given EdgeRealizer instance
   * @param context the current context
   * @return <code>true</code> iff this serializer can handle the specified EdgeRealizer on serialization.
   */
  public boolean canSerialize(EdgeRealizer er, WriteContext context);


  /**
   * Tells if this serializer is able
   * to deserialize the given Node instance.
   *
   * @param content given Node instance
   * @param creationContext the current context
   * @return <code>true</code> iff this serializer can handle the specified Node on deserialization.
   */
  public boolean canDeserialize(Node content, CreationContext creationContext);
}
