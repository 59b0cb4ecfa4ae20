/*
 * Writes a graph as a GraphML document, with its key definitions and data, in one recursive pass.
 * The constructor groups the graph items by key scope and also keeps, per scope, a list sorted by
 * write precedence. writeDocument first resolves the serializer and listener chain from the
 * context, then writes the keys, then writes the graph. Graphs, nodes, edges and ports are written
 * in turn, each wrapped in a ScopedContext. A nested graph is written through writeNodePorts,
 * which calls writeGraph again. Data whose write precedence is above NESTED_ELEMENTS is written
 * after the nested children, and all other data before them.
 */
package com.welneria.obf.graphlib.io.graphml.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import com.welneria.obf.graphlib.base.Edge;
import com.welneria.obf.graphlib.base.EdgeCursor;
import com.welneria.obf.graphlib.base.EdgeList;
import com.welneria.obf.graphlib.base.Graph;
import com.welneria.obf.graphlib.base.Node2;
import com.welneria.obf.graphlib.base.NodeList2;
import com.welneria.obf.graphlib.io.graphml.KeyScope;
import com.welneria.obf.graphlib.io.graphml.Port;
import com.welneria.obf.graphlib.util.Sorting;

/** Writes a graph together with its key definitions and data as a GraphML document.
	 *  Listeners found in the write context are notified before and after
	 *  each written section.
	 */
	 class GraphMLWriter {
		/** A graph item together with the id of its key definition.
		 */
		private static class KeyEntry {
			/**
			 * Supplies the key attributes and key content of the key element, and the data
			 * attributes and content of every matching data element.
			 */
			private GraphItem element;
			/**
			 * Stays null until assignKeyIds runs, and writeData reads it as the value of the key
			 * attribute.
			 */
			private String id;
			/** Create a new instance of KeyEntry */
			public KeyEntry(GraphItem element, String id) {
				this.element = element;
				this.id = id;
			}
			public GraphItem getElement(){return element;}
			public String getId(){return id;}
			public void setId(String id){this.id = id;}
		}

		/** Key entries grouped by key scope.
		 */
		static class KeyMap {
			/**
			 * Maps each scope from KeyScope.all() to a LinkedList that keeps entries in the order
			 * they were added.
			 */
			private HashMap entries;
			public KeyMap(){
				entries = new HashMap();
				for (Iterator it = KeyScope.all().iterator(); it.hasNext();) {
					entries.put(it.next(), new LinkedList());
				}
			}
			/**
			 * Returns the live list, so addEntry appends to the map's own collection.
			 */
			public Collection getEntries(KeyScope type){
				return (Collection) entries.get(type);
			}

			public void addEntry(KeyScope type, KeyEntry entry){
				getEntries(type).add(entry);
			}
			public Map getMap(){return entries;}
		}

		/**
		 * Entries in scope and insertion order; assignKeyIds walks this map, so key ids and key
		 * elements follow this order.
		 */
		private KeyMap keyEntries;
		/**
		 * Holds the same KeyEntry objects as keyEntries, so ids set through keyEntries are visible
		 * here when data is written.
		 */
		private KeyMap sortedKeyEntries;
		private GraphMLSerializer serializer;
		/**
		 * Set in writeDocument; every before/after event of the write goes through this chain.
		 */
		private ListenerChain listeners;

		/** Create a new instance of this writer.
		 *
		 *  @param elementMap maps each key scope to the collection of graph items
		 *   whose keys are declared for that scope
		 */
		public GraphMLWriter(Map elementMap){
			// elementMap must hold a collection for every scope in KeyScope.all(), because each
			// one is iterated without a null check.
			keyEntries = new KeyMap();

			for (Iterator it = KeyScope.all().iterator(); it.hasNext();) {
				KeyScope type = (KeyScope) it.next();
				for (Iterator eit = ((Collection)elementMap.get(type)).iterator(); eit.hasNext();) {
					GraphItem element = (GraphItem) eit.next();
					keyEntries.addEntry(type, new KeyEntry(element, null));
				}
			}
			// Sorted once here, so a later write reuses the same per-scope order.
			sortedKeyEntries = sortKeyEntries(keyEntries);
		}

		/**
		 * Builds, for each scope, a list of that scope's entries plus every KeyScope.ALL entry,
		 * ordered by the item's write precedence.
		 */
		private KeyMap sortKeyEntries(KeyMap keyEntries){
			KeyMap sortedKeyEntries = new KeyMap();
			Collection graphKeys = keyEntries.getEntries(KeyScope.ALL);
			for (Iterator it = KeyScope.all().iterator(); it.hasNext();) {
				KeyScope type = (KeyScope) it.next();
				Collection eCol = keyEntries.getEntries(type);
				ArrayList sorted = new ArrayList(eCol);
				// ALL entries are appended to every other scope, GRAPHML included, so a key for
				// all scopes gets data on every element; the ALL list is not doubled.
				if (type != KeyScope.ALL) {
					sorted.addAll(graphKeys);
				}

				// Compares only write precedence; entries with equal precedence get no further
				// ordering from this comparator.
				Sorting.sort(sorted, new Comparator(){
					public int compare(Object o1, Object o2) {
						KeyEntry e1 = (KeyEntry) o1;
						KeyEntry e2 = (KeyEntry) o2;
						return e1.getElement().getWritePrecedence().compareTo(e2.getElement().getWritePrecedence());
					}
				});
				for (Iterator sit = sorted.iterator(); sit.hasNext();) {
					KeyEntry entry = (KeyEntry) sit.next();
					sortedKeyEntries.addEntry(type, entry);
				}
			}
			return sortedKeyEntries;
		}

		/**
		 * The serializer and listeners must be resolved here before any write method runs, since
		 * getSerializer and the listener field are read throughout the pass.
		 */
		void writeDocument(WriteContext context) throws WriteException{
			// install helper objects into context
			GraphMLSerializer serializer = (GraphMLSerializer)context.lookup(GraphMLSerializer.class);
			if (serializer == null) {
				// With no serializer in the context, a ShapeBase instance is used, and a
				// ScopedContext exposes it so lookups in nested contexts find the same serializer.
				this.serializer = new ShapeBase();
				// ensure it is available to all components
				ScopedContext scopedContext = new ScopedContext(context);
				scopedContext.setLookup(GraphMLSerializer.class, this.serializer);
				context = scopedContext;
			}
			else {
				this.serializer = serializer;
			}
			ListenerChain listeners = (ListenerChain)context.lookup(ListenerChain.class);
			// A missing chain is replaced by an empty one, so the fire calls never meet a null.
			this.listeners = listeners == null ? new ListenerChain() : listeners;

			writeGraphml(context);
		}

		/**
		 * Document events wrap the whole graphml element, between startDocument and endDocument.
		 */
		private void writeGraphml(WriteContext context) throws WriteException{
			XmlWriter xmlWriter = context.getWriter();
			xmlWriter.startDocument();
			listeners.fireBeforeDocument(new WriteEvent(this, context, null));
			writeGraphHeader(context);
			listeners.fireAfterDocument(new WriteEvent(this, context, null));
			xmlWriter.endDocument();
		}

		private void writeGraphHeader(final WriteContext context) throws WriteException{
			boolean graphSect = false;
			// If this property is set, the root element gets that namespace prefix; otherwise it
			// is written unprefixed.
			String namespace = (String) context.getProperty("GraphMLRootPrefix");
			if (namespace != null) {
				context.getWriter().writePrefixedStartElement(namespace, "graphml",
					"http://graphml.graphdrawing.org/xmlns");
			}else {
				context.getWriter().writeStartElement("graphml", "http://graphml.graphdrawing.org/xmlns");
			}

			listeners.fireBeforeGraphML(new WriteEvent(this, context, null));

			// A null or empty comment writes nothing.
			String headerComment = (String) context.getProperty("HeaderComment");
			if(null != headerComment && headerComment.length() > 0){
				context.getWriter().writeComment(headerComment);
			}

			// Must run before any data is written: it sets the ids that data elements reference
			// and emits every key element ahead of the graph.
			assignKeyIds(context);

			// data of graphml scope; the graph is written before the first data of higher precedence
			for(Iterator i = sortedKeyEntries.getEntries(KeyScope.GRAPHML).iterator(); i.hasNext();){
				KeyEntry entry = (KeyEntry) i.next();
				// The graph is inserted just before the first entry above NESTED_ELEMENTS. For
				// sorted precedences lower, NESTED_ELEMENTS, higher, the output is data, data,
				// graph, data.
				if(!graphSect && entry.getElement().getWritePrecedence().compareTo(WritePrecedence.NESTED_ELEMENTS) > 0){
					ScopedContext scope = new ScopedContext(context, context.getGraph());
					scope.setProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.GRAPH);
					writeGraph(scope, scope.getGraph());
					graphSect = true;
				}
				writeData(context, entry.getId(), entry.getElement());
			}
			// no data of higher precedence: the graph has not been written yet
			if(!graphSect){
				// Reached when no graphml-scope entry is above NESTED_ELEMENTS, including when
				// there are none, so the graph is always written exactly once.
				ScopedContext scope = new ScopedContext(context, context.getGraph());
				writeGraph(scope, scope.getGraph());
			}
			listeners.fireAfterGraphML(new WriteEvent(this, context, null));
			context.getWriter().writeEndElement();

		}

		/**
		 * Gives each entry a unique id and writes its key element. If an id is taken, the index
		 * counts up to a free one. Example: entry A has id attribute d1 and gets d1, then the
		 * index becomes 1. Entry B has none, tries d1, finds it taken, and gets d2, then the index
		 * becomes 3.
		 */
		private void assignKeyIds(final WriteContext context) throws WriteException {
			HashSet ids = new HashSet();
			int nextFreeIndex = 0;
			for (Iterator tit = KeyScope.all().iterator(); tit.hasNext();) {
				KeyScope type = (KeyScope) tit.next();
				Iterator it = keyEntries.getEntries(type).iterator();
				while (it.hasNext()) {
					KeyEntry keyEntry =  (KeyEntry) it.next();
					// This default is used unless the item's key attributes carry an id in no
					// namespace or the GraphML namespace.
					String suggestedKeyId = "d"+nextFreeIndex;
					Iterator nit = keyEntry.getElement().getKeyAttributes().iterator();
					nextAttr: while (nit.hasNext()) {
						GraphMLAttribute attr = (GraphMLAttribute) nit.next();
						if (((attr.getNamespace() == null) || attr.getNamespace().equals("http://graphml.graphdrawing.org/xmlns"))
							&& "id".equals(attr.getLocalName()))
						{
							suggestedKeyId = attr.getValue();
							break nextAttr;
						}
					}
					// Also catches an explicit id that repeats an earlier one, which is then
					// replaced by the next free generated id.
					while (ids.contains(suggestedKeyId)){
						nextFreeIndex++;
						suggestedKeyId = "d"+nextFreeIndex;
					}
					ids.add(suggestedKeyId);
					keyEntry.setId(suggestedKeyId);
					writeKey(context, keyEntry.getElement(), suggestedKeyId, type);
					nextFreeIndex++;
				}
			}
		}

		/**
		 * Writes a key element from the item's key attributes. The id attribute is always the
		 * assigned one, and a for attribute is added only when the item gives none.
		 */
		private void writeKey(final WriteContext context, GraphItem gi, String id, KeyScope type) throws WriteException {
		context.getWriter().writeStartElement("key", "http://graphml.graphdrawing.org/xmlns");
		boolean hasForAttr = false;
		for (Iterator it = gi.getKeyAttributes().iterator(); it.hasNext();) {
			GraphMLAttribute attr = (GraphMLAttribute) it.next();
			if (attr.getNamespace() == null ||
					attr.getNamespace().equals("http://graphml.graphdrawing.org/xmlns")) {
				// The item's own id is dropped because it may have been replaced in assignKeyIds.
				if("id".equals(attr.getLocalName())) {
					continue;
				}
				else if ("for".equals(attr.getLocalName())) {
					hasForAttr = true;
				}
			}
			context.getWriter().copyAttribute(attr);
		}
		context.getWriter().writeAttribute("id", id);
		// Keys of graphml scope get no automatic for attribute; others use the scope name,
		// lowercased with a fixed locale so the text does not depend on the default locale.
		if (!hasForAttr && (KeyScope.GRAPHML != type)) {
			context.getWriter().writeAttribute("for", type.toString().toLowerCase(Locale.US));
		}
		listeners.fireBeforeKey(new WriteEvent(this, context, gi));
		gi.writeKeyContent(context);
		listeners.fireAfterKey(new WriteEvent(this, context, gi));
		context.getWriter().writeEndElement();
	}

		/**
		 * When the item omits data in this context, nothing is written, not even an empty element
		 * or data events.
		 */
		private void writeData(final WriteContext context, String key, GraphItem gi) throws WriteException{
			if(!gi.omitsData(context)){
				context.getWriter().writeStartElement("data", "http://graphml.graphdrawing.org/xmlns");
				context.getWriter().writeAttribute("key", key);
				for (Iterator it = gi.getDataAttributes().iterator(); it.hasNext();) {
					GraphMLAttribute attr = (GraphMLAttribute) it.next();
					// Any GraphML id or for attribute is skipped, since data elements take only
					// the key reference written above.
					if ((attr.getNamespace() == null ||
						 attr.getNamespace().equals("http://graphml.graphdrawing.org/xmlns")) &&
						("id".equals(attr.getLocalName()) || "for".equals(attr.getLocalName()))) {
						// superfluous
						continue;
					}
					context.getWriter().copyAttribute(attr);
				}
				listeners.fireBeforeData(new WriteEvent(this, context, gi));
				gi.writeDataContent(context);
				listeners.fireAfterData(new WriteEvent(this, context, gi));
				context.getWriter().writeEndElement();
			}
		}

		/**
		 * Writes a graph element with data and child elements interleaved by precedence, as
		 * writeGraphHeader does for the graph itself. An id is written only when the serializer
		 * returns one.
		 */
		private void writeGraph(final WriteContext context, Graph graph) throws WriteException{
			context.getWriter().writeStartElement("graph", "http://graphml.graphdrawing.org/xmlns");
			String id = getSerializer().getGraphId(graph, context);
			if(null != id){
				context.getWriter().writeAttribute("id", id);
			}
			// Every graph is declared directed, whatever the graph itself holds.
			context.getWriter().writeAttribute("edgedefault", "directed");
			listeners.fireBeforeGraph(new WriteEvent(this, context, graph));

			boolean graphElements = false;
			for(Iterator i = sortedKeyEntries.getEntries(KeyScope.GRAPH).iterator(); i.hasNext();){
				KeyEntry entry = (KeyEntry) i.next();
				// Nodes and edges go before the first graph-scope entry above NESTED_ELEMENTS; if
				// there is none, they go after all the data.
				if(!graphElements && entry.getElement().getWritePrecedence().compareTo(WritePrecedence.NESTED_ELEMENTS) > 0){
					writeGraphElements(context);
					graphElements = true;
				}
				writeData(context, entry.getId(), entry.getElement());
			}
			if(!graphElements){
				writeGraphElements(context);
			}

			listeners.fireAfterGraph(new WriteEvent(this, context, graph));

			context.getWriter().writeEndElement();
		}

		/**
		 * Chooses which nodes and edges belong to the graph in the context. A GraphTopology lookup
		 * limits them to a subtree; without one, every node and edge of the context graph is
		 * taken.
		 */
		private void writeGraphElements(final WriteContext context) throws WriteException{

		final GraphTopology topology = (GraphTopology)
		    context.lookup(GraphTopology.class);
		NodeList2 nodeList;
		EdgeList edgeList;
		if (topology != null) {
		    Node2 root = null;
		    // A path of more than two elements means this call writes a nested graph, and the code
		    // takes the node holding it from the second path element as root.
		    if (context.getContainerPath().size() > 2) {
		        // the second element of the path is the root node
		        Iterator path = context.getContainerPath().iterator();
		        path.next();
		        root = (Node2) path.next();
		    } else {
		        root = topology.getRoot(context);
		    }
		    nodeList = topology.getNodes(context, root);
		    edgeList = topology.getEdges(context, context.getGraph());
		} else {
			nodeList = new NodeList2(context.getGraph().nodes());
			edgeList = new EdgeList(context.getGraph().edges());
		}


		    // All nodes of this graph are written before any of its edges, and each gets its own
		    // scope marked with the node key scope.
		    for (Iterator i = nodeList.iterator(); i.hasNext();){
		    	Node2 node = (Node2) i.next();
		    	ScopedContext scope =  new ScopedContext(context, node);
		    	scope.setProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.NODE);
		    	writeNode(scope, node);
		    }

			for(EdgeCursor ec = edgeList.cursor(); ec.ok(); ec.next()){
		    	Edge edge = ec.edge();
		    	ScopedContext scope =  new ScopedContext(context, edge);
		    	scope.setProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.EDGE);
		    	writeEdge(scope, edge);
			}
		}

		/**
		 * Writes an edge that references its end nodes by serializer id, with optional port names
		 * and all edge-scope data.
		 */
		private void writeEdge(final WriteContext context, Edge edge) throws WriteException{
			final GraphTopology topology = (GraphTopology)
		            context.lookup(GraphTopology.class);

    Node2 source;
    Node2 target;
    if (topology != null) {
        source = topology.getSource(context, edge);
        target = topology.getTarget(context, edge);
    } else {
        source = edge.source();
        target = edge.target();
    }
    // edges without both end nodes are skipped
    if ((source == null) || (target == null)) {
        return;
    }

			// Node ids come from the same serializer that wrote the node elements, so the
			// references resolve within the document.
			String sourceRef = getSerializer().getNodeId(source, context);
			String targetRef = getSerializer().getNodeId(target, context);
			context.getWriter().writeStartElement("edge", "http://graphml.graphdrawing.org/xmlns");
			String id = getSerializer().getEdgeId(edge, context);
			if(null != id){
				context.getWriter().writeAttribute("id", id);
			}
			context.getWriter().writeAttribute("source", sourceRef);
			context.getWriter().writeAttribute("target", targetRef);
			// Port attributes are written only when a PortProvider is in the context and returns a
			// port for that end.
			PortProvider portProvider = (PortProvider) context.lookup(PortProvider.class);
			if(null != portProvider){
				Port sourcePort = portProvider.getSourcePort(edge, context);
				Port targetPort = portProvider.getTargetPort(edge, context);
				if(null != sourcePort){
					String name = getSerializer().getPortName(sourcePort, edge.source(), context);
					context.getWriter().writeAttribute("sourceport", name);
				}
				if(null != targetPort){
					String name = getSerializer().getPortName(targetPort, edge.target(), context);
					context.getWriter().writeAttribute("targetport", name);
				}
			}

			listeners.fireBeforeEdge(new WriteEvent(this, context, edge));

			// Edges have no nested elements, so their data is written in plain precedence order.
			for (Iterator it = sortedKeyEntries.getEntries(KeyScope.EDGE).iterator(); it.hasNext();) {
				KeyEntry entry = (KeyEntry) it.next();
				writeData(context, entry.getId(), entry.getElement());
			}

			listeners.fireAfterEdge(new WriteEvent(this, context, edge));

			context.getWriter().writeEndElement();
		}

		/**
		 * Writes a node and its id, then its data. Nested graph and ports go before the first
		 * node-scope entry above NESTED_ELEMENTS, or after all data if there is none.
		 */
		private void writeNode(final WriteContext context, Node2 node) throws WriteException{
			String id = getSerializer().getNodeId(node, context);
			context.getWriter().writeStartElement("node", "http://graphml.graphdrawing.org/xmlns");
			context.getWriter().writeAttribute("id", id);
			listeners.fireBeforeNode(new WriteEvent(this, context, node));
			boolean portParts = false;
			for(Iterator i = sortedKeyEntries.getEntries(KeyScope.NODE).iterator(); i.hasNext();){
				KeyEntry entry = (KeyEntry) i.next();
				if(!portParts && entry.getElement().getWritePrecedence().compareTo(WritePrecedence.NESTED_ELEMENTS) > 0){
					writeNodePorts(context, node);
					portParts = true;
				}
				writeData(context, entry.getId(), entry.getElement());
			}
			if(!portParts){
				writeNodePorts(context, node);
			}

			listeners.fireAfterNode(new WriteEvent(this, context, node));

			context.getWriter().writeEndElement();
		}

		/**
		 * Writes the node's nested graph, if any, followed by its ports, so writeGraph recurses
		 * once per nested level.
		 */
		private void writeNodePorts(final WriteContext context, Node2 node) throws WriteException {
			final GraphTopology topology = (GraphTopology)
		            context.lookup(GraphTopology.class);
			// Without a topology, or for a leaf node, no nested graph is written.
			if (topology != null && !topology.isLeaf(context, node)) {
				ScopedContext graphContext = new ScopedContext(context, topology.getNestedGraph(context, node));
				graphContext.setProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.GRAPH);
				writeGraph(graphContext, graphContext.getGraph());
			}
			PortProvider portProvider = (PortProvider) context.lookup(PortProvider.class);
			if(null != portProvider){
				// A null collection means no ports and is skipped without error.
				Collection ports = portProvider.getPorts(node, context);
				if(null != ports){
					for (Iterator i = ports.iterator(); i.hasNext();) {
						Port port = (Port) i.next();
						ScopedContext portContext = new ScopedContext(context, port);
						portContext.setProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.PORT);
						writePort(portContext, node, port);
					}
				}
			}
		}

		/**
		 * Writes a port element named by the serializer, followed by all port-scope data in
		 * precedence order.
		 */
		private void writePort(final WriteContext context, Node2 node, Port port) throws WriteException{
			String name = getSerializer().getPortName(port, node, context);

			context.getWriter().writeStartElement("port", "http://graphml.graphdrawing.org/xmlns");
			context.getWriter().writeAttribute("name", name);
			listeners.fireBeforePort(new WriteEvent(this, context, port));

			for (Iterator i = sortedKeyEntries.getEntries(KeyScope.PORT).iterator(); i.hasNext();) {
				KeyEntry entry = (KeyEntry) i.next();
				writeData(context, entry.getId(), entry.getElement());
			}

			listeners.fireAfterPort(new WriteEvent(this, context, port));

			context.getWriter().writeEndElement();
		}

		/**
		 * Null until writeDocument has run.
		 */
		private GraphMLSerializer getSerializer(){
			return serializer;
		}
	}
