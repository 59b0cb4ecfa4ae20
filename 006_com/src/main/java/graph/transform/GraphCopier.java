package graph.transform;

import java.util.HashMap;
import java.util.Map;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.Graph;
import graph.linked.LinkedGraphFactory;
import app.linked.Node3;
import app.linked.NodeCursor;

/**
 * The <code>GraphCopier</code> class can be used to 
 * copy all or a portion of a given graph.
 * <p>
 * If no target graph is specified, the target graph is obtained
 * from the copy factory.
 * </p><p>
 * If the source and target graph are identical, the nodes and edges
 * to be copied are first collected in lists which are iterated
 * instead of the graph itself.
 * </p><p>
 * The actual creation of nodes and edges is delegated to a
 * {@link CopyFactory}, which allows changing the copying process
 * in subclasses.
 * </p>
 * 
 * @see Graph 
 */
public class GraphCopier 
{

	/**
	 * Never null: both constructors and setFactory reject null, so copy operations can call it
	 * without a check.
	 */
	private CopyFactory factory;

	
	// flags to prepare factory
	private boolean nodeLists,edgeLists,values;
	
	
	public boolean getNodeLists() {
		return nodeLists;
	}

	public void setNodeLists(boolean nodeLists) {
		this.nodeLists = nodeLists;
	}

	public boolean getEdgeLists() {
		return edgeLists;
	}

	public void setEdgeLists(boolean edgeLists) {
		this.edgeLists = edgeLists;
	}

	public boolean getValues() {
		return values;
	}

	public void setValues(boolean values) {
		this.values = values;
	}

	/**
	 * Creates a new instance of <code>GraphCopier</code>
	 */
	public GraphCopier() 
	{
		// Copies into a graph that a LinkedGraphFactory supplies; use the other constructor to
		// copy into a different graph type.
		this(new LinkedGraphFactory());		
	}

	/**
	 * Creates a new instance of <code>GraphCopier</code>
	 * with the specified copy factory
	 */
	public GraphCopier(CopyFactory copyFactory) 
	{
		if (copyFactory == null)
			throw new NullPointerException("copyFactory");		
		factory = copyFactory;	
	}


	/**
	 * Copies the specified graph to a new target graph
	 * obtained from the copy factory.
	 */
	public Graph copy(Graph sourceGraph) 
	{
		return copyNodes(sourceGraph, getNodes(sourceGraph));
	}
	

	/**
	 * Copies all nodes from the specified cursor together with 
	 * all of their incident edges to a new target graph obtained
	 * from the copy factory.
	 */
	public Graph copyNodes(Graph sourceGraph,NodeCursor nodes) 
	{
		// Wrapping happens on every call, so the flags in force at call time decide which maps and
		// values are copied. The stored factory itself is never changed.
		CopyFactory factory = wrapFactory(getFactory(),sourceGraph);
		Graph target = createTarget(factory,sourceGraph);
		copyGraph(factory, sourceGraph, nodes, null, target);
		return target;
	}
	
	/**
	 * Copies the specified graph into the specified target graph.
	 */
	public ElementList copyWithTarget(Graph sourceGraph,Graph target) 
	{
		return copyNodesInto(sourceGraph, getNodes(sourceGraph), target);
	}

	/**
	 * Returns the current copyFactory.
	 */
	public CopyFactory getFactory() 
	{
		return factory;
	}

	/**
	 * Sets the current copyFactory.
	 */
	public void setFactory(CopyFactory copyFactory) 
	{
		if (copyFactory == null) throw new NullPointerException();
		this.factory = copyFactory;

	}

	/**
	 * Creates a target graph for copying using <code>copyFactory</code>.
	 */
	protected Graph createTarget(CopyFactory copyFactory,Graph sourceGraph) 
	{
		// default implementation returns copyFactory.getGraph()
		return copyFactory.getGraph();
	}

	/**
	 * Decorators nest in order: node lists innermost, then edge lists, then one ValueCopyFactory
	 * per data provider key. Because DelegatingCopyFactory runs its own hook after the delegate
	 * copies, inner decorators act first on each node and edge. A source with no provider keys
	 * adds no value layer.
	 */
	private CopyFactory wrapFactory(CopyFactory factory, Graph sourceGraph) 
	{
		CopyFactory result = factory;
		if (nodeLists) {
			result = new NodeListCopyFactory(result);
		}
		if (edgeLists) {
			result = new OutEdgeCopyFactory(result);
		}
		if (values) {
			Object[]  keys = sourceGraph.getDataProviderKeys();
			for (int i = 0; i<keys.length;i++) {
				Object key = keys[i];
				result = new ValueCopyFactory(result, key);
			}
		}
		return result;
	}

