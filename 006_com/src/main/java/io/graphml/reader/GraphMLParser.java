package io.graphml.reader;

import graphml.io.ElementKind;
import graphml.io.Port;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;
import graph.transform.NumberUtil;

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

/**
 * Internal parser implementation for Graphml files.
 * 
 * @see GraphMLParser2
 */
class GraphMLParser {

  /**
   * Creates the key templates for each key element; its results become the pending items of the
   * scope lists.
   */
  private final GraphMLParser2 parser;

  /** The internal nodes id lookup map (String --> Node). */
  private Map nodesById;

  /** The internal edges id lookup map (String --> Edge). */
  private Map edgesById;

  /** The internal ports lookup map (Node --> Map(String ---> Port)). */
  private Map portsByNode;

  /** The entity listener instance. */
  private EntityRecord listener;

  /**
   * Creates the nodes, edges and ports; each is created only once per id (or per port name on a
   * node).
   */
  private final ReaderFactory factory;

  
  /**
   * Creates a new instance.
   * @param theParser the parser that creates the key templates
   * @param theFactory the factory to use when reading the graph
   */
  public GraphMLParser(final GraphMLParser2 theParser, final ReaderFactory theFactory) {
    this.parser = theParser;
    this.factory = theFactory;
  }
  
  /**
   * Method that parses the actual document and fills the graph.
   * At the beginning all property keys are parsed. Then successively
   * all nodes and edges with their attributes get filled.
   * 
   * @throws GraphMLReadException thrown if the document cannot be parsed.
   */
  void parse(final ReadHelper theHelper, final Document document, Graph theGraph) throws GraphMLReadException {
    // A listener registered with the helper under the EntityRecord class is used; otherwise a
    // fresh one receives the notifications.
    EntityRecord theListener = (EntityRecord)theHelper.getProperty(EntityRecord.class);
    listener = (theListener != null) ? theListener: new EntityRecord();
    try {
      ChangeListener2 event = new ChangeListener2(this, theHelper, document.getDocumentElement());
      listener.onParseStart(event);
      Element documentElement = document.getDocumentElement();
      // Only a root whose local name is "graphml" is parsed. For any other root, no graph content
      // is read, no exception is thrown, and both parse events still fire.
      if (documentElement != null && "graphml".equals(documentElement.getLocalName())) {
        ScopeContext context = new ScopeContext(theHelper);
        // The root's namespace URI is stored as the core namespace. Every later child lookup, and
        // the matching of data elements, compares against it. A null URI only matches children
        // without a namespace.
        context.put("y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE", documentElement.getNamespaceURI());
        parseGraphBody(documentElement, context);
      }
        // This is reached only when parsing succeeds. On an exception, onParseEnd is skipped, but
        // the finally block still runs.
        listener.onParseEnd(event);
      } finally {
        // Drops the listener so a later parse picks up the helper's current listener rather than
        // this one.
        listener = null;
    }
  }
    
  /**
   * Yields null when the property is missing or is not a String, so namespace comparisons then
   * expect no namespace.
   */
  private static String getGraphmlNamespace(final ReadHelper theHelper) {
    final Object namespace = theHelper.getProperty("y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE");
    return (namespace instanceof String)? (String)namespace: null;    
  }

