/*
 * Extends GraphMLSerializer to configure GraphML input and output, registering default node and
 * edge descriptors in the yworks namespace at construction. On input it records yfiles.foldertype
 * as creation properties, and it hands node and nodegraphics elements that no other reader has
 * claimed to NodeSerializer or NodeGraphicsReader. On output it registers a node data service from
 * NodeDataFactory. A folder writer then uses that service to write foldertype="group" for non-leaf
 * nodes, which the input side reads back as IS_GROUP_NODE. Edge and node graphics writers are
 * added only for DecodeContext graphs.
 */
package app.graphml.yfiles;

import graphml.io.ElementType;
import graphml.io.GraphMLSerializer;
import c.e.b.b.DefaultsProvider;
import c.e.b.b.ElementCreator;
import c.e.b.b.ElementData;
import c.e.b.b.ElementHandler;
import c.e.b.b.ElementInfo;
import c.e.b.b.NodeDataReader;
import c.e.b.b.NodeDataReaderBase;
import c.e.b.b.ParseContext;
import c.e.b.b.f;
import c.e.b.d.FolderWriter;
import c.e.b.d.FolderWriterBase;
import c.e.b.d.WriteContext;
import c.e.b.d.WriteEvent;
import c.e.b.d.WriteSetup;
import c.e.b.d.WriterDefaults;
import c.e.b.d.WriterFactory;
import c.e.b.d.WriterRegistry;
import c.e.b.d.n;
import app.layout.DecodeContext;
import c.graph.GraphObject;
import c.graph.Node2;

import org.w3c.dom.Element;

