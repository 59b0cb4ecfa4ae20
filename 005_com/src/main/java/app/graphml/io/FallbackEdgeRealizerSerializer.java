package app.graphml.io;

import app.io.graphml.input.CreationContext;
import app.io.graphml.input.GraphMLParseException;
import app.io.graphml.output.GraphMLWriteException;
import app.io.graphml.output.GraphMLWriter;
import app.io.graphml.output.WriteContext;
import app.graph.GraphObject;
import app.util.Logger2;
import app.canvas.EdgeRealizer;
import app.canvas.Overlay;

import org.w3c.dom.Node;

/**
 * Fall-back serializer for unknown edge realizers.
 */
public final class FallbackEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {

  private static final FallbackEdgeRealizerSerializer INSTANCE = new FallbackEdgeRealizerSerializer();

  private FallbackEdgeRealizerSerializer() {
    // singleton
  }

  public static FallbackEdgeRealizerSerializer getInstance() {
    return INSTANCE;
  }


  /**
   * Overrides {@link EdgeRealizerSerializer#getTypeName()}.
   */
  public String getTypeName() {
    return "FallbackEdgeRealizer";
  }

  /**
   * Overrides {@link EdgeRealizerSerializer#getNamespace()}.
   */
  public String getNamespace() {
    return "http://www.yworks.com/xml/graphml";

  }

  /**
   * Overrides {@link EdgeRealizerSerializer#getRealizerClass()}.
   */
  public Class getRealizerClass() {
     // No concrete realizer type, since this serializer stands in for unknown ones.
     return null;
  }


  /**
   * Logs the unknown element and delegates to the default implementation.
   */
  public void readRealizer(final EdgeRealizer element, final Node content, final CreationContext creationContext) throws GraphMLParseException {
    Logger2.log((Object) ("Using FallbackEdgeRealizerSerializer for unknown element " + content.getNamespaceURI() + ":" + content.getLocalName()));
    super.readRealizer(element, content, creationContext);
  }

  /**
   * Overrides {@link AbstractEdgeRealizerSerializer#writeContent(EdgeRealizer, GraphMLWriter, WriteContext)}.
   * Writes a comment stating that a fall-back serializer has been used for an unknown realizer.
   */
  public void writeContent(final EdgeRealizer element, final GraphMLWriter current, final WriteContext context) throws GraphMLWriteException {
    // The comment is written after the regular content, so it appears at the end of the element.
    super.writeContent(element, current, context);
    current.writeComment("FallbackEdgeRealizerSerializer for unknown EdgeRealizer " + element.getClass());
    Logger2.log((Object) ("Using FallbackEdgeRealizerSerializer for unknown EdgeRealizer " + element.getClass()));
  }

  /**
   * Returns <code>true</code> only if unknown realizers are to be ignored in the given context.
   */
  public boolean canSerialize(final EdgeRealizer er, final WriteContext context) {
    // The fall-back is only used for writing when unknown realizers are to be ignored. Otherwise
    // unknown realizers are not serialized by this class.
    return ContextProperties.isEnabled(context, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
  }

  /**
   * Overrides {@link AbstractEdgeRealizerSerializer#readRealizerFromNode(Node, CreationContext)}.
   * Uses a copy of the graph's default edge realizer if available.
   */
  public EdgeRealizer readRealizerFromNode(final Node content, final CreationContext creationContext) throws GraphMLParseException {
    GraphObject edge = creationContext.getGraph();
    // A copy is taken so the parsed edge does not share state with the graph's default realizer.
    if (edge instanceof Overlay) {
      return ((Overlay) edge).getDefaultEdgeRealizer().createCopy();
    } else {
      return super.readRealizerFromNode(content, creationContext);
    }
  }
}