  /**
   * Parses the content of the graphml root element: first all keys, then the
   * data and the graphs below it.
   *
   * @param theElement the element defining the graph.
   * @param theHelper the helper providing read context information.
   * @throws GraphMLReadException thrown if the document cannot be parsed.
   */
  private void parseGraphBody(Element theElement, final ReadHelper theHelper) throws GraphMLReadException {
    // Create a detached scope context.
    ScopeContext context = new ScopeContext(theHelper);
    listener.onGraphStart(new ChangeListener2(this, context, theElement));
    // The lookup maps are replaced on every call. Nested graph, node, edge and port elements all
    // share these maps, so ids resolve across nesting levels within one document.
    nodesById = new HashMap();
    edgesById = new HashMap();
    portsByNode = new HashMap();
    // scope for the current graph
    context.put(Feature.class, new ParserLookup(this, null));
    // Edges are directed unless a graph element's edgedefault or an edge's directed attribute says
    // otherwise.
    context.put(CandidateHolder.class, CandidateHolder.DIRECTED);

    // parse all top level keys of this GraphML file
    Collection allKeys = Constraint.findElements(theElement, "key", getGraphmlNamespace(theHelper));
    // Must be filled with one list per ElementKind before any key is parsed, because parseKey adds
    // to these lists.
    scopeItems = new HashMap();    
    // register list for store new items
    for (Iterator it = ElementKind.all().iterator(); it.hasNext();) {
      ElementKind type = (ElementKind)it.next();
      scopeItems.put(type, new ArrayList());
    }
    // Fill each list
    for (Iterator it = allKeys.iterator(); it.hasNext();) {
      final Element el = (Element)it.next();
      parseKey(el, context);      
    }    
    // sort all defined keys
    for (Iterator it = scopeItems.values().iterator(); it.hasNext();) {
      List scope = (List)it.next();
      NumberUtil.sort(scope, null);
    }    
    // uses the global scope by default
    List _scopeItems = (List)scopeItems.get(ElementKind.ROOT);
    context.put("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", ElementKind.ROOT);
    applyEarlyItems(context, theElement, _scopeItems);
    
    parseGraphChildren(context, theElement, _scopeItems);    
    applyLateItems(context, theElement, _scopeItems);
    // After this, node ids no longer resolve through ParserLookup. The edge and port maps are
    // kept.
    nodesById.clear();
    // Notify all listeners
    listener.onGraphEnd(new ChangeListener2(this, context, theElement));
  }

  /**
   * Parses all the children below a graph given by <code>parentGraph</code> that have already been created.
   * Nodes that where previously unavailable will be created on-the-fly.
   *
   * @param theContext representative for the existing part of the graph.
   * @param theElement currently parsed XML element.
   * @param _scopeItems the pending items of the current scope.
   * @throws GraphMLReadException thrown if the element cannot be parsed.
   */
  private void parseGraphChildren(final ReadHelper theContext, final Element theElement, final Collection _scopeItems) throws GraphMLReadException {
    // Items of type SECOND are applied before any child is parsed. The remaining passes come after
    // the children or in the caller.
    applyRootItems(theContext, theElement, _scopeItems);
    // Parse all the subgraphs of the current graph
    Collection graphNodes = Constraint.findElements(theElement, "graph", getGraphmlNamespace(theContext));
    for (Iterator it = graphNodes.iterator(); it.hasNext();) {
      parseGraph((Element)it.next(), theContext);
    }
    // Parses all Nodes of the current graph
    graphNodes = Constraint.findElements(theElement, "node", getGraphmlNamespace(theContext));
    for (Iterator it = graphNodes.iterator(); it.hasNext();) {
      parseNode((Element)it.next(), theContext);
    }
    // Parses all Ports of the current graph if not deactivated
    if(!getBooleanProperty(theContext, "y.io.graphml.input.DeserializationProperties.IGNORE_PORTS")) {
      Collection ports = Constraint.findElements(theElement, "port", getGraphmlNamespace(theContext));
      for (Iterator it = ports.iterator(); it.hasNext();) {
        parsePort((Element)it.next(), theContext);
      }
    }
    // Parses all Edges of the current graph
    graphNodes = Constraint.findElements(theElement, "edge", getGraphmlNamespace(theContext));
    for (Iterator it = graphNodes.iterator(); it.hasNext();) {
      parseEdge((Element)it.next(), theContext);
    }       
    // Runs after all children, so these items can refer to the nodes and edges just created.
    applyMiddleItems(theContext, theElement, _scopeItems);
  }

  /**
   * Applies all items whose type is lower or equal <code>LayoutContext.MIDDLE</code>
   * to the given element.
   *
   * @param theElement the holding element.
   * @throws GraphMLReadException thrown when the element cannot be parsed.
   */
  private void applyEarlyItems(final ReadHelper theHelper, final Node theElement, final Collection theNodes) throws GraphMLReadException {
    for (Iterator it = theNodes.iterator(); it.hasNext();) {
      final PendingItem item = ((PendingItem)it.next());
      // This pass is called before the element's node, edge or port is created. Items up to MIDDLE
      // can therefore put values into the context handed to the factory.
      if (item.getHandler().getType().compareTo(LayoutContext.MIDDLE) > 0) {
        continue;
      }
      applyItem(item, theElement, theHelper);
    }
  }