public class YGraphMLSupport extends GraphMLSerializer
{
  /**
   * Results go into the property map found in the parse context under its class key; without such
   * a map nothing is recorded. A foldertype of "folder" sets IS_FOLDER_NODE and "group" sets
   * IS_GROUP_NODE, while any other or absent value sets neither.
   */
  private static class FolderTypeReader extends NodeDataReaderBase
  {
    public void handleData(ElementData data)
    {
      f results = (f)data.getContext().lookup(propertyMapClass == null ? (propertyMapClass = loadClass("c.e.b.b.f")) : propertyMapClass);
      
      if (results != null) {
        String foldertype = data.getElement().getAttribute("yfiles.foldertype");
        boolean isSet = "folder".equals(foldertype);
        if (isSet) {
          results.put("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE", Boolean.TRUE);
          if (!stopFlag) return;
        }
        isSet = "group".equals(foldertype);
        if (isSet) {
          results.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.TRUE);
        }
      }
    }
  }

  /**
   * This relies on the service that configureServices registers under the same cached class key.
   * If that lookup returns null, or the current object is not a Node2, no attribute is written.
   */
  private static class GroupFolderMarker extends FolderWriterBase
  {
    public void handleWrite(WriteEvent event)
    {
      WriteContext context = event.getContext();
      n nodeDataWriter = (n)context.lookup(YGraphMLSupport.nodeTypeClass == null ? (YGraphMLSupport.nodeTypeClass = YGraphMLSupport.loadClass("c.e.b.d.n")) : YGraphMLSupport.nodeTypeClass);
      
      if (nodeDataWriter != null) {
        Object subject = context.getCurrentObject();
        if (subject instanceof Node2) {
          // nodes that are not written as plain nodes are marked as groups
          boolean isGroup = !nodeDataWriter.isLeafNode(context, (Node2)subject);
          if (isGroup) {
            context.getWriter().setAttribute("yfiles.foldertype", "group");
          }
        }
      }
    }
  }

  /**
   * Instances are registered both as input and as output defaults, describing a DefaultEdge
   * element in the yworks namespace with no prefix.
   */
  private static final class DefaultEdgeInfo extends EdgeDefaultsBase
  {
    public String getName() {
      return "DefaultEdge";
    }
    public String getNamespace() {
      return "http://www.yworks.com/xml/graphml";
    }
    public String getPrefix() {
      return null;
    }
  }
  private static final class DefaultNodeInfo extends NodeDefaultsBase {
    public String getName() {
      return "DefaultNode";
    }
    public String getNamespace() {
      return "http://www.yworks.com/xml/graphml";
    }
    public String getPrefix() {
      return null;
    }
  }

  /**
   * Both class keys are resolved lazily and shared. nodeTypeClass must be the same key for the
   * registration in configureServices and for the lookup in GroupFolderMarker.
   */
  static Class nodeTypeClass;
  static Class propertyMapClass;
  public static boolean stopFlag;

  /**
   * Output defaults are registered before input defaults, and each registration uses fresh
   * descriptor instances.
   */
  public YGraphMLSupport() {
    registerOutputDefaults();
    registerInputDefaults();
  }

  protected void configureDataReaders(GraphObject graph, ParseContext context) {
    super.configureDataReaders(graph, context);
    NodeDataReader nodeDataReader = createNodeCreator(graph, context);
    // An override of createNodeCreator can return null to leave the foldertype reader out.
    if (nodeDataReader != null)
      context.getDataReaders().addDataReader(nodeDataReader);
  }

  protected NodeDataReader createNodeCreator(GraphObject graph, ParseContext context)
  {
    return new FolderTypeReader();
  }

  protected ElementCreator createElementCreator(ParseContext context, GraphObject graph) {
    ElementCreator creator = super.createElementCreator(context, graph);
    // The element creator is wrapped only when ConditionalNodeWrapper.appliesTo accepts the graph;
    // otherwise the inherited creator is used unchanged.
    if (ConditionalNodeWrapper.appliesTo(graph)) {
      creator = new ConditionalNodeWrapper(creator);
    }
    return creator;
  }

  protected void configureElementHandlers(GraphObject graph, ParseContext context) {
    super.configureElementHandlers(graph, context);
    // The graphics handler is added before the node handler. Each handler creates a new reader for
    // every element, but it assigns that reader only when no reader is set yet and the element
    // matches.
    if ((graph instanceof DecodeContext)) {
      context.addElementHandler(createNodeGraphicsHandler());
      context.addElementHandler(createNodeHandler());
    }
  }

  protected ElementHandler createNodeHandler()
  {
    return new ElementHandler()
    {
      public void handle(ElementInfo info) {
        Element element = info.getElement();
        NodeSerializer providerImpl = new NodeSerializer();
        if ((!info.hasReader()) && (providerImpl.accepts(element)))
          info.setReader(providerImpl);
      }
    };
  }

  protected ElementHandler createNodeGraphicsHandler()
  {
    return new ElementHandler()
    {
      public void handle(ElementInfo info) {
        Element element = info.getElement();
        NodeGraphicsReader _reader = new NodeGraphicsReader();
        if ((!info.hasReader()) && (_reader.isNodeGraphicsElement(element)))
          info.setReader(_reader);
      }
    };
  }

  private void registerInputDefaults()
  {
    super.addInputDefaults((DefaultsProvider) new DefaultNodeInfo());
    super.addInputDefaults((DefaultsProvider) new DefaultEdgeInfo());
  }

  protected void configureFolderWriters(GraphObject graph, WriteSetup setup) {
    super.configureFolderWriters(graph, setup);
    FolderWriter creator = createEdgeCreator(graph, setup);
    // A null result from createEdgeCreator, which here returns the group marker, skips adding the
    // folder writer.
    if (creator != null)
      setup.getFolderWriters().addFolderWriter(creator);
  }

  protected FolderWriter createEdgeCreator(GraphObject graph, WriteSetup setup)
  {
    return new GroupFolderMarker();
  }

  protected void configureServices(GraphObject graph, WriteSetup setup) {
    super.configureServices(graph, setup);
    n nodeDataWriter = createNodeData(graph, setup);
    // If createNodeData returns null, no service is registered, and GroupFolderMarker then writes
    // no foldertype attributes.
    if (nodeDataWriter != null)
      setup.registerService(nodeTypeClass == null ? (nodeTypeClass = loadClass("c.e.b.d.n")) : nodeTypeClass, nodeDataWriter);
  }

  protected n createNodeData(GraphObject graph, WriteSetup setup)
  {
    return NodeDataFactory.create(graph);
  }

  protected void configureWriterFactories(GraphObject graph, WriteSetup setup) {
    super.configureWriterFactories(graph, setup);
    // These factories are restricted to DecodeContext graphs because NodeGraphicsWriter casts the
    // graph to DecodeContext when fetching realizers.
    if ((graph instanceof DecodeContext)) {
      setup.addWriterFactory(createEdgeWriter());
      setup.addWriterFactory(createNodeGraphicsWriter());
    }
  }

  protected WriterFactory createEdgeWriter()
  {
    return new WriterFactory()
    {
      public void configure(WriterRegistry registry) {
        registry.addWriter(new EdgeSerializer(), ElementType.EDGE);
      }
    };
  }

  protected WriterFactory createNodeGraphicsWriter()
  {
    return new WriterFactory()
    {
      public void configure(WriterRegistry registry) {
        registry.addWriter(new NodeGraphicsWriter(), ElementType.NODE);
      }
    };
  }

  private void registerOutputDefaults()
  {
    super.addOutputDefaults((WriterDefaults) new DefaultNodeInfo());
    super.addOutputDefaults((WriterDefaults) new DefaultEdgeInfo());
  }

  /**
   * A missing class is rethrown as NoClassDefFoundError, so the lazy lookups fail with an
   * unchecked error.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
