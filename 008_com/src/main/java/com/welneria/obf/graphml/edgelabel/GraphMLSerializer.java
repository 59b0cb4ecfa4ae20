/*
 * Extends the GraphML base serializer with view-specific reading and writing: realizers for nodes
 * and edges, label models, ports, folder and group markers, and a shared resources section. The
 * constructor fills the registries: node and edge realizer serializers go into two front-inserted
 * lists, and element writers and element handlers are added after them. The protected hooks then
 * add parsers, output handlers, listeners and lookups for each read or write. On write, a
 * ResourceCollector gathers objects and ResourcesWriter emits them inside a Resources element. On
 * read, ResourcesHandler puts each Resource element into a ResourceCache, which deserializes it on
 * first request. Most extras apply only when the graph is a GraphView, and hierarchy handling only
 * when a HierarchyManager exists.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.diagram.AutoRotationSliderModel;
import com.welneria.obf.diagram.GenericNode;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.NodePort;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.diagram.PortLocationModel;
import com.welneria.obf.diagram.StyledEdge;
import com.welneria.obf.diagram.TableRealizer;
import com.welneria.obf.diagram.hierarchy.HierarchyManager;
import com.welneria.view.tablegroup.TableNodePainter;
import com.welneria.obf.graph.Edge;
import com.welneria.obf.graph.Graph;
import com.welneria.obf.graphml.BinaryCodec;
import com.welneria.obf.graphml.GraphMLSerializerBase;
import com.welneria.obf.graphml.KeyScope;
import com.welneria.obf.graphml.ValueEscaper;
import com.welneria.obf.graphml.input.ContentKind;
import com.welneria.obf.graphml.input.CreationProperties;
import com.welneria.obf.graphml.input.DeserializationContext;
import com.welneria.obf.graphml.input.DeserializationException;
import com.welneria.obf.graphml.input.ElementHandler;
import com.welneria.obf.graphml.input.ElementParser;
import com.welneria.obf.graphml.input.ElementReader;
import com.welneria.obf.graphml.input.ElementRecognizer;
import com.welneria.obf.graphml.input.NodeUtil;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseEvent;
import com.welneria.obf.graphml.input.ParseHelper;
import com.welneria.obf.graphml.input.ReadEvent;
import com.welneria.obf.graphml.input.ReadListener;
import com.welneria.obf.graphml.input.ReadSetup;
import com.welneria.obf.graphml.output.Attribute;
import com.welneria.obf.graphml.output.ElementKind;
import com.welneria.obf.graphlib.io.graphml.output.ElementWriter;
import com.welneria.obf.graphlib.io.graphml.output.GraphMLListener;
import com.welneria.obf.graphlib.io.graphml.output.GraphMLListenerAdapter;
import com.welneria.obf.graphml.output.KeyWriter;
import com.welneria.obf.graphml.output.OutputEvent;
import com.welneria.obf.graphml.output.OutputHandler;
import com.welneria.obf.graphml.output.SerializationException;
import com.welneria.obf.graphml.output.WriteConfiguration;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteEvent;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphml.output.WriteHandler;
import com.welneria.obf.graphml.output.WriteListener;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;
import com.welneria.obf.graphml.edgelabel.EdgeLabelCodec;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GraphMLSerializer extends GraphMLSerializerBase {

  /**
   * Adds per-write lookups on top of the base ones: a hierarchy WriteHandler when one can be
   * built, a fresh resource registry and the value escaper.
   */
  protected void addWriteContextHandlers(Graph graph, WriteConfiguration config) {
    super.addWriteContextHandlers(graph, config);
    WriteHandler hierarchyHandler = createGraphDeserializer(graph, config);
    // A null handler means the graph has no hierarchy, so no WriteHandler lookup is installed and
    // the base configuration stays in effect.
    if (hierarchyHandler != null) {
      config.setLookup(WriteHandler.class, hierarchyHandler);
    }
    // A new collector per call keeps resource ids numbered from 1 within one write. Its presence
    // as a lookup is also what lets addWriteHandlers attach the ResourcesWriter.
    config.setLookup(ResourceRegistry.class, new ResourceCollector());
    config.setLookup(ValueEscaper.class, new StringEscaper());
  }

  /**
   * Routes value escaping through EdgeLabelCodec in both directions. It is installed for writing
   * here and for reading in registerConfigurationHandlers, so text encoded on output is decoded by
   * the same codec on input.
   */
  private static class StringEscaper implements ValueEscaper {
    public String encode(String string, WriteContext context) {
      return EdgeLabelCodec.encode(string);
    }

    public String decode(String string, ParseContext context) {
      return EdgeLabelCodec.decode(string);
    }
  }

  /**
   * Builds a hierarchy-aware WriteHandler only for a GraphView whose HierarchyManager is present.
   * Any other graph gets null, which addWriteContextHandlers treats as no handler.
   */
  protected WriteHandler createGraphDeserializer(Graph graph, WriteConfiguration config) {
    if (graph instanceof GraphView) {
      HierarchyManager hierarchyManager = HierarchyManager.getInstance(graph);
      if (hierarchyManager != null) {
        return new HierarchyWriteHandler(hierarchyManager);
      }
    }
    return null;
  }

  /**
   * The serializer lists are filled before the writers and readers are added. The anonymous
   * writers and handlers read those lists each time they run, not at registration.
   */
  public GraphMLSerializer() {
    registerSerializers();
    registerWriters();
    registerReaders();
  }

  /**
   * Adds the view-specific element parsers after the base ones. Each parser claims an element only
   * if no earlier parser has already set a handler, so registration order decides which parser
   * wins when several could accept.
   */
  protected void addReadHandlers(Graph graph, ReadSetup setup) {
    super.addReadHandlers(graph, setup);

    if (graph instanceof GraphView) {
      // A new parser is built for every parse event, so no per-element state carries over from one
      // element to the next.
      setup.addElementParser(new ElementParser() {
        public void parse(ParseEvent event) {
          Element element = event.getElement();
          ScopedAttributeParser parser = new ScopedAttributeParser();
          // This parser claims only graph-scoped key elements whose attributes it accepts, and
          // only if the element is still unclaimed.
          if (!event.isHandled() && hasScope(element, KeyScope.GRAPH) && parser.accepts(element.getAttributes()))
            event.setHandler(parser);

        }
      });
      setup.addElementParser(new ElementParser() {
        public void parse(ParseEvent event) {
          Element element = event.getElement();
          DataParser parser = new DataParser();
          if (!event.isHandled() && parser.accepts(element))
            event.setHandler(parser);
        }
      });
      setup.addElementParser(new ElementParser() {
        public void parse(ParseEvent event) {
          Element element = event.getElement();
          NodeParser parser = new NodeParser();
          if (!event.isHandled() && parser.accepts(element))
            event.setHandler(parser);
        }
      });
      setup.addElementParser(new ElementParser() {
        public void parse(ParseEvent event) {
          // The view, property and port-data parsers are tried in this order inside one event.
          // Once one of them sets a handler, the later isHandled checks skip the rest.
          Graph2DView viewParser = new Graph2DView();
          if (!event.isHandled() && viewParser.accepts(event.getElement()))
            event.setHandler(viewParser);
          PropertyParser propertyParser = new PropertyParser();
          if (!event.isHandled() && propertyParser.accepts(event.getElement()))
            event.setHandler(propertyParser);
          PortDataParser portDataParser = new PortDataParser();
          if (!event.isHandled() && portDataParser.accepts(event.getElement()))
            event.setHandler(portDataParser);
        }
      });
    }
    // The resources parser is added for every graph type, not only GraphView, so a resources
    // section is recognised even in plain graphs.
    setup.addElementParser(new ElementParser() {
      public void parse(ParseEvent event) {
        Element element = event.getElement();
        ResourcesHandler handler = new ResourcesHandler();
        if (!event.isHandled() && handler.accepts(element))
          event.setHandler(handler);
      }
    });
  }

  /**
   * Attaches output handlers per key scope once the GraphML listener is configured. Node, edge and
   * port handlers are added only for a GraphView.
   */
  protected void addWriteHandlers(Graph graph, WriteConfiguration config) {
    super.addWriteHandlers(graph, config);

    if (graph instanceof GraphView) {
      config.addListener(new GraphMLListenerAdapter() {
        public void configure(GraphMLListener listener) {
          listener.addOutputHandler(new EdgeLabelWriterPlaceholder(), KeyScope.NODE);
        }
      });

      config.addListener(new GraphMLListenerAdapter() {
        public void configure(GraphMLListener listener) {
          listener.addOutputHandler(new EdgeGraphicsWriter(), KeyScope.EDGE);
        }
      });
      config.addListener(new GraphMLListenerAdapter() {
        public void configure(GraphMLListener listener) {
          // Three port handlers share the PORT scope, and each contributes its own key and data.
          listener.addOutputHandler(new PortGraphicsWriter(), KeyScope.PORT);
          listener.addOutputHandler(new PortGeometryWriter(), KeyScope.PORT);
          listener.addOutputHandler(new PortDataWriter(), KeyScope.PORT);
        }

      });
    }
    config.addListener(new GraphMLListenerAdapter() {
      public void configure(GraphMLListener listener) {
        // The ResourcesWriter is added only when a ResourceRegistry lookup exists, such as the
        // ResourceCollector set in addWriteContextHandlers. Without one there would be nothing to
        // emit.
        if (listener.getContext().lookup(ResourceRegistry.class) != null)
          listener.addOutputHandler(new ResourcesWriter(), KeyScope.GRAPHML);
      }
    });
  }

  /**
   * Adds element handlers for ports, realizers, the label models and tables, then four anonymous
   * handlers. Two of these use the default node and edge realizer serializers; the other two walk
   * the registered serializer lists.
   */
  private void registerReaders() {
    addElementHandler(new PortLocationModel.Serializer());
    addElementHandler(new RealizerCodec());
    addElementHandler(new RealizerCodec.Handler());

    addElementHandler(new EdgeLabelParser());
    addElementHandler(new EdgeLabelParser.RotatedDiscreteEdgeLabelParser());
    addElementHandler(new EdgeLabelParser.RotatedSliderEdgeLabelParser());
    addElementHandler(new EdgeLabelParser.SmartEdgeLabelParser());
    addElementHandler(new TableNodePainter.Reader());
    addElementHandler(new TableRealizer.Serializer());
    addElementHandler(new AutoRotationSliderModel.XmlSerializer());
    // Reads a node realizer with the default node realizer serializer and stores it as the result.
    addElementHandler(new ElementHandler() {
      public void handle(DeserializationContext context) throws DeserializationException {
        ParseContext parseContext = context.getParseContext();
        Node node = context.getNode();

        ParseHelper helper = new ParseHelper(parseContext);

        NodeRealizerSerializers serializer = DefaultNodeRealizerSerializer.getInstance();
        // By Java precedence this is (target type is NodeRealizer and IGNORE_UNKNOWN_REALIZERS is
        // set) or (the default serializer can read the node). The realizer is created when either
        // part holds.
        if (context.getTargetType() == NodeRealizer.class &&
                PropertyLookup.isSet(parseContext, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS") ||
                serializer.canRead(node, helper)) {

          // The realizer is created first, then installed on the current node, and only then
          // filled from the XML by read.
          NodeRealizer realizer = serializer.createRealizer(node, helper);

          Object item = parseContext.getCurrentObject();
          Graph graph = parseContext.getGraph();
          // The realizer is installed only for a Node in a GraphView and only when
          // SKIP_REALIZER_ASSIGNMENT is not set. Otherwise it is returned through the result
          // without replacing the node's current realizer.
          if (!PropertyLookup.isSet(helper, CodecFlags.SKIP_REALIZER_ASSIGNMENT) && (item instanceof com.welneria.obf.graph.Node) && (graph instanceof GraphView)) {
            com.welneria.obf.graph.Node graphNode = (com.welneria.obf.graph.Node) item;
            ((GraphView) graph).setRealizer(graphNode, realizer);
          }
          serializer.read(realizer, node, helper);
          context.setResult(realizer);
        }
      }
    });

    // Edge counterpart of the previous handler. It uses the default edge realizer serializer and
    // the EdgeKeys skip flag, and installs the realizer on the current Edge.
    addElementHandler(new ElementHandler() {
      public void handle(DeserializationContext context) throws DeserializationException {
        ParseContext parseContext = context.getParseContext();
        Node node = context.getNode();

        ParseHelper helper = new ParseHelper(parseContext);
        EdgeRealizerSerializers serializer = DefaultEdgeRealizerSerializer.getInstance();
        // The same precedence applies: (target is AbstractEdge and the ignore property is set) or
        // the default serializer can read the node.
        if (context.getTargetType() == AbstractEdge.class
                && PropertyLookup.isSet(parseContext, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS")
                || serializer.canRead(node, helper)) {
          AbstractEdge realizer = serializer.createRealizer(node, helper);

          Object item = parseContext.getCurrentObject();
          Graph graph = parseContext.getGraph();
          if (!PropertyLookup.isSet(helper, EdgeKeys.SKIP_REALIZER_ASSIGNMENT) && (item instanceof Edge) && (graph instanceof GraphView)) {
            Edge edge = (Edge) item;
            ((GraphView) graph).setRealizer(edge, realizer);
          }
          serializer.read(realizer, node, helper);
          context.setResult(realizer);
        }
      }
    });
    // Tries the registered node realizer serializers in list order and uses the first whose
    // canRead accepts the node. The break stops after one realizer is produced. If none accepts,
    // no result is set.
    addElementHandler(new ElementHandler() {
      public void handle(DeserializationContext context) throws DeserializationException {
        ParseContext parseContext = context.getParseContext();
        Node node = context.getNode();

        ParseHelper helper = new ParseHelper(parseContext);
        for (Iterator it = serializers.iterator(); it.hasNext(); ) {
          NodeRealizerSerializers serializer = (NodeRealizerSerializers) it.next();
          if (!serializer.canRead(node, helper))
            continue;
          NodeRealizer realizer = serializer.createRealizer(node, helper);
          Object item = parseContext.getCurrentObject();
          Graph graph = parseContext.getGraph();
          if (!PropertyLookup.isSet(helper, CodecFlags.SKIP_REALIZER_ASSIGNMENT) && (item instanceof com.welneria.obf.graph.Node) && (graph instanceof GraphView)) {
            com.welneria.obf.graph.Node graphNode = (com.welneria.obf.graph.Node) item;
            ((GraphView) graph).setRealizer(graphNode, realizer);
          }
          serializer.read(realizer, node, helper);
          context.setResult(realizer);
          break;
        }
      }
    });


    // Same first-match search over the edge realizer serializer list. A matching realizer is
    // installed on the current edge unless SKIP_REALIZER_ASSIGNMENT is set.
    addElementHandler(new ElementHandler() {
      public void handle(DeserializationContext context) throws DeserializationException {
        ParseContext parseContext = context.getParseContext();
        Node node = context.getNode();

        ParseHelper helper = new ParseHelper(parseContext);
        for (Iterator it = keySerializers.iterator(); it.hasNext(); ) {
          EdgeRealizerSerializers serializer = (EdgeRealizerSerializers) it.next();
          if (!serializer.canRead(node, helper))
            continue;
          AbstractEdge realizer = serializer.createRealizer(node, helper);
          Object item = parseContext.getCurrentObject();
          Graph graph = parseContext.getGraph();
          if (!PropertyLookup.isSet(helper, CodecFlags.SKIP_REALIZER_ASSIGNMENT) && (item instanceof Edge) && (graph instanceof GraphView)) {
            Edge edge = (Edge) item;
            ((GraphView) graph).setRealizer(edge, realizer);
          }
          serializer.read(realizer, node, helper);
          context.setResult(realizer);
          break;
        }
      }
    });
  }

  /**
   * Adds writers for ports, labels, tables and slider models, then four anonymous writers. Two use
   * the default realizer serializers; the other two search the registered lists.
   */
  private void registerWriters() {
    addElementWriter(new PortLocationModel.Serializer());
    addElementWriter(new NodeLabelWriter());
    addElementWriter(new NodeLabelWriter.Handler());

    addElementWriter(new EdgeLabelWriter());
    addElementWriter(new EdgeLabelWriter.RotatedDiscreteEdgeLabelWriter());
    addElementWriter(new EdgeLabelWriter.RotatedSliderEdgeLabelWriter());
    addElementWriter(new EdgeLabelWriter.SmartEdgeLabelWriter());
    addElementWriter(new TableNodePainter.Writer());

    addElementWriter(new TableRealizer.Serializer());
    addElementWriter(new AutoRotationSliderModel.XmlSerializer());

    // Writes a node realizer with the default serializer: start element with its name and
    // namespace, then attributes, then content, then the end element. Marking the event handled
    // tells later writers the item is done.
    addElementWriter(new ElementWriter() {
      public void write(WriteEvent event) throws WriteException {
        WriteContext context = event.getContext();
        Object item = event.getItem();
        if (item instanceof NodeRealizer) {
          NodeRealizer nodeRealizer = (NodeRealizer) item;
          XmlWriter writer = context.getWriter();
          NodeRealizerSerializers serializer = DefaultNodeRealizerSerializer.getInstance();
          if (serializer.canWrite(nodeRealizer, context)) {
            writer.writeStartElement(serializer.getElementName(), serializer.getNamespacePrefix(), serializer.getNamespaceURI());

            serializer.writeAttributes(nodeRealizer, writer, context);
            serializer.writeContent(nodeRealizer, writer, context);
            writer.writeEndElement();
            event.setHandled(true);
          }
        }
      }
    });

    // Edge counterpart of the default node realizer writer, limited to AbstractEdge items.
    addElementWriter(new ElementWriter() {
      public void write(WriteEvent event) throws WriteException {
        WriteContext context = event.getContext();
        Object item = event.getItem();
        if (item instanceof AbstractEdge) {
          AbstractEdge edgeRealizer = (AbstractEdge) item;
          XmlWriter writer = context.getWriter();
          EdgeRealizerSerializers serializer = DefaultEdgeRealizerSerializer.getInstance();
          if (serializer.canWrite(edgeRealizer, context)) {
            writer.writeStartElement(serializer.getElementName(), serializer.getNamespacePrefix(), serializer.getNamespaceURI());

            serializer.writeAttributes(edgeRealizer, writer, context);
            serializer.writeContent(edgeRealizer, writer, context);
            writer.writeEndElement();
            event.setHandled(true);
          }
        }
      }
    });

    // Picks the first node realizer serializer in list order whose canWrite accepts the realizer.
    // Because addSerializer inserts at the front, the most recently added one is tried first.
    addElementWriter(new ElementWriter() {
      public void write(WriteEvent event) throws WriteException {
        WriteContext context = event.getContext();
        Object item = event.getItem();
        if (item instanceof NodeRealizer) {
          NodeRealizer nodeRealizer = (NodeRealizer) item;
          XmlWriter writer = context.getWriter();

          for (Iterator it = serializers.iterator(); it.hasNext(); ) {
            NodeRealizerSerializers serializer = (NodeRealizerSerializers) it.next();
            if (serializer.canWrite(nodeRealizer, context)) {
              writer.writeStartElement(serializer.getElementName(), serializer.getNamespacePrefix(), serializer.getNamespaceURI());

              serializer.writeAttributes(nodeRealizer, writer, context);
              serializer.writeContent(nodeRealizer, writer, context);
              writer.writeEndElement();
              event.setHandled(true);
              break;
            }
          }
        }
      }
    });

    // Same first-match output over the edge serializer list. The break stops after one element is
    // written.
    addElementWriter(new ElementWriter() {
      public void write(WriteEvent event) throws WriteException {
        WriteContext context = event.getContext();
        Object item = event.getItem();
        if (item instanceof AbstractEdge) {
          AbstractEdge edgeRealizer = (AbstractEdge) item;
          XmlWriter writer = context.getWriter();

          for (Iterator it = keySerializers.iterator(); it.hasNext(); ) {
            EdgeRealizerSerializers serializer = (EdgeRealizerSerializers) it.next();
            if (serializer.canWrite(edgeRealizer, context)) {
              writer.writeStartElement(serializer.getElementName(), serializer.getNamespacePrefix(), serializer.getNamespaceURI());

              serializer.writeAttributes(edgeRealizer, writer, context);
              serializer.writeContent(edgeRealizer, writer, context);
              writer.writeEndElement();
              event.setHandled(true);
              break;
            }
          }
        }
      }
    });
  }

  /**
   * Sets up read-time lookups. A fresh ResourceCache serves resource references for this read.
   * Three configuration handlers cover nodes, edges and ports whose named configuration is not yet
   * registered. The escaper matches the one used for writing.
   */
  protected void registerConfigurationHandlers(Graph graph, ReadSetup setup) {
    super.registerConfigurationHandlers(graph, setup);
    // One cache per read, so resource ids from one document never resolve against another.
    setup.setLookup(ItemContext.class, new ResourceCache());
    setup.setLookup(ConfigurationParser.Handler.class, new ConfigurationParser.Handler() {
      public void handleConfiguration(Node node, GenericNode realizer, ParseContext context) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element element = (Element) node;
          // DOM getAttribute yields an empty string for a missing attribute, so the length check
          // skips elements that carry no configuration name.
          String configuration = element.getAttribute("configuration");
          if (configuration.length() > 0) {
            GenericNode.RealizerFactory factory = GenericNode.getFactory();
            // Only an unknown name is handled here. A name that is already registered is left for
            // the realizer's own reading.
            if (!factory.getAvailableConfigurations().contains(configuration)) {
              com.welneria.obf.util.Logger.log("Configuration " + configuration + " not found, substituting default configuration");
              // The default configuration is registered under the unknown name, so the name now
              // resolves in the factory and can be set on the realizer. Any later element with the
              // same name finds it already registered.
              factory.addConfiguration(configuration, factory.getDefaultConfiguration());
              realizer.setConfiguration(configuration);
            }
          }
        }
      }
    });
    // Same substitution for edge realizers, using the edge style registry.
    setup.setLookup(ShapeBase.ShapeConfigurationHandler.class, new ShapeBase.ShapeConfigurationHandler() {
      public void handleConfiguration(Node node, StyledEdge edgeRealizer, ParseContext context) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element element = (Element) node;
          String configuration = element.getAttribute("configuration");
          if (configuration.length() > 0) {
            StyledEdge.StyleRegistry edgeStyleFactory = StyledEdge.getFactory();
            if (!edgeStyleFactory.getAvailableConfigurations().contains(configuration)) {
              com.welneria.obf.util.Logger.log("Configuration " + configuration + " not found, substituting default configuration");
              edgeStyleFactory.addConfiguration(configuration, edgeStyleFactory.getDefaultConfiguration());
              edgeRealizer.setConfiguration(configuration);
            }
          }
        }
      }
    });
    // Same substitution for node ports, using the port configuration registry.
    setup.setLookup(Graph2DView.ConfigurationHandler.class, new Graph2DView.ConfigurationHandler() {
      public void handleConfiguration(NodePort port, Node node, ParseContext context) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element element = (Element) node;
          String configuration = element.getAttribute("configuration");
          if (configuration.length() > 0) {
            NodePort.PortConfigurationRegistry registry = NodePort.getFactory();
            if (!registry.getAvailableConfigurations().contains(configuration)) {
              com.welneria.obf.util.Logger.log("Configuration " + configuration + " not found, substituting default configuration");
              registry.addConfiguration(configuration, registry.getDefaultConfiguration());
              port.setConfiguration(configuration);
            }
          }
        }
      }
    });
    setup.setLookup(ValueEscaper.class, new StringEscaper());
  }

  /**
   * Extends the write context so that every node element of a graph with a HierarchyManager is
   * tagged as a folder or a group. It also installs FolderKeyHandler as the KeyWriter.
   */
  protected WriteConfiguration createWriteContext(Graph graph) {
    WriteConfiguration config = super.createWriteContext(graph);
    config.getEventSupport().addListener(new WriteListener() {
      public void handle(OutputEvent event) {
        HierarchyManager hierarchyManager = HierarchyManager.getInstance(event.getContext().getGraph());
        if (hierarchyManager != null) {
          Object item = event.getContext().getCurrentObject();
          if (item instanceof com.welneria.obf.graph.Node) {
            com.welneria.obf.graph.Node graphNode = (com.welneria.obf.graph.Node) item;
            if (hierarchyManager.isFolderNode(graphNode)) {
              // The folder-type attribute written here is the one the read listener in
              // createReadContext turns back into creation properties.
              event.getContext().getWriter().writeAttribute("yfiles.foldertype", "folder");
              if (CodecFlags.mode == 0) return;
            }
            if (hierarchyManager.isGroupNode(graphNode)) {
              // A node that is a group gets the value "group" in the same attribute.
              event.getContext().getWriter().writeAttribute("yfiles.foldertype", "group");
            }
          }
        }
      }
    });

    config.setLookup(KeyWriter.class, new FolderKeyHandler());
    return config;
  }

  /**
   * Writes an Image as PNG bytes, encoded as text, inside the current element. It is a stateless
   * singleton reached through getInstance.
   */
  static final class ImageSerializer implements ElementWriter {
    private static final ImageSerializer INSTANCE = new ImageSerializer();

    public static ImageSerializer getInstance() {
      return INSTANCE;
    }

    private ImageSerializer() {
    }

    /**
     * The PNG writer is taken from the writers ImageIO registers for the suffix png.
     */
    protected void writeImage(Image image, XmlWriter writer, WriteContext context) throws SerializationException {
      String value = null;

      //
      // Prepare the image writer and write the image contents.
      //
      ImageWriter imageWriter = (ImageWriter) ImageIO.getImageWritersBySuffix("png").next();
      if (imageWriter != null) {
        // Redraws the image into an ARGB buffer because ImageWriter writes a RenderedImage. The
        // alpha type keeps transparency. Width and height come from the image itself.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageOutputStream imageOutputStream = null;
        try {
          imageOutputStream = ImageIO.createImageOutputStream(os);
          imageWriter.setOutput(imageOutputStream);
          imageWriter.write(bufferedImage);
          byte[] bytes = os.toByteArray();
          // The PNG bytes are turned into text with BinaryCodec, and ImageDeserializer reverses
          // this with BinaryCodec.decode.
          value = BinaryCodec.encode(bytes);
        } catch (IOException e) {
          // setDefaultOutputProperties sets this flag to TRUE, so by default a failed encoding is
          // only logged and no text is written. Without the flag, the IOException is wrapped in a
          // SerializationException.
          if (PropertyLookup.isSet(context, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
            com.welneria.obf.util.Logger.log("Unable to encode image resource: " + e.getMessage());
            value = null;
          } else {
            throw new SerializationException("Error serializing image content", e);
          }
        } finally {
          // Close failures are swallowed so they cannot replace the encoded value or the exception
          // already thrown.
          try {
            if (imageOutputStream != null)
              imageOutputStream.close();
          } catch (IOException e) {
          }
        }
      }

      //
      // Append the encoded image as the element's text.
      //
      if (value != null) {
        writer.writeText(value);
      }
    }

    /**
     * Handles only Image items and leaves other items for later writers by not marking the event.
     */
    public void write(WriteEvent event) throws SerializationException {
      Object item = event.getItem();
      if (item instanceof Image) {
        writeImage((Image) item, event.getWriter(), event.getContext());
        event.setHandled(true);
      }
    }
  }

  /**
   * Adds a read listener that turns folder-type attributes into creation properties, attaches
   * created ports to node realizers, and binds source and target ports to edge realizers.
   */
  protected ReadSetup createReadContext(Graph graph) {
    ReadSetup setup = super.createReadContext(graph);
    setup.getEventSupport().addListener(new ReadListener() {
      // Runs on each node element before the node exists. The properties it sets tell node
      // creation whether to build a folder or a group node.
      public void onNodeElement(ReadEvent event) {
        CreationProperties properties = (CreationProperties) event.getContext().lookup(CreationProperties.class);
        if (properties != null) {
          String attribute = event.getElement().getAttribute("yfiles.foldertype");
          if ("folder".equals(attribute)) {
            properties.put("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE", Boolean.TRUE);
            if (CodecFlags.mode == 0) return;
          }
          if ("group".equals(attribute)) {
            properties.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.TRUE);
          }
        }
      }

      // After a node is created in a GraphView, ports collected under NODE_PORTS are added to that
      // node's realizer.
      public void onNodeCreated(ReadEvent event) {
        boolean flagSet = CodecFlags.mode != 0;
        ParseContext parseContext = event.getContext();
        if (parseContext.getGraph() instanceof GraphView) {
          CreationProperties properties = (CreationProperties) parseContext.lookup(CreationProperties.class);
          if (properties != null) {
            Object ports = properties.get("y.io.graphml.input.CreationPropertyKeys.NODE_PORTS");
            if (ports instanceof Collection) {
              Collection collection = (Collection) ports;
              // Nothing is done for a missing, non-collection or empty NODE_PORTS value.
              if (!collection.isEmpty()) {
                GraphView view = (GraphView) parseContext.getGraph();
                com.welneria.obf.graph.Node graphNode = (com.welneria.obf.graph.Node) parseContext.getCurrentObject();
                for (Iterator it = collection.iterator(); it.hasNext(); ) {
                  NodePort port = (NodePort) it.next();
                  // Only ports with no owner are added, so a port already attached to a realizer
                  // is not added a second time.
                  if (port.getOwner() == null) {
                    view.getRealizer(graphNode).addPort(port);
                    if (flagSet) return;
                  }
                }
              }
            }
          }
        }
      }

      // After an edge is created, binds the SOURCE_PORT and TARGET_PORT creation properties.
      // Inter-edges of a hierarchy are handled separately.
      public void onEdgeCreated(ReadEvent event) {
        boolean flagSet = CodecFlags.mode != 0;
        ParseContext parseContext = event.getContext();
        if (parseContext.getGraph() instanceof GraphView) {
          CreationProperties properties = (CreationProperties) parseContext.lookup(CreationProperties.class);
          if (properties != null) {
            GraphView gv = (GraphView) parseContext.getGraph();
            Edge edge = (Edge) parseContext.getCurrentObject();

            HierarchyManager hierarchyManager = gv.getHierarchyManager();
            Object sourcePort = properties.get("y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT");
            sourceBlock:
            if (sourcePort instanceof NodePort) {
              // The port is bound directly when there is no hierarchy, when the edge is not an
              // inter-edge, or when its real source is the edge's own source node.
              if (hierarchyManager == null || !hierarchyManager.isInterEdge(edge) || hierarchyManager.getRealSource(edge) == edge.source()) {
                ((NodePort) sourcePort).bindSourcePort(gv.getRealizer(edge));
                if (!flagSet) break sourceBlock;
              }
              // hierarchyManager is non-null here, since a null one would have matched the
              // condition above. The map is stored in the inter-edge data, keyed by the real
              // source node and holding the port, and is created on first use.
              Map sourcePortToEdge = (Map) hierarchyManager.getInterEdgeData(edge).getData("HierarchyManager.InterEdgeData.SOURCE_PORT");
              if (sourcePortToEdge == null) {
                sourcePortToEdge = new HashMap();
                hierarchyManager.getInterEdgeData(edge).setData("HierarchyManager.InterEdgeData.SOURCE_PORT", sourcePortToEdge);
              }
              sourcePortToEdge.put(hierarchyManager.getRealSource(edge), sourcePort);
            }
            Object targetPort = properties.get("y.io.graphml.input.CreationPropertyKeys.TARGET_PORT");
            if (targetPort instanceof NodePort) {
              // Same rule for the target end, comparing the real target with edge.target().
              if (hierarchyManager == null || !hierarchyManager.isInterEdge(edge) || hierarchyManager.getRealTarget(edge) == edge.target()) {
                ((NodePort) targetPort).bindTargetPort(gv.getRealizer(edge));
                if (!flagSet) return;
              }
              Map targetPortToEdge = (Map) hierarchyManager.getInterEdgeData(edge).getData("HierarchyManager.InterEdgeData.TARGET_PORT");
              if (targetPortToEdge == null) {
                targetPortToEdge = new HashMap();
                hierarchyManager.getInterEdgeData(edge).setData("HierarchyManager.InterEdgeData.TARGET_PORT", targetPortToEdge);
              }
              // Keyed by the real target node, so the port can be looked up for the hidden
              // endpoint rather than the visible one.
              targetPortToEdge.put(hierarchyManager.getRealTarget(edge), targetPort);
            }
          }
        }
      }
    });
    return setup;
  }

  /**
   * Chooses the node element reader for a GraphView: EdgeElementSerializer when a HierarchyManager
   * exists, NodeElementSerializer otherwise. Other graphs use the base reader.
   */
  protected ElementReader createNodeSerializer(ReadSetup setup, Graph graph) {
    if (graph instanceof GraphView) {

      HierarchyManager hierarchyManager = HierarchyManager.getInstance(graph);
      if (hierarchyManager != null)
        return new EdgeElementSerializer();
      else
        return new NodeElementSerializer();
    }
    return super.createNodeSerializer(setup, graph);
  }

  /**
   * Each add inserts at the front of its list, so the last registered serializer is tried first.
   * After this runs, the node list starts with ContainerSerializer, then TableSerializer, and ends
   * with NodeLabelSerializer. The edge list starts with ArrowSerializer.
   */
  protected void registerSerializers() {
    addSerializer(new NodeLabelSerializer());
    addSerializer(new NodeSerializer());
    addSerializer(new GroupNodeSerializer());
    addSerializer(new ConfigurationParser());
    addSerializer(new ShapeSerializer());
    addSerializer(new ImageNodeSerializer());
    addSerializer(new TableSerializer());
    addSerializer(new ContainerSerializer());

    addKeySerializer(new EdgeRealizerSerializer());
    addKeySerializer(new PortSerializer());
    addKeySerializer(new SpaceSerializer());
    addKeySerializer(new StyleSerializer());
    addKeySerializer(new ShapeBase());
    addKeySerializer(new ArrowSerializer());
  }

  /**
   * Turns on IGNORE_UNKNOWN_REALIZERS for output. ImageSerializer checks this flag to log an
   * encoding failure instead of throwing.
   */
  protected void setDefaultOutputProperties(Graph graph, WriteConfiguration config) {
    super.setDefaultOutputProperties(graph, config);
    config.setProperty("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
  }

  /**
   * Defaults for input: ignore unknown realizers, ignore resource errors, and ignore postprocessor
   * errors. ImageDeserializer checks IGNORE_RESOURCE_ERRORS to return null for an unreadable
   * image.
   */
  protected void setDefaultInputProperties(Graph graph, ReadSetup setup) {
    super.setDefaultInputProperties(graph, setup);
    setup.setProperty("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
    setup.setProperty("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS", Boolean.TRUE);
    setup.setProperty("y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS", Boolean.TRUE);
  }



  /**
   * Null is rejected up front. Front insertion gives the newest serializer precedence in the
   * first-match loops of the readers and writers.
   */
  public void addSerializer(NodeRealizerSerializers serializer) {
    if (serializer == null)
      throw new IllegalArgumentException("serializer may not be null");
    serializers.add(0, serializer);
  }

  /**
   * Same front insertion for the edge list. A serializer added later overrides earlier ones for
   * any realizer both can handle.
   */
  public void addKeySerializer(EdgeRealizerSerializers serializer) {
    if (serializer == null)
      throw new IllegalArgumentException("serializer may not be null");
    keySerializers.add(0, serializer);
  }

  /**
   * List.remove takes out only the first equal element and leaves the list unchanged if there is
   * none.
   */
  public void removeSerializer(NodeRealizerSerializers serializer) {
    serializers.remove(serializer);
  }

  public void removeKeySerializer(EdgeRealizerSerializers serializer) {
    keySerializers.remove(serializer);
  }

  /**
   * Node realizer serializers, kept newest first. LinkedList makes the front insertions in
   * addSerializer cheap.
   */
  private List serializers = new LinkedList();
  /**
   * Edge realizer serializers, also kept newest first and searched in order by the fourth reader
   * and writer.
   */
  private List keySerializers = new LinkedList();

  /**
   * Reads an embedded image from a text node and, outside headless mode, copies it into an image
   * compatible with the default screen. It is a singleton, so its cached graphics configuration is
   * shared by every use.
   */
  static final class ImageDeserializer implements ElementHandler {
    private static final ImageDeserializer INSTANCE = new ImageDeserializer();

    /**
     * The cached environment and configuration let later images skip looking up the screen device
     * again.
     */
    private GraphicsEnvironment graphicsEnvironment;
    private GraphicsConfiguration configuration;

    public static ImageDeserializer getInstance() {
      return INSTANCE;
    }

    private ImageDeserializer() {
    }

    /**
     * Decodes the node text with BinaryCodec and reads it with ImageIO. A null node gives null.
     */
    protected Object readImage(Node node, ParseContext parseContext) throws DeserializationException {
      if (node == null)
        return null;

      Image result = null;
      byte[] bytes = BinaryCodec.decode(node.getNodeValue());
      ByteArrayInputStream is = null;
      try {
        is = new ByteArrayInputStream(bytes);
        BufferedImage bufferedImage = ImageIO.read(is);
        //don't optimize images if the environment is headless
        if (GraphicsEnvironment.isHeadless())
          return bufferedImage;
        else {
          try {
            // If building the compatible copy fails for any reason, the failure is logged and the
            // raw decoded image is returned.
            result = createCompatibleImage(bufferedImage.getWidth(null), bufferedImage.getHeight(null), bufferedImage);
          } catch (Exception e) {
            com.welneria.obf.util.Logger.log("Creating optimized image failed, returning raw image IO image: " + e.getMessage());
            return bufferedImage;
          }
        }
      } catch (IOException e) {
        // With IGNORE_RESOURCE_ERRORS set, which setDefaultInputProperties does by default, a read
        // failure is logged and yields null. Otherwise it becomes a DeserializationException.
        String message = "Cannot load image from embedded location: " + e.getMessage();
        if (PropertyLookup.isSet(parseContext, "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {
          com.welneria.obf.util.Logger.log(message + ", ignoring");
          return null;
        } else {
          throw new DeserializationException(message, e);
        }
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException ignored) {
          }
        }
      }
      return result;
    }

    /**
     * Creates an image compatible with the default screen at the given size and with the source's
     * transparency, then draws the source into it.
     */
    protected Image createCompatibleImage(int width, int height, BufferedImage bufferedImage) {
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      // The configuration is looked up again on first use or when the local environment object
      // differs from the cached one. Otherwise the cached one is reused.
      if (graphicsEnvironment != env || configuration == null) {
        graphicsEnvironment = env;
        configuration =
                graphicsEnvironment.getDefaultScreenDevice().getDefaultConfiguration();
      }
      BufferedImage result =
              configuration.createCompatibleImage(width, height,
                      bufferedImage.getColorModel().getTransparency());
      Graphics2D g = (Graphics2D) result.getGraphics();
      try {
        // Clearing with a colour of alpha 0 makes the new image fully transparent before drawing,
        // so transparent source pixels stay transparent.
        g.setBackground(new Color(255, 255, 255, 0));
        g.clearRect(0, 0, width, height);
        g.drawImage(bufferedImage, 0, 0, null);
      } finally {
        // dispose runs in finally so the graphics context is released even if drawing throws.
        g.dispose();
      }
      return result;
    }

    /**
     * Only a text node is decoded. For any other node type no result is set.
     */
    public void handle(DeserializationContext context) throws DeserializationException {
      Node node = context.getNode();
      if (node.getNodeType() == Node.TEXT_NODE) {
        context.setResult(readImage(node, context.getParseContext()));
      }
    }
  }

  /**
   * Recognises the graphml-scoped data element whose type attribute is "resources" and copies its
   * Resource children into the read's ItemContext.
   */
  private static class ResourcesHandler implements ElementRecognizer {
    public static final String USE_EMBEDDED_RESOURCES = "useEmbeddedResources";

    public ContentKind getElementKind() {
      return ContentKind.RESOURCES;
    }

    public void begin(ParseContext context) {
    }

    /**
     * When CodecFlags.mode is 0, the scan compares attribute names in lower case and keeps the
     * value of the last matching one. The element is accepted only if that value equals
     * "resources" exactly.
     */
    public boolean accepts(Element element) {
      boolean flagSet = CodecFlags.mode != 0;
      NamedNodeMap attributes = element.getAttributes();
      String value = null;
      for (int i = 0; i < attributes.getLength(); i++) {
        Node node = attributes.item(i);
        boolean isType = "yfiles.type".equals(node.getNodeName().toLowerCase());
        if (flagSet) return isType;
        if (isType) {
          value = node.getNodeValue();
        }
        if (flagSet) break;
      }
      return ("resources".equals(value));
    }

    /**
     * Does nothing without an ItemContext lookup. Otherwise it finds the first Resources child in
     * the expected namespace and registers each Resource element under its id.
     */
    public void readResources(ParseContext context, Node node) {
      boolean flagSet = CodecFlags.mode != 0;
      ItemContext itemContext = (ItemContext) context.lookup(ItemContext.class);
      if (itemContext != null) {
        //locate the Resources section
        Node resourcesNode = null;
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
          Node child = node.getChildNodes().item(i);
          if (flagSet) break;
          if (child.getNodeType() == Node.ELEMENT_NODE) {
            if ("Resources".equals(child.getLocalName()) && "http://www.yworks.com/xml/graphml".equals(child.getNamespaceURI())) {
              // Only the first matching Resources child is used, because the loop stops here.
              resourcesNode = child;
              break;
            }
          }
        }
        Node realElement = null;
        if (resourcesNode != null) {
          NodeList nl = resourcesNode.getChildNodes();
          for (int j = 0; j < nl.getLength(); j++) {
            Node child = nl.item(j);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
              if ("Resource".equals(child.getLocalName()) && "http://www.yworks.com/xml/graphml".equals(child.getNamespaceURI())) {
                Node attr = child.getAttributes().getNamedItem("id");
                // Each Resource is stored unparsed. ResourceCache deserializes it only when it is
                // first requested, and a repeated id replaces the earlier entry.
                itemContext.putResource(attr.getNodeValue(), child);
              }
            }
            if (flagSet) break;
          }
        }
      }
    }
  }

  /**
   * Writes the resources section as one complex data element on the graphml element. Its key
   * carries the type "resources" and for="graphml", which ResourcesHandler matches when reading.
   */
  private static class ResourcesWriter implements OutputHandler {
    public ElementKind getKind() {
      return ElementKind.COMPLEX;
    }

    public Collection getKeyAttributes() {
      Collection attributes = new ArrayList();
      attributes.add(new Attribute("yfiles.type", null, "resources"));
      attributes.add(new Attribute("for", null, "graphml"));
      return attributes;
    }

    public Collection getDataAttributes() {
      return new ArrayList();
    }

    /**
     * With no default value, writeValue always runs and the Resources element is always written,
     * even when it ends up empty.
     */
    public boolean hasDefaultValue(WriteContext context) {
      return false;
    }

    /**
     * Opens the Resources element and lets the registry write every collected entry inside it. The
     * element is closed even when no registry is found.
     */
    public void writeValue(WriteContext context) throws WriteException {
      XmlWriter writer = context.getWriter();
      writer.writeStartElement("Resources", "http://www.yworks.com/xml/graphml");
      ResourceRegistry registry = (ResourceRegistry) context.lookup(ResourceRegistry.class);
      if (registry != null) {
        registry.writeResources(context, writer);
      }
      writer.writeEndElement();
    }

    public void writeKeyContent(WriteContext context) {
    }
  }

  /**
   * Collects the objects to write in the resources section. Each object is registered once, given
   * a sequential id, and kept in registration order.
   */
  private static class ResourceCollector implements ResourceRegistry {
    private int nextId;
    /**
     * Maps each resource object to its entry, using equals and hashCode, so equal objects share
     * one entry.
     */
    private HashMap entries = new HashMap();
    private List order = new LinkedList();

    public ResourceEntry register(Object resource, ElementWriter writer) {
      return register(resource, writer, null);
    }

    /**
     * A resource already registered returns its existing entry, and the writer and key of the new
     * call are ignored. Otherwise a new entry is created, stored and appended.
     */
    public ResourceEntry register(Object resource, ElementWriter writer, String key) {
      if (isRegistered(resource)) {
        return (ResourceEntry) entries.get(resource);
      } else {
        // Pre-increment gives ids that start at 1: the first resource gets "1" and the second "2".
        // Re-registering the first still returns "1".
        nextId++;
        String entryId = String.valueOf(nextId);
        ResourceEntryImpl entry = new ResourceEntryImpl(entryId, key, writer, resource);
        entries.put(resource, entry);
        order.add(entry);
        return entry;
      }
    }

    /**
     * Returns the live list in registration order; writeResources reads it while more entries may
     * be added.
     */
    public Collection getResources() {
      return order;
    }

    public boolean isRegistered(Object resource) {
      return entries.containsKey(resource);
    }

    /**
     * Writes one Resource element per entry with its id and optional type. The content comes from
     * the entry's writer or, when there is none, from context.serialize.
     */
    public void writeResources(WriteContext context, XmlWriter writer) throws WriteException {
      boolean flagSet = CodecFlags.mode != 0;
      int written = 0;
      // writing a resource may register further resources, so continue on a fresh copy until none are left
      outer:
      while (written < order.size()) {
        // Each pass iterates a copy that starts after the entries already written, so entries
        // registered while writing are picked up by the next pass. Example: with two entries,
        // writing the second registers a third. The pass ends with written equal to 2 while the
        // list holds 3, so a new pass writes the third.
        Iterator iter = new LinkedList(order).listIterator(written);
        while (iter.hasNext()) {
          ResourceEntry resourceEntry = (ResourceEntry) iter.next();
          ElementWriter handler = resourceEntry.getWriter();
          writer.writeStartElement("Resource", "http://www.yworks.com/xml/graphml");
          writer.writeAttribute("id", resourceEntry.getId());
          String type = resourceEntry.getType();
          if (flagSet) return;
          // The type attribute is written only for a non-empty key. A null or empty key leaves it
          // out.
          if (type != null && type.length() > 0)
            writer.writeAttribute("type", type);
          if (handler != null) {
            handler.write(new WriteEvent(this, context, resourceEntry.getResource()));
            if (flagSet) context.serialize(resourceEntry.getResource());
          } else {
            context.serialize(resourceEntry.getResource());
          }
          writer.writeEndElement();
          written++;
          if (flagSet) break outer;
        }
      }
    }

    /**
     * Immutable record of one registered resource. The key passed at registration is exposed as
     * its type.
     */
    private static class ResourceEntryImpl implements ResourceEntry {
      private String id;
      private ElementWriter handler;
      private String key;
      private Object resource;

      public String getType() {
        return key;
      }

      public ResourceEntryImpl(String entryId, String key, ElementWriter handler, Object resource) {
        this.resource = resource;
        this.id = entryId;
        this.handler = handler;
        this.key = key;
      }

      public String getId() {
        return id;
      }

      public ElementWriter getWriter() {
        return handler;
      }

      public Object getResource() {
        return resource;
      }
    }


  }

  /**
   * Read-side store of Resource elements by id. Each element is deserialized on first request and
   * the result is kept for later calls.
   */
  private static class ResourceCache implements ItemContext {
    private HashMap entries = new HashMap();

    /**
     * Returns null for an unknown id. Otherwise it loads the value once and then returns the
     * cached value.
     */
    public Object getResource(String resourceId, ElementHandler handler, Class requiredType, ParseContext parentContext) throws DeserializationException {
      CachedResource result = (CachedResource) entries.get(resourceId);
      if (result == null)
        return null;
      if (!result.loaded) {
        Node resolved = NodeUtil.resolve(result.node);
        // An unresolvable node yields null and leaves the entry unloaded, so a later request tries
        // to resolve it again.
        if (resolved == null) {
          result.value = null;
          return null;
        }
        // With a handler, the value comes from the handler's result; if the handler sets none, the
        // value stays null and is still marked loaded. Without a handler, the parent context
        // deserializes the node to the required type.
        if (handler != null) {
          DeserializationContext context =
                  new DeserializationContext(this, parentContext, resolved, requiredType);
          handler.handle(context);
          if (context.hasResult()) {
            result.value = context.getResult();
            if (CodecFlags.mode != 0) {
              result.value = parentContext.deserialize(parentContext, resolved, requiredType);
            }
          }
        } else
          result.value = parentContext.deserialize(parentContext, resolved, requiredType);
        result.loaded = true;
      }
      return result.value;
    }

    /**
     * Putting an id again replaces the entry with a new unloaded one, so any value already cached
     * for that id is dropped.
     */
    public void putResource(String resourceId, Node node) {
      CachedResource entry = new CachedResource();
      entry.node = node;
      entries.put(resourceId, entry);
    }

    /**
     * Holds the raw node, the cached value, and whether loading has already been done.
     */
    private static class CachedResource {
      private Object value;
      private Node node;
      private boolean loaded;
    }
  }

  static final String yfilesExtNamespace = "y.io.graphml.graph2d.Graph2DConstants.YFILES_EXT_NS";


}