  /**
   * Applies all items whose type is <code>LayoutContext.SECOND</code>
   * to the given element.
   *
   * @param theElement the holding element.
   * @throws GraphMLReadException thrown when the element cannot be parsed.
   */
  private void applyRootItems(final ReadHelper theHandler, final Element theElement, final Collection theNodes) throws GraphMLReadException {
    for (Iterator it = theNodes.iterator(); it.hasNext();) {
      final PendingItem item = (PendingItem)it.next();
      // The type is compared by identity here, not with compareTo.
      if (item.getHandler().getType() != LayoutContext.SECOND) {
        continue;
      }
      applyItem(item, theElement, theHandler);
    }
  }
  
  /**
   * Applies all items whose type is greater than <code>LayoutContext.SECOND</code>
   * and lower or equal <code>LayoutContext.HIGH</code> to the given element.
   *
   * @param theElement the holding element.
   * @throws GraphMLReadException thrown when the element cannot be parsed.
   */
  private void applyMiddleItems(final ReadHelper theHelper, final Element theElement, final Collection theNodes) throws GraphMLReadException {
    for (Iterator it = theNodes.iterator(); it.hasNext();) {
      final PendingItem item = (PendingItem)it.next();
      if (item.getHandler().getType().compareTo(LayoutContext.SECOND) > 0 && item.getHandler().getType().compareTo(LayoutContext.HIGH) <= 0) {
        applyItem(item, theElement, theHelper);
      }
    }
  }
  
  /**
   * Applies all items whose type is greater than or equal <code>LayoutContext.TOP</code>
   * to the given element.
   *
   * @param theElement the holding element.
   * @throws GraphMLReadException thrown when the element cannot be parsed.
   */
  private void applyLateItems(final ReadHelper theHelper, final Element theElement, final Collection theItems) throws GraphMLReadException {
    for (Iterator it = theItems.iterator(); it.hasNext();) {
      final PendingItem item = ((PendingItem)it.next());
      // This pass runs last for each element, after its children and middle items.
      if (item.getHandler().getType().compareTo(LayoutContext.TOP) < 0) {
        continue;
      }
      applyItem(item, theElement, theHelper);
    }
  }
  
  /** The pending items of each scope */
  private Map scopeItems;
  
