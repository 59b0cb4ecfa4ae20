/*
 * Turns a DOM tree holding GraphML into graph objects, walking it depth-first and making nodes,
 * edges and ports through a GraphFactory and a GraphBuilder. First the key elements under the root
 * are turned into per-scope lists of ScopedEntry objects, which are sorted once. Each graph, node,
 * edge and port element is then handled in a fixed sequence: early data, child graphs, nodes,
 * ports and edges through parseChildren, then late data. Items are created between the early and
 * the later steps. The parser keeps per-parse state in fields (id maps, scope lists, handler), so
 * one instance must run only one parse at a time, and parse must be the entry point.
 */
package com.welneria.obf.graphml.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.GraphNode;
import com.welneria.obf.graph.io.graphml.GraphElementType;
import com.welneria.obf.graph.io.graphml.Port;
import com.welneria.obf.graph.util.Sorter;

class GraphMLParser
{

  public GraphMLParser( KeyProvider provider, GraphFactory factory )
  {
    context = provider;
    this.factory = factory;
  }

  /**
   * Uses the ParseHandler placed in the context if there is one, else a default one. Only a root
   * element whose local name is "graphml" is walked. Its namespace is stored as the core
   * namespace, which every later child lookup uses. Other roots still get the start and end
   * document events. If parsing throws, endDocument is skipped, but the finally block still clears
   * the handler.
   */
  void parse( ParseContext ctx, Document document, Graph model ) throws GraphMLParseException
  {
    ParseHandler customHandler = (ParseHandler) ctx.getInstance( ParseHandler.class );
    handler = customHandler != null ? customHandler : new ParseHandler();
    try
    {
      ParseEvent event = new ParseEvent( this, ctx, document.getDocumentElement() );
      handler.startDocument( event );
      Element documentElement = document.getDocumentElement();
      if( documentElement != null && "graphml".equals( documentElement.getLocalName() ) )
      {
        ScopedParseContext documentCtx = new ScopedParseContext( ctx );
        documentCtx.setProperty( "y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE", documentElement.getNamespaceURI() );
        parseDocument( documentElement, documentCtx );
      }
      handler.endDocument( event );
    }
    finally
    {
      handler = null;
    }
  }

  /**
   * Returns null when the property is missing or is not a String; a null core namespace then
   * matches only elements without a namespace.
   */
  private static String getCoreNamespace( ParseContext ctx )
  {
    Object namespace = ctx.getProperty( "y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE" );
    if( namespace instanceof String )
    {
      return (String) namespace;
    }
    return null;
  }

  /**
   * Sets up fresh id maps and scope lists for this document. It registers an ElementLookup over
   * those maps as the ItemContext, and it makes DIRECTED the default edge directedness until a
   * graph's edgedefault overrides it.
   */
  private void parseDocument( Element element, ParseContext ctx ) throws GraphMLParseException
  {
    ScopedParseContext documentCtx = new ScopedParseContext( ctx );
    handler.beginDocumentElement( new ParseEvent( this, documentCtx, element ) );
    nodesById = new HashMap();
    edgesById = new HashMap();
    portsByNode = new HashMap();
    documentCtx.setInstance( ItemContext.class, new ElementLookup() );
    documentCtx.setProperty( EdgeDirectedness.class, EdgeDirectedness.DIRECTED );
    // Only direct key children of the root are read, so keys must be declared at document level.
    Collection keyElements = NodeUtil.getChildElements( element, "key", getCoreNamespace( ctx ) );
    entriesByScope = new HashMap();
    // Every scope gets a list up front, so parseKey and the later get calls find a list for each
    // type in GraphElementType.all().
    for( Iterator typeIterator = GraphElementType.all().iterator(); typeIterator.hasNext(); )
    {
      GraphElementType type = (GraphElementType) typeIterator.next();
      entriesByScope.put( type, new ArrayList() );
    }

    for( Iterator keyIterator = keyElements.iterator(); keyIterator.hasNext(); )
    {
      Element keyElement = (Element) keyIterator.next();
      parseKey( keyElement, documentCtx );
    }

    Collection entries;
    // The sort is the loop's update step, so it runs after each assignment and sorts every scope
    // list once. Later phase filters then see entries in a fixed order.
    for( Iterator scopeIterator = entriesByScope.values().iterator(); scopeIterator.hasNext(); Sorter.sort( (List) entries, null ) )
    {
      entries = (Collection) scopeIterator.next();
    }

    Collection rootEntries = (Collection) entriesByScope.get( GraphElementType.ROOT );
    documentCtx.setProperty( "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", GraphElementType.ROOT );
    // The root element runs the same early, children and late sequence as a graph, using the ROOT
    // scope entries.
    processEarly( documentCtx, element, rootEntries );
    parseChildren( documentCtx, element, rootEntries );
    processLateScope( documentCtx, element, rootEntries );
    // Only nodesById is cleared here; edgesById and portsByNode keep their contents until the next
    // parseDocument replaces them.
    nodesById.clear();
    handler.endDocumentElement( new ParseEvent( this, documentCtx, element ) );
  }

