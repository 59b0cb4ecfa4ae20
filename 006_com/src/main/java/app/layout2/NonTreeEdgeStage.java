package app.layout2;

import app.algo.HiddenEdges;
import app.algo.StrongNodeComponents3;
import app.layout.AbstractLayouter;
import app.layout.Layouter;

/**
 * Stage that partitions an arbitrary graph into a set of tree edges and a set
 * of non-tree edges. The tree edges are layed out using a configurable tree
 * stage and the non-tree edges are then reinserted into the graph
 */
public class NonTreeEdgeStage extends AbstractLayouter {
	
	/**
	 * Data provider key for marking edges that are treated as non-tree edges.
	 */
	public final static Object NON_TREE_EDGES_DPKEY = 
		"TreeReductionStage#NON_TREE_EDGES_DPKEY";

	private Layouter coreStage;
	private Object dataProviderKey;
	
	public boolean canLayout(app.layout.LayoutGraph graph) { 
		return true; 
	}
	
	public void doLayout(app.layout.LayoutGraph graph) {
		app.linked.DataProvider nonTreeEdges = graph.getDataProvider(NON_TREE_EDGES_DPKEY);
		app.linked.EdgeCursor ec;
		
		app.linked.EdgeList non_tree_parentEdges = new app.linked.EdgeList();
		
		// Marked edges are removed before the spanning tree is computed so they can never become
		// tree edges.
		if (nonTreeEdges != null)
			for (ec = graph.edges(); ec.valid(); ec.next())
				if (nonTreeEdges.getBoolean(ec.current())) {
					graph.removeEdge(ec.current());
					non_tree_parentEdges.add(ec.current());
				}

		app.linked.EdgeList hiddenEdges = HiddenEdges.find(graph);
		app.linked.EdgeList tree_parentEdges = 
			StrongNodeComponents3.findMaxSpanningTree(graph);
		// Every edge still in the graph that is not in the spanning tree becomes a non-tree edge.
		app.linked.EdgeList tree_tree_parentEdges = new app.linked.EdgeList(graph.edges());

		tree_tree_parentEdges.removeAll(tree_parentEdges);
		
		// Hidden edges are restored only after the spanning tree is found, so they take part in
		// the tree layout without affecting tree choice.
		for (ec = hiddenEdges.cursor(); ec.valid(); ec.next())
			graph.restoreEdge(ec.current());

		for (ec = tree_tree_parentEdges.cursor(); ec.valid(); ec.next())
			graph.removeEdge(ec.current());

		getLayouter().doLayout(graph);
		
		// All removed edges come back after the tree layout and are then passed to the core stage
		// as non-tree edges.
		for (ec = tree_tree_parentEdges.cursor(); ec.valid(); ec.next())
			graph.addEdge(ec.current());
		
		for (ec = non_tree_parentEdges.cursor(); ec.valid(); ec.next())
			graph.addEdge(ec.current());

		tree_tree_parentEdges.append(non_tree_parentEdges);
		
		app.linked.EdgeMap nonTreeEdgeMap = graph.createEdgeMap();

		for (ec = tree_tree_parentEdges.cursor(); ec.valid(); ec.next())
			nonTreeEdgeMap.setBoolean(ec.current(), true);
		
		applyLayoutResult(graph, nonTreeEdgeMap);
		graph.dispose(nonTreeEdgeMap);
	}
	
	protected void applyLayoutResult(app.layout.LayoutGraph graph, app.linked.EdgeMap nontree_parentEdgeMap) {
		if (coreStage == null) {
			return;
		}
		
		app.linked.DataProvider edgeSelector = null;
		
		// A provider already registered under the key is kept and put back after the core stage
		// runs.
		if (dataProviderKey != null) {
			/* Register the non-tree edges under the configured key */
			edgeSelector = graph.getDataProvider(dataProviderKey);
			graph.setDataProvider(dataProviderKey, nontree_parentEdgeMap);
		}
		
		if (coreStage instanceof EdgeLabelStage)
			((EdgeLabelStage) coreStage).edgeSelector = nontree_parentEdgeMap;
		
		coreStage.doLayout(graph);
		
		/* Clean data providers */
		graph.removeDataProvider(dataProviderKey);
		
		if (edgeSelector != null)
			graph.setDataProvider(dataProviderKey, edgeSelector);
	}
	
	public Layouter getCoreStage() {
		return coreStage;
	}
	
	public void setCoreStage(Layouter coreStage) {
		this.coreStage = coreStage;
	}
	
	/**
	 * Returns the key under which the map of non-tree edges is
	 * registered while the core stage runs.
	 */
	public Object getDataProviderKey() {
		return dataProviderKey;
	}
	
	/**
	 * Sets the key under which the map of non-tree edges is
	 * registered while the core stage runs.
	 */
	public void setDataProviderKey(Object dataProviderKey) {
		this.dataProviderKey = dataProviderKey;
	}
	
	/**
	 * Creates the default layouter for the non-tree edges.
	 */
	public Layouter createStage() {
		return new EdgeLabelStage();
	}
}
