/*
 * Handles node realizers that no specific serializer covers. On read, it logs the unknown
 * element's namespace and local name, then defers to the base parsing. On write, it emits the base
 * content followed by an XML comment naming the realizer's runtime class. One shared instance is
 * reached through getInstance, since the constructor is private, and new realizers are copied from
 * the graph's default node realizer when the graph is an Overlay.
 */
package app.graphml.io;

import c.e.b.b.CreationContext;
import c.e.b.b.GraphMLParseException;
import c.e.b.output.GraphMLWriteException;
import c.e.b.output.GraphMLWriter;
import c.e.b.output.WriteContext;
import c.graph.GraphObject;
import app.canvas.Overlay;
import app.canvas.Settings;
import c.util.Logger;

import org.w3c.dom.Node;

public final class FallbackNodeRealizerSerializer extends NodeRealizerSerializer {

    private static final FallbackNodeRealizerSerializer INSTANCE = new FallbackNodeRealizerSerializer();

    private FallbackNodeRealizerSerializer() {
    }

    public static FallbackNodeRealizerSerializer getInstance() {
        return INSTANCE;
    }

    public String getRealizerName() {
        return "FallbackNodeRealizer";
    }

    public String getNamespaceUri() {
        return "http://www.yworks.com/xml/graphml";
    }

    public Class getRealizedClass() {
        return null;
    }

    public void parseRealizer(final Settings nodeRealizer, final Node node, final CreationContext creationContext) throws GraphMLParseException {
        Logger.log((Object) ("Using FallbackNodeRealizerSerializer for unknown element " + node.getNamespaceURI() + ":" + node.getLocalName()));
        super.parseRealizer(nodeRealizer, node, creationContext);
    }

    public void writeContent(final Settings nodeRealizer, final GraphMLWriter graphMLWriter, final WriteContext writeContext) throws GraphMLWriteException {
        // Base content is written first, so the comment follows it inside the same element.
        super.writeContent(nodeRealizer, graphMLWriter, writeContext);
        graphMLWriter.writeComment("FallbackNodeRealizerSerializer for unknown NodeRealizer " + nodeRealizer.getClass());
        Logger.log((Object) ("Using FallbackNodeRealizerSerializer for unknown NodeRealizer " + nodeRealizer.getClass()));
    }

    /**
     * True only when the write context enables the option to ignore unknown realizers; the
     * decision is left entirely to SerializationUtils.
     */
    public boolean ignoresUnknownRealizers(final Settings nodeRealizer, final WriteContext writeContext) {
        return SerializationUtils.isWriteOptionEnabled(writeContext, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
    }

    public Settings createRealizer(final Node node, final CreationContext creationContext) throws GraphMLParseException {
        final GraphObject graph = creationContext.getGraph();
        // Any other graph type falls back to the base class's creation.
        if (graph instanceof Overlay) {
            return ((Overlay) graph).getDefaultNodeRealizer().createCopy();
        }
        return super.createRealizer(node, creationContext);
    }
}