  /**
   * The order matters. Child graphs and nodes are parsed before edges, so an edge can name a node
   * declared later in the same element. Ports come after nodes, and edges look up the ports
   * already registered. GRAPH-phase data is applied before any child, and phases after GRAPH up to
   * NODE are applied after all children.
   */
  private void parseChildren( ParseContext ctx, Element element, Collection collection ) throws GraphMLParseException
  {
    processGraphScope( ctx, element, collection );
    for( Iterator graphIterator = NodeUtil.getChildElements( element, "graph", getCoreNamespace( ctx ) ).iterator(); graphIterator.hasNext(); )
    {
      Element graphElement = (Element) graphIterator.next();
      parseGraph( graphElement, ctx );
    }

    for( Iterator nodeIterator = NodeUtil.getChildElements( element, "node", getCoreNamespace( ctx ) ).iterator(); nodeIterator.hasNext(); )
    {
      Element nodeElement = (Element) nodeIterator.next();
      parseNode( nodeElement, ctx );
    }

    // Only a Boolean TRUE in this property skips port elements; see isPropertyTrue.
    if( !isPropertyTrue( ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_PORTS" ) )
    {
      for( Iterator portIterator = NodeUtil.getChildElements( element, "port", getCoreNamespace( ctx ) ).iterator(); portIterator.hasNext(); )
      {
        Element portElement = (Element) portIterator.next();
        parsePort( portElement, ctx );
      }

    }
    for( Iterator edgeIterator = NodeUtil.getChildElements( element, "edge", getCoreNamespace( ctx ) ).iterator(); edgeIterator.hasNext(); )
    {
      Element edgeElement = (Element) edgeIterator.next();
      parseEdge( edgeElement, ctx );
    }

    processNodeScope( ctx, element, collection );
  }

  /**
   * Applies entries whose phase equals GRAPH exactly.
   */
  private void processGraphScope( ParseContext ctx, Element element, Collection collection ) throws GraphMLParseException
  {
    for( Iterator iterator = collection.iterator(); iterator.hasNext(); )
    {
      ScopedEntry entry = (ScopedEntry) iterator.next();
      if( entry.getScope().getPhase() != ParsePhase.GRAPH )
      {
        continue;
      }
      parseData( entry, element, ctx );
    }

  }

  /**
   * Applies every entry whose phase compares at or before EARLY, so it runs before the item for
   * this element is created.
   */
  private void processEarly( ParseContext ctx, Element element, Collection collection ) throws GraphMLParseException
  {
    for( Iterator iterator = collection.iterator(); iterator.hasNext(); )
    {
      ScopedEntry entry = (ScopedEntry) iterator.next();
      if( entry.getScope().getPhase().compareTo( ParsePhase.EARLY ) > 0 )
      {
        continue;
      }
      parseData( entry, element, ctx );
    }

  }

  /**
   * Applies entries whose phase lies after GRAPH and at or before NODE. The GRAPH-phase ones
   * already ran in processGraphScope.
   */
  private void processNodeScope( ParseContext ctx, Element element, Collection collection ) throws GraphMLParseException
  {
    for( Iterator iterator = collection.iterator(); iterator.hasNext(); )
    {
      ScopedEntry entry = (ScopedEntry) iterator.next();
      if( entry.getScope().getPhase().compareTo( ParsePhase.GRAPH ) <= 0 || entry.getScope().getPhase().compareTo( ParsePhase.NODE ) > 0 )
      {
        continue;
      }
      parseData( entry, element, ctx );
    }

  }

  /**
   * Applies entries whose phase compares at or after LATE, once all children are done.
   */
  private void processLateScope( ParseContext ctx, Element element, Collection collection ) throws GraphMLParseException
  {
    for( Iterator iterator = collection.iterator(); iterator.hasNext(); )
    {
      ScopedEntry entry = (ScopedEntry) iterator.next();
      if( entry.getScope().getPhase().compareTo( ParsePhase.LATE ) < 0 )
      {
        continue;
      }
      parseData( entry, element, ctx );
    }

  }

  /**
   * Each key element can give several KeyDefinitions through the KeyProvider. Each of them becomes
   * a ScopedEntry carrying the key's id and an index that keeps the definitions in provider order
   * within one phase.
   */
  private void parseKey( Element element, ParseContext ctx ) throws GraphMLParseException
  {
    Attr idAttr = element.getAttributeNode( "id" );
    if( idAttr == null )
    {
      throw new GraphMLParseException( "Missing id attribute for key element" );
    }
    String keyId = idAttr.getNodeValue();
    handler.beforeKey( new ParseEvent( this, ctx, element ) );
    Attr forAttr = element.getAttributeNode( "for" );
    // Locale.US keeps the upper-casing of the "for" value independent of the default locale, for
    // example under Turkish rules for the letter i.
    GraphElementType type = forAttr == null ? GraphElementType.ALL : GraphElementType.fromName( forAttr.getValue().toUpperCase( Locale.US ) );
    Collection definitions = context.getKeyDefinitions( ctx, element );
    // a key without a "for" attribute is registered for every scope
    if( type == GraphElementType.ALL )
    {
      // The counter runs on across scopes, so with two definitions the first scope visited gets
      // indices 0 and 1 and the next gets 2 and 3. The visiting order follows the HashMap's
      // iteration order.
      int i = 0;
      for( Iterator scopeIterator = entriesByScope.entrySet().iterator(); scopeIterator.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) scopeIterator.next();
        Collection scopeEntries = (Collection) entry.getValue();
        KeyDefinition definition;
        // The add in the update step runs after each definition is assigned, so every definition
        // is added to every scope list.
        for( Iterator definitionIterator = definitions.iterator(); definitionIterator.hasNext(); scopeEntries.add( new ScopedEntry( definition, keyId, i++ ) ))
        {
          definition = (KeyDefinition) definitionIterator.next();
        }

      }

    }
    else
    {
      Collection scopeEntries = (Collection) entriesByScope.get( type );
      // The index restarts at 0 for each key element, so entries from different keys in the same
      // phase can share an index.
      int j = 0;
      KeyDefinition definition;
      for( Iterator definitionIterator = definitions.iterator(); definitionIterator.hasNext(); scopeEntries.add( new ScopedEntry( definition, keyId, j++ ) ))
      {
        definition = (KeyDefinition) definitionIterator.next();
      }

    }
    handler.afterKey( new ParseEvent( this, ctx, element ) );
  }

  /**
   * When the element has no matching data child, the definition's default is applied and no data
   * events reach the handler.
   */
  private void parseData( ScopedEntry entry, Node node, ParseContext ctx ) throws GraphMLParseException
  {
    Element element = findDataElement( (Element) node, entry.getId(), ctx );
    if( element == null )
    {
      entry.getScope().applyDefault( ctx );
      return;
    }
    handler.beforeData( new ParseEvent( this, ctx, element ) );
    entry.getScope().apply( ctx, element );
    handler.afterData( new ParseEvent( this, ctx, element ) );
  }

  /**
   * Searches only direct children. The first element named "data" in the core namespace whose key
   * attribute equals the id wins, and later duplicates are ignored. Node type 1 is the DOM element
   * node type.
   */
  static Element findDataElement( Element element, String key, ParseContext ctx )
  {
    NodeList nodeList = element.getChildNodes();
    for( int i = 0; i < nodeList.getLength(); i++ )
    {
      Node node = nodeList.item( i );
      String namespace = node.getNamespaceURI();
      String coreNamespace = getCoreNamespace( ctx );
      if( node.getNodeType() == 1 && "data".equals( node.getLocalName() ) && ( coreNamespace == null ? namespace == null : coreNamespace.equals( namespace ) ) )
      {
        Element dataElement = (Element) node;
        if( dataElement.getAttribute( "key" ).equals( key ) )
        {
          return dataElement;
        }
      }
    }

    return null;
  }

  /**
   * Picks the target graph from the first node in the context when the context holds more than two
   * nodes, else from the context's graph. With three nodes the first one's graph is used; with one
   * node ctx.getGraph() is used.
   */
  protected void parseGraph( Element element, ParseContext ctx ) throws GraphMLParseException
  {
    Collection nodes = ctx.getNodes();
    Graph graph = null;
    if( nodes.size() > 2 )
    {
      graph = ((GraphNode) nodes.iterator().next()).getGraph();
    }
    else
    {
      graph = ctx.getGraph();
    }
    ScopedParseContext graphCtx = new ScopedParseContext( ctx, graph );
    graphCtx.setProperty( "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", GraphElementType.GRAPH );
    PropertyMap properties = new PropertyMap();
    graphCtx.setInstance( PropertyMap.class, properties );
    handler.beginGraph( new ParseEvent( this, graphCtx, element ) );
    // The edgedefault value is upper-cased with Locale.US and mapped by name. A missing or empty
    // value resets directedness to DIRECTED rather than inheriting an outer graph's setting.
    String edgeDefault = element.getAttribute( "edgedefault" );
    if( edgeDefault != null && edgeDefault.length() > 0 )
    {
      EdgeDirectedness directedness = EdgeDirectedness.fromName( edgeDefault.toUpperCase( Locale.US ) );
      graphCtx.setProperty( EdgeDirectedness.class, directedness );
    }
    else
    {
      graphCtx.setProperty( EdgeDirectedness.class, EdgeDirectedness.DIRECTED );
    }
    String graphId = null;
    Attr idAttr = element.getAttributeNode( "id" );
    if( idAttr != null )
    {
      graphId = idAttr.getNodeValue();
    }
    // GraphId is set even when the element has no id attribute, so a nested graph overrides an
    // outer graph's id with null.
    graphCtx.setProperty( "GraphId", graphId );
    lookupGraphBuilder( ctx ).startGraph( graphCtx.getGraph(), graphId, graphCtx );
    Collection entries = (Collection) entriesByScope.get( GraphElementType.GRAPH );
    processEarly( graphCtx, element, entries );
    parseChildren( graphCtx, element, entries );
    processLateScope( graphCtx, element, entries );
    handler.endGraph( new ParseEvent( this, graphCtx, element ) );
  }

  /**
   * Falls back to a shared no-op builder, so callers never need to check for a missing
   * GraphBuilder.
   */
  private GraphBuilder lookupGraphBuilder( ParseContext ctx )
  {
    GraphBuilder result = (GraphBuilder) ctx.getInstance( GraphBuilder.class );
    return result == null ? GraphBuilders.NO_OP_BUILDER : result;
  }

  /**
   * Early data is applied to the creation context before the node exists, so it can fill the
   * PropertyMap the factory reads. A node id already in nodesById is reused rather than created
   * twice. Its later children and data then apply to the same node.
   */
  protected void parseNode( Element element, ParseContext ctx ) throws GraphMLParseException
  {
    Attr idAttr = element.getAttributeNode( "id" );
    if( idAttr == null )
    {
      throw new GraphMLParseException( "Missing id attribute for node element" );
    }
    String id = idAttr.getNodeValue();
    ScopedParseContext creationCtx = new ScopedParseContext( ctx );
    creationCtx.setProperty( "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", GraphElementType.NODE );
    PropertyMap properties = new PropertyMap();
    properties.put( "y.io.graphml.input.CreationPropertyKeys.NODE_ID", id );
    creationCtx.setInstance( PropertyMap.class, properties );
    handler.beginNode( new ParseEvent( this, creationCtx, element ) );
    // A handler may set IS_GROUP_NODE in beginNode. Otherwise it becomes true only when the
    // element has at least one graph child in the core namespace.
    if( !properties.containsKey( "y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE" ) )
    {
      properties.put( "y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.valueOf( NodeUtil.getChildElements( element, "graph", getCoreNamespace( creationCtx ) ).size() > 0 ) );
    }
    Collection entries = (Collection) entriesByScope.get( GraphElementType.NODE );
    processEarly( creationCtx, element, entries );
    GraphNode node = (GraphNode) nodesById.get( id );
    if( node == null )
    {
      node = factory.createNode( creationCtx );
      lookupGraphBuilder( creationCtx ).addNode( node, id, creationCtx );
      // Registering the node before its children are parsed lets edges and ports inside nested
      // graphs refer to it by id.
      nodesById.put( id, node );
    }
    ScopedParseContext nodeCtx = new ScopedParseContext( ctx, node );
    nodeCtx.setProperty( "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", GraphElementType.NODE );
    // The node context reuses the creation PropertyMap, so the NODE_PORTS entry that parsePort
    // adds lands where the node's handlers can see it.
    nodeCtx.setInstance( PropertyMap.class, properties );
    parseChildren( nodeCtx, element, entries );
    processLateScope( nodeCtx, element, entries );
    handler.endNode( new ParseEvent( this, nodeCtx, element ) );
  }

  protected void parseEdge( Element element, ParseContext ctx ) throws GraphMLParseException
  {
    Attr idAttr = element.getAttributeNode( "id" );
    Attr sourceAttr = element.getAttributeNode( "source" );
    Attr targetAttr = element.getAttributeNode( "target" );
    Attr directedAttr = element.getAttributeNode( "directed" );
    Attr sourcePortAttr = element.getAttributeNode( "sourceport" );
    Attr targetPortAttr = element.getAttributeNode( "targetport" );
    // Directedness starts from the enclosing graph's edgedefault. A "directed" attribute of true
    // or false, in any case, overrides it; any other value leaves the inherited one.
    EdgeDirectedness direction = (EdgeDirectedness) ctx.getProperty( EdgeDirectedness.class );
    if( directedAttr != null )
    {
      if( "true".equalsIgnoreCase( directedAttr.getNodeValue() ) )
      {
        direction = EdgeDirectedness.DIRECTED;
      }
      if( "false".equalsIgnoreCase( directedAttr.getNodeValue() ) )
      {
        direction = EdgeDirectedness.UNDIRECTED;
      }
    }
    if( sourceAttr == null )
    {
      throw new GraphMLParseException( "Missing source node id attribute for key element" );
    }
    String sourceNodeId = sourceAttr.getNodeValue();
    if( targetAttr == null )
    {
      throw new GraphMLParseException( "Missing target node id attribute for key element" );
    }
    String targetNodeId = targetAttr.getNodeValue();
    String sourcePortId = sourcePortAttr == null ? null : sourcePortAttr.getNodeValue();
    String targetPortId = targetPortAttr == null ? null : targetPortAttr.getNodeValue();
    String id = idAttr == null ? null : idAttr.getNodeValue();
    ScopedParseContext creationCtx = new ScopedParseContext( ctx );
    creationCtx.setProperty( "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", GraphElementType.EDGE );
    PropertyMap properties = new PropertyMap();
    properties.put( "y.io.graphml.input.CreationPropertyKeys.EDGE_DIRECTEDNESS", direction );
    creationCtx.setInstance( PropertyMap.class, properties );
    handler.beginEdge( new ParseEvent( this, creationCtx, element ) );
    Collection entries = (Collection) entriesByScope.get( GraphElementType.EDGE );
    processEarly( creationCtx, element, entries );
    // Nodes are looked up in nodesById, which covers all nodes parsed so far in the document, not
    // only those in this graph.
    GraphNode source = (GraphNode) nodesById.get( sourceNodeId );
    GraphNode target = (GraphNode) nodesById.get( targetNodeId );
    if( source == null )
    {
      throw new GraphMLParseException( (new StringBuffer()).append( "Source node id " ).append( sourceNodeId ).append( " not defined in this graph!").toString() );
    }
    if( target == null )
    {
      throw new GraphMLParseException( (new StringBuffer()).append( "Target node id " ).append( targetNodeId ).append( " not defined in this graph!").toString() );
    }
    // With ports ignored, sourceport and targetport attributes are not checked and the edge gets
    // null ports.
    boolean withPorts = !isPropertyTrue( ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_PORTS" );
    Port sourcePort = null;
    if( withPorts && sourcePortId != null )
    {
      // Port maps are keyed by the node object. A port id must have been registered by parsePort
      // on that same node, or parsing fails.
      Map portMap = (Map) portsByNode.get( source );
      if( portMap == null )
      {
        throw new GraphMLParseException( (new StringBuffer()).append( "Source port " ).append( sourcePortId ).append( " not defined at node!").append( sourceNodeId ).toString() );
      }
      if( !portMap.containsKey( sourcePortId ) )
      {
        throw new GraphMLParseException( (new StringBuffer()).append( "Source port " ).append( sourcePortId ).append( " not defined at node!").append( sourceNodeId ).toString() );
      }
      sourcePort = (Port) portMap.get( sourcePortId );
    }
    Port targetPort = null;
    if( withPorts && targetPortId != null )
    {
      Map portMap = (Map) portsByNode.get( target );
      if( portMap == null )
      {
        throw new GraphMLParseException( (new StringBuffer()).append( "Target port " ).append( targetPortId ).append( " not defined at node!").append( targetNodeId ).toString() );
      }
      if( !portMap.containsKey( targetPortId ) )
      {
        throw new GraphMLParseException( (new StringBuffer()).append( "Target port " ).append( targetPortId ).append( " not defined at node!").append( targetNodeId ).toString() );
      }
      targetPort = (Port) portMap.get( targetPortId );
    }
    if( sourcePort != null )
    {
      properties.put( "y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT", sourcePort );
    }
    if( targetPort != null )
    {
      properties.put( "y.io.graphml.input.CreationPropertyKeys.TARGET_PORT", targetPort );
    }
    Edge edge = null;
    // An edge without an id skips the lookup, so it is always created anew. It is then stored
    // under the null key, which HashMap allows.
    if( id != null )
    {
      edge = (Edge) edgesById.get( id );
    }
    if( edge == null )
    {
      edge = factory.createEdge( creationCtx, source, sourcePort, target, targetPort );
      lookupGraphBuilder( ctx ).addEdge( edge, id, ctx );
      edgesById.put( id, edge );
    }
    ScopedParseContext edgeCtx = new ScopedParseContext( ctx, edge );
    edgeCtx.setProperty( "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", GraphElementType.EDGE );
    edgeCtx.setInstance( PropertyMap.class, properties );
    parseChildren( edgeCtx, element, entries );
    processLateScope( edgeCtx, element, entries );
    handler.endEdge( new ParseEvent( this, edgeCtx, element ) );
  }

  /**
   * Only an actual Boolean TRUE counts; a String "true" or any other type gives false.
   */
  private static boolean isPropertyTrue( ParseContext ctx, Object propertyKey )
  {
    Object value = ctx.getProperty( propertyKey );
    return value != null && (value instanceof Boolean ) && ((Boolean) value).booleanValue();
  }

  /**
   * A port must sit inside an element whose context yields a node; otherwise this throws. Early
   * data is applied before creation through a context whose item is null.
   */
  protected void parsePort( Element element, ParseContext ctx ) throws GraphMLParseException
  {
    Attr nameAttr = element.getAttributeNode( "name" );
    if( nameAttr == null )
    {
      throw new GraphMLParseException( "Port name not defined!" );
    }
    String name = nameAttr.getValue();
    ScopedParseContext creationCtx = new ScopedParseContext( ctx, null );
    creationCtx.setProperty( "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", GraphElementType.PORT );
    PropertyMap properties = new PropertyMap();
    creationCtx.setInstance( PropertyMap.class, properties );
    handler.beginPort( new ParseEvent( this, creationCtx, element ) );
    Collection entries = (Collection) entriesByScope.get( GraphElementType.PORT );
    processEarly( creationCtx, element, entries );
    GraphNode node = (GraphNode) ctx.getNode();
    if( node == null )
    {
      throw new GraphMLParseException( "Ports as port children are not supported!" );
    }
    Map portMap = (Map) portsByNode.get( node );
    Port port;
    if( portMap == null )
    {
      // A LinkedHashMap keeps ports in declaration order. Its values view is published under
      // NODE_PORTS, and as a live view it reflects ports added later to the same node.
      portMap = new LinkedHashMap();
      portsByNode.put( node, portMap );
      PropertyMap nodeProperties = (PropertyMap) ctx.getInstance( PropertyMap.class );
      if( nodeProperties != null )
      {
        nodeProperties.put( "y.io.graphml.input.CreationPropertyKeys.NODE_PORTS", portMap.values() );
      }
    }
    // A repeated port name on the same node reuses the existing port, and no second one is created
    // or added to the builder.
    if( !portMap.containsKey( name ) )
    {
      port = factory.createPort( creationCtx, node );
      lookupGraphBuilder( ctx ).addPort( port, name, ctx );
      portMap.put( name, port );
    }
    else
    {
      port = (Port) portMap.get( name );
    }

    ScopedParseContext portCtx = new ScopedParseContext( ctx, port );
    // When the factory returns no port, its data and children are skipped, but endPort still
    // fires.
    if( port != null )
    {
      portCtx.setProperty( "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", GraphElementType.PORT );
      portCtx.setInstance( PropertyMap.class, properties );
      parseChildren( portCtx, element, entries );
      processLateScope( portCtx, element, entries );
    }
    handler.endPort( new ParseEvent( this, portCtx, element ) );
  }

  /**
   * Supplies the KeyDefinitions for each key element.
   */
  private final KeyProvider context;
  /**
   * Maps each GraphElementType to its sorted list of ScopedEntry objects.
   */
  private Map entriesByScope;
  private Map nodesById;
  private Map edgesById;
  /**
   * Maps each GraphNode to a map from port name to Port.
   */
  private Map portsByNode;
  /**
   * Non-null only while parse runs, since parse clears it in its finally block.
   */
  private ParseHandler handler;
  private final GraphFactory factory;

  /**
   * Resolves ids against the maps of the current parse, so data readers can find items declared
   * earlier.
   */
  private class ElementLookup implements ItemContext
  {

    public GraphNode findNode( ParseContext ctx, String nodeId )
    {
      return (GraphNode) nodesById.get( nodeId );
    }

    /**
     * Ignores the scope id and always returns the context's graph.
     */
    public Graph findScope( ParseContext ctx, String scopeId )
    {
      return ctx.getGraph();
    }

    /**
     * When the node id is unknown, the node lookup gives null. The map lookup then finds no port
     * map, so null is returned.
     */
    public Port findPort( ParseContext ctx, String nodeId, String portId )
    {
      Map portMap = (Map) portsByNode.get( findNode( ctx, nodeId ) );
      return portMap == null ? null : (Port) portMap.get( portId );
    }

    public Edge findEdge( ParseContext ctx, String edgeId )
    {
      return (Edge) edgesById.get( edgeId );
    }
  }

  private final class ScopedEntry implements Comparable
  {

    public KeyDefinition getScope()
    {
      return scope;
    }

    public String getId()
    {
      return id;
    }

    public int getIndex()
    {
      return index;
    }

    public ScopedEntry( KeyDefinition definition, String id, int index )
    {
      this.scope = definition;
      this.index = index;
      this.id = id;
    }

    /**
     * Orders by phase first, then by index within one phase. An EARLY entry with index 5 sorts
     * before a LATE entry with index 0, while two EARLY entries with indices 3 and 1 sort as 1
     * then 3.
     */
    public int compareTo( Object obj )
    {
      if( scope.getPhase() == ((ScopedEntry) obj).scope.getPhase())
      {
        return Sorter.compare( index, ((ScopedEntry) obj).getIndex() );
      }
      return scope.getPhase().compareTo( ((ScopedEntry) obj).scope.getPhase() );
    }

    private final KeyDefinition scope;
    private final String id;
    private final int index;

  }
}