  /**
   * Method that extracts all information from all 'key' XML-tags
   * for a graph.
   *
   * @param theElement the key element to evaluate.
   * @throws GraphMLReadException thrown when the elements cannot be parsed.
   */
  private void parseKey(final Element theElement, final ReadHelper theHelper) throws GraphMLReadException {
    // A key without an id is rejected, because data elements are matched to pending items by this
    // id.
    final Attr idAttr = theElement.getAttributeNode("id");
    if (idAttr == null)
      throw new GraphMLReadException("Missing id attribute for key element");
        
    String id = idAttr.getNodeValue();
    listener.onKeyStart(new ChangeListener2(this, theHelper, theElement));
    
    String scopeString = null;
    Attr scopeAttr = (Attr)theElement.getAttributeNode("for");
    if (scopeAttr != null) {
      scopeString = scopeAttr.getValue();
    }
    // Upper-casing with Locale.US keeps the mapping stable in locales with special casing rules. A
    // missing "for" attribute means the key applies to every scope.
    ElementKind defaultScope = (scopeString == null)? ElementKind.ALL: ElementKind.fromName(scopeString.toUpperCase(Locale.US));
    // Collects templates for reading an writing date for the given key
    final Collection templates = parser.createTemplates(theHelper, theElement);
    if (defaultScope == ElementKind.ALL) {
      // In this branch the index is not reset per scope list. For example, with two templates and
      // three lists, the items get indexes 0 to 5.
      int index = 0;
      for (Iterator it = scopeItems.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry)it.next();
        final Collection scopes = (Collection)entry.getValue();
        for (Iterator it2 = templates.iterator(); it2.hasNext();) {
          final TemplateInfo info = (TemplateInfo)it2.next();
          scopes.add(new PendingItem(this, info, id, index));
          index++;
        }
      }
    } 
    else {
      // Indexes restart at 0 for each key. Items of the same type from different keys can
      // therefore share an index.
      final Collection scopes = (Collection)scopeItems.get(defaultScope);
      int index = 0;
      for (Iterator it = templates.iterator(); it.hasNext();) {
        final TemplateInfo info = (TemplateInfo)it.next();
        scopes.add(new PendingItem(this, info, id, index));
        index++;
      }
    }
    listener.onKeyEnd(new ChangeListener2(this, theHelper, theElement));
  }
  
  /**
   * Finds and executes the value reader for the key, given the holding element.
   *
   * @param item the handler that applies the correct parsing
   * @param theElement the holding element
   * @param theHelper the helper providing read context information.
   * @throws GraphMLReadException thrown when the element cannot be parsed.
   */
  private void applyItem(final PendingItem item, final Node theElement, final ReadHelper theHelper) throws GraphMLReadException {
    // Only direct data children of the element are searched, and the first one whose key matches
    // is used.
    final Element data = findDataElement((Element)theElement, item.getId(), theHelper);
    // Without a matching data element, the handler's apply decides whether a previously read
    // default is applied.
    if (data == null) {
      item.getHandler().apply(theHelper);
      return;
    }
    listener.onItemStart(new ChangeListener2(this, theHelper, data));
    // default
    item.getHandler().readDefault(theHelper, data);
    listener.onItemEnd(new ChangeListener2(this, theHelper, data));
  }

  /**
   * Method that finds the correct data-element containing the info regarding
   * an atribute described by a key-element.
   *
   * @param theElement the holding element
   * @param keyId the value of element to match against
   * @param theHelper the helper providing read context information.
   */
  static Element findDataElement(final Element theElement, final String keyId, final ReadHelper theHelper) {
    NodeList dataList = theElement.getChildNodes();
    for (int i = 0; i < dataList.getLength(); i++) {
      Node tmpNode = dataList.item(i);
      final String uri = tmpNode.getNamespaceURI();
      final String ns = getGraphmlNamespace(theHelper);
      // Non-element children, such as text and comments, are skipped. The data element's namespace
      // must equal the stored core namespace; a null core namespace only matches children without
      // a namespace.
      if (tmpNode.getNodeType() == Node.ELEMENT_NODE && ("data".equals(tmpNode.getLocalName())) && (ns == null? uri == null: ns.equals(uri))) {
        if (((Element)tmpNode).getAttribute("key").equals(keyId)) {
         return (Element)tmpNode;
        }
      }
    }
    return null;
  }

  /**
   * Parsing a *graph* tag and creates all subelements of the current graph. 
   * Nodes that where previously unavailable will be created on-the-fly.  
   *
   * @param theElement Current parsed element
   * @param theHelper the helper providing read context information.
   * @throws GraphMLReadException thrown when the element cannot be parsed.
   */
  protected void parseGraph(final Element theElement, final ReadHelper theHelper)
      throws GraphMLReadException {
    // The nodes of the current helper decide which graph receives the content of this graph
    // element. Otherwise the helper's own graph is used.
    Collection col = theHelper.getNodes();
    // Determine the graph to read into
    Graph graph = null;
    if (col.size() > 2) {
      graph = ((Node3)col.iterator().next()).getGraph();
    } 
    else {
      graph = theHelper.getGraph();
    }
    // Create the context of the new graph
    ScopeContext context = new ScopeContext(theHelper, graph);
    // place the current scope
    context.put("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", ElementKind.GRAPH);
    // Create the property helper
    PropertiesHolder props = new PropertiesHolder();
    context.put(PropertiesHolder.class, props);
    
    listener.onGraphElementStart(new ChangeListener2(this, context, theElement));
    // A missing or empty edgedefault falls back to directed. Any other value is upper-cased with
    // Locale.US before CandidateHolder.fromName looks it up.
    String defaultEdgeType = theElement.getAttribute("edgedefault");
    if (defaultEdgeType != null && defaultEdgeType.length() > 0) {
      CandidateHolder candidate = CandidateHolder.fromName(defaultEdgeType.toUpperCase(Locale.US));
      context.put(CandidateHolder.class, candidate);
    } 
    else { // default is directed
      context.put(CandidateHolder.class, CandidateHolder.DIRECTED);
    }

    Attr graphAttr = theElement.getAttributeNode("id");
    String graphId = null;
    if (graphAttr != null) {
      graphId = graphAttr.getNodeValue();
    }
    // A graph element without an id stores null under "GraphId".
    context.put("GraphId", graphId);
    // The callback receives the graph before any of its items or children are processed.
    getCallback(theHelper).onGraph(context.getGraph(), graphId, context);
    
    final Collection _scopeItems = (Collection)scopeItems.get(ElementKind.GRAPH);
    applyEarlyItems(context, theElement, _scopeItems);
    parseGraphChildren(context, theElement, _scopeItems);
    applyLateItems(context, theElement, _scopeItems);
    listener.onGraphElementEnd(new ChangeListener2(this, context, theElement));
  }
  
  
  private Vector2 getCallback(final ReadHelper theHelper) {
    final Vector2 callback = (Vector2)theHelper.getProperty(Vector2.class);
    // Always returns a callback, so callers never need to check for null.
    return (callback == null)? NoOpHandler.INSTANCE: callback;
  }

  /**
   * Parses a *node* tag and creates, if it doesn't exist yet, a new node
   * containing all params/values as tags.
   */
  protected void parseNode(final Element theElement, final ReadHelper theHelper) throws GraphMLReadException {
    // Nodes must have an id, because edges and lookups find nodes only by id.
    final Attr idAttr = theElement.getAttributeNode("id");
    if (idAttr == null) {
      throw new GraphMLReadException("Missing id attribute for node element");
    }
    final String id = idAttr.getNodeValue();
    
    ScopeContext context = new ScopeContext(theHelper);
    // place the current scope
    context.put("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", ElementKind.NODE);
    PropertiesHolder props = new PropertiesHolder();
    // put the current id as property for the editor
    props.put("y.io.graphml.input.CreationPropertyKeys.NODE_ID", id);              
    context.put(PropertiesHolder.class, props);

    listener.onNodeStart(new ChangeListener2(this, context, theElement));
    
    // Kept if the listener or anything before it already decided the flag. Otherwise a node counts
    // as a group exactly when it has a nested graph child.
    if (!props.containsKey("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE")) {
      props.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Constraint.findElements(theElement, "graph", getGraphmlNamespace(context)).size() > 0);
    }
    final Collection _scopeItems = (Collection)scopeItems.get(ElementKind.NODE);
    applyEarlyItems(context, theElement, _scopeItems);    
    // if this node was previously undefined, create a new instance and put it
    // to the lookup table.
    Node3 node = (Node3)nodesById.get(id);
    if (node == null) {
      node = factory.createNode(context);
      getCallback(context).onNode(node, id, context);
      nodesById.put(id, node);
    }
    // Creates a context of the current node and apply the parsing
    ScopeContext nodeScope = new ScopeContext(theHelper, node);
    // place the current scope
    nodeScope.put("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", ElementKind.NODE);
    nodeScope.put(PropertiesHolder.class, props);

    parseGraphChildren(nodeScope, theElement, _scopeItems);
    applyLateItems(nodeScope, theElement, _scopeItems);
    listener.onNodeEnd(new ChangeListener2(this, nodeScope, theElement));    
  }

  /**
   * Parses a *edge* tag.
   */
  protected void parseEdge(final Element theElement, final ReadHelper theHelper)
      throws GraphMLReadException {
    Attr edgeAttr = theElement.getAttributeNode("id");
    Attr attr = theElement.getAttributeNode("source");
    Attr trgAttr = theElement.getAttributeNode("target");
    Attr directedAttr = theElement.getAttributeNode("directed");
    Attr sportAttr = theElement.getAttributeNode("sourceport");
    Attr tportAttr = theElement.getAttributeNode("targetport");

    // The edge inherits the default set by its enclosing graph element, or DIRECTED from the root.
    CandidateHolder directed = (CandidateHolder) theHelper.getProperty(CandidateHolder.class);

    if (directedAttr != null) {
      // if we have an entry for this edge, it can override the default directed value
      if ("true".equalsIgnoreCase(directedAttr.getNodeValue())) {
        directed = CandidateHolder.DIRECTED;
      }
      if ("false".equalsIgnoreCase(directedAttr.getNodeValue())) {
        directed = CandidateHolder.UNDIRECTED;
      }
    }

    if (attr == null) {
      throw new GraphMLReadException("Missing source node id attribute for key element");
    }

    String source = attr.getNodeValue();
    if (trgAttr == null) {
      throw new GraphMLReadException("Missing target node id attribute for key element");
    }

    String target = trgAttr.getNodeValue();
    String sourceport = null;

    if (sportAttr != null) {
      sourceport = sportAttr.getNodeValue();
    }

    String targetport = null;
    if (tportAttr != null) {
      targetport = tportAttr.getNodeValue();
    }

    String id = null;
    if (edgeAttr != null) {
      id = edgeAttr.getNodeValue();
    }
    // Creates a context for the current edge
    ScopeContext context = new ScopeContext(theHelper);
    // place the current scope
    context.put("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", ElementKind.EDGE);
    PropertiesHolder props = new PropertiesHolder();
    props.put("y.io.graphml.input.CreationPropertyKeys.EDGE_DIRECTEDNESS", directed);
    context.put(PropertiesHolder.class, props);

    listener.onEdgeStart(new ChangeListener2(this, context, theElement));
    final Collection _scopeItems = (Collection)scopeItems.get(ElementKind.EDGE);
    applyEarlyItems(context, theElement, _scopeItems);
    
    // Source and target must already be defined, either earlier in this element's children or in
    // an outer or earlier element.
    Node3 src = (Node3)nodesById.get(source);
    Node3 trg = (Node3)nodesById.get(target);

    // if one of the nodes doesn't exist, somethings wrong
    if (src == null) {
      throw new GraphMLReadException("Source node id " + source + " not defined in this graph!");
    }

    if (trg == null) {
      throw new GraphMLReadException("Target node id " + target + " not defined in this graph!");
    }

    // When ports are ignored, sourceport and targetport attributes are dropped silently instead of
    // being checked.
    boolean ignorePorts = getBooleanProperty(theHelper, "y.io.graphml.input.DeserializationProperties.IGNORE_PORTS");    
    Port sport = null;
    // A port is found only if a port element with that name was read under the node. Both a node
    // without any ports and an unknown port name raise the same error.
    if (!ignorePorts && sourceport != null) {
      Map m = (Map) portsByNode.get(src);
      if(null == m) {
        throw new GraphMLReadException("Source port " + sourceport + " not defined at node!" + source);
      }
      if (!m.containsKey(sourceport)) {
        throw new GraphMLReadException("Source port " + sourceport + " not defined at node!" + source);
      }
      sport = (Port) m.get(sourceport);
    }
    Port tport = null;
    if (!ignorePorts && targetport != null) {
      Map m = (Map) portsByNode.get(trg);
      if(null == m) {
        throw new GraphMLReadException("Target port " + targetport + " not defined at node!" + target);
      }
      if (!m.containsKey(targetport)) {
        throw new GraphMLReadException("Target port " + targetport + " not defined at node!" + target);
      }
      tport = (Port) m.get(targetport);
    }
    // Only ports that were found are passed to the factory as creation properties.
    if (sport != null) {
      props.put("y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT", sport);
    }
    if (tport != null) {
      props.put("y.io.graphml.input.CreationPropertyKeys.TARGET_PORT", tport);
    }
    // if this edge was previously undefined, create a new instance and put it to 
    // the lookup table.
    Edge edge = null;
    // An edge without an id is never looked up, so every such edge element creates a new edge.
    if (id != null) {
      edge = (Edge) edgesById.get(id);
    }
    if (edge == null) {
      edge = factory.createEdge(context, src, sport, trg, tport);
      getCallback(theHelper).onEdge(edge, id, theHelper);      
      // Edges without an id are stored under null, and each one replaces the previous entry.
      edgesById.put(id, edge);
    }
    // create the context of the current edge
    ScopeContext edgeContext = new ScopeContext(theHelper, edge);
    // place the current scope
    edgeContext.put("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", ElementKind.EDGE);

    edgeContext.put(PropertiesHolder.class, props);
    parseGraphChildren(edgeContext, theElement, _scopeItems);
    applyLateItems(edgeContext, theElement, _scopeItems);
    listener.onEdgeEnd(new ChangeListener2(this, edgeContext, theElement));
  }

  private static boolean getBooleanProperty(final ReadHelper theHelper, final Object theKey) {
    Object data = theHelper.getProperty(theKey);
    // Only a Boolean.TRUE value counts as true. A missing value or one of any other type yields
    // false.
    return (data != null && data instanceof Boolean && ((Boolean)data).booleanValue());
  }

  
  /**
   * Reads all the params/values from a port element and creates a ports with
   * properties, based on the read information. Must occur only within a node
   * element.
   */
  protected void parsePort(final Element theElement, final ReadHelper theHelper) throws GraphMLReadException {
    // Reads the port name form the document
    Attr portNameAttr = theElement.getAttributeNode("name");
    // A port must have a name, because edges refer to ports by their name on the node.
    if (portNameAttr == null) {
      throw new GraphMLReadException("Port name not defined!");
    }
    final String portName = portNameAttr.getValue();
    // Creates a context for the current port
    ScopeContext context = new ScopeContext(theHelper, null);
    // place the current scope
    context.put("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", ElementKind.PORT);
    PropertiesHolder props = new PropertiesHolder();
    context.put(PropertiesHolder.class, props);

    listener.onPortStart(new ChangeListener2(this, context, theElement));

    final Collection _scopeItems = (Collection)scopeItems.get(ElementKind.PORT);
    applyEarlyItems(context, theElement, _scopeItems);

    // The parent must be a node: ports are keyed by their owning node.
    Node3 node = (Node3)theHelper.getParentNode();    
    if (node == null) {
      // We cannot have a port that is a child of a port
      throw new GraphMLReadException("Ports as port children are not supported!");
    }
    final Map portMap;
    Map m = (Map) portsByNode.get(node);
    if (m == null) {
      // The map keeps ports in declaration order. Its values view is published live to the
      // parent's properties, so ports added later also appear there.
      m = new LinkedHashMap();
      portsByNode.put(node, m);
      final PropertiesHolder parentProps = (PropertiesHolder)theHelper.getProperty(PropertiesHolder.class);        
      if (parentProps != null) {
        parentProps.put("y.io.graphml.input.CreationPropertyKeys.NODE_PORTS", m.values());
      }
    }
    portMap = m;
    // create port
    final Port port;
    // A repeated port name on the same node reuses the first port instead of creating another.
    if (!portMap.containsKey(portName)) {
      port = factory.createPort(context, node);
      getCallback(theHelper).onPort(port, portName, theHelper);      
      portMap.put(portName, port);
    } 
    else {
      port = (Port)portMap.get(portName);
    }
    // If the factory returns no port, the port's children and late items are skipped, but
    // onPortEnd still fires.
    ScopeContext edgeContext = new ScopeContext(theHelper, (port == null) ? null : port);
    if (port != null) {
      // place the current scope
      edgeContext.put("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", ElementKind.PORT);
      edgeContext.put(PropertiesHolder.class, props);
      parseGraphChildren(edgeContext, theElement, _scopeItems);
      applyLateItems(edgeContext, theElement, _scopeItems);
    }
    listener.onPortEnd(new ChangeListener2(this, edgeContext, theElement));    
  }

  static Class handlerClass;

  static Class resolverClass;

  static Class edgeDefaultClass;

  static Class propertiesClass;
  
  static Class callbackClass;
  
  /**
   * Turns a missing class into an unchecked error. Only the message of the original exception is
   * carried over.
   */
  static Class loadClass(final String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      NoClassDefFoundError err = new NoClassDefFoundError(ex.getMessage());
      throw err;
    }
  }
  
  /**
   * Package-level access to the lookup maps, used by ParserLookup.
   */
  static Map getNodesById(final GraphMLParser theInstance) {
    return theInstance.nodesById;
  }

  static Map getPortsByNode(final GraphMLParser theInstance) {
    return theInstance.portsByNode;
  }

  static Map getEdgesById(final GraphMLParser theInstance) {
    return theInstance.edgesById;
  }
}