	/**
	 * Copies all nodes from the specified cursor together with 
	 * all of their incident edges to the specified target graph.
	 */
	public ElementList copyNodesInto(Graph sourceGraph,NodeCursor nodes,Graph target) 
	{
		CopyFactory factory = wrapFactory(getFactory(),sourceGraph);
		return copyGraph(factory, sourceGraph, nodes, null, target);
	}

	public ElementList copyEdgesInto(Graph sourceGraph,NodeCursor nodes, EdgeCursor edges, Graph target) {
		CopyFactory factory = wrapFactory(getFactory(),sourceGraph);
		return copyGraph(factory, sourceGraph, nodes, edges, target);
	}


	/**
	 * Copies the nodes first, then only the edges whose two end nodes were both copied. Returns
	 * the new nodes in cursor order. The factory is initialized before any copy is made and
	 * finished after the last one.
	 */
	private ElementList copyGraph(
		CopyFactory factory, 
		Graph sourceGraph, 
		final NodeCursor nodes, 
		EdgeCursor edges,
		Graph target) 
	{
		initialize(factory,sourceGraph,target);
		
		ElementList copy = new ElementList();
		Map copiedNodes = createNodeMap();
		Map copiedEdges = createEdgeMap();
		
		// If we are copying to ourself
		// use a list to copy the nodes.
		NodeCursor iter = sourceGraph == target ? new ElementList(nodes).cursor() : nodes;
		
		// copy the nodes
		while (iter.ok()) {
			Node3 n = iter.node();
			Node3 nClone = copyNode(factory,target,n);
			
			// A node that the cursor yields twice is copied twice; the map keeps only the last
			// clone.
			copiedNodes.put(n, nClone);
			copy.add(nClone);
			
			iter.next();
		}
		
		EdgeCursor eiter;
		if (edges != null) {
			eiter = edges;
		} else {
			// With no explicit edge cursor, every source edge is a candidate; the map lookup below
			// drops those that touch uncopied nodes.
			eiter = getEdges(sourceGraph);
		}
		
		// If we are copying to ourself
		// use a list to copy the edges.
		if (sourceGraph == target) {
			// The same snapshot rule applies to edges, so edge copies added to the source are not
			// iterated.
			eiter = new EdgeList(eiter).cursor();
		}

		// copy the edges
		while (eiter.ok()) {
			Edge e = eiter.edge();
			Node3 v = e.source();
			Node3 w = e.target();
			Node3 vClone = (Node3)copiedNodes.get(v);
			Node3 wClone = (Node3)copiedNodes.get(w);
			
			// don't copy edges that will dangle
			if (vClone != null && wClone != null) {
				Edge eClone = copyEdge(factory,target,vClone,wClone,e);
				
				// The null check allows a subclass to return null from createEdgeMap and skip edge
				// bookkeeping; finish then receives a null edge map, which CopyFactory.finish
				// allows.
				if (copiedEdges != null) copiedEdges.put(e, eClone);
			}
			eiter.next();
		}
		
		finish(factory,sourceGraph,target,copiedNodes,copiedEdges);
		return copy;
	}

	protected void initialize(CopyFactory factory, Graph sourceGraph, Graph target) 
	{
		factory.initialize(sourceGraph, target);
	}

	protected void finish(
		CopyFactory factory, 
		Graph sourceGraph, 
		Graph target, 
		Map nodeMap,Map edgeMap) 
	{
		factory.finish(sourceGraph, target, nodeMap, edgeMap);
	}

	/**
	 * Subclasses may return null to skip recording copied edges.
	 */
	protected Map createEdgeMap() 
	{
		return new HashMap();
	}

	protected Edge copyEdge(
		CopyFactory factory,
		Graph target, 
		Node3 source, 
		Node3 target2, 
		Edge e) 
	{
		return factory.copyEdge(target,source,target2,e);
	}

	protected EdgeCursor getEdges(Graph sourceGraph) 
	{
		return sourceGraph.edges();
	}

	protected Node3 copyNode(CopyFactory factory,Graph target,Node3 n) 
	{
		return factory.copyNode(target,n);
	}

	protected Map createNodeMap() 
	{
		return new HashMap();

	}

	protected NodeCursor getNodes(Graph sourceGraph) 
	{
		return sourceGraph.nodes();
	}
}
