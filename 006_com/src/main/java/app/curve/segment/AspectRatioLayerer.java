/*
 * Splits the graph into connected components, lays out each component with the delegate Solver
 * into its own layer list taken from the SegmentView, then merges those lists into one target
 * list. Before merging, the components are sorted with Graph2, and the merge itself is done by a
 * MathUtil accumulator. When the graph's "AspectRatioComponentLayerer.GROUPING_SUPPORT" provider
 * supplies a GroupingFeature that supports grouping, the merge instead goes into a separate list.
 * In that case components are attached to SubtreeLayout objects per group representative, those
 * layouts rewrite per-node layer numbers, and the nodes are then renumbered densely and added to
 * layerConfig. The graph field is set at the start of layer and is read by the scaling, bounds and
 * static accessor methods, so these only work after a layer call has begun.
 */
package app.curve.segment;

import java.util.Arrays;

import app.geom.Bounds;
import app.layout.LayoutGraph;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.linked.DataProvider;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.centrality.GraphPartitions;
import app.transform.ComponentBuilder;
import graph.transform.DataFactory;

/**
 * Layers each connected component of the graph separately with a delegate
 * and then merges the component layerings.
 */
public class AspectRatioLayerer implements Solver {

	private static final int FIRST_INDEX = 0;
	private static final int SECOND_INDEX = 1;
	
	private static final double DEFAULT_SPACING_X = 30;
	private static final double DEFAULT_SPACING_Y = 30;
	
	private static final Bounds EMPTY_BOUNDS = new Bounds(0,0,0,0);
	
	private LayoutGraph graph;
	
	/**
	 * Target ratio for isCloserToAspectRatio; the constructor sets it to 1 and enabled to true,
	 * and when enabled is false both scaling factors report 1.
	 */
	private double aspectRatio;
	private boolean enabled;
	private Solver delegate;
	
	public AspectRatioLayerer(Solver delegate) {
		aspectRatio = 1;
		enabled = true;
		this.delegate = delegate;
	}

	public Solver getDelegate() {
		return delegate;
	}

	public void setDelegate(Solver delegate) {
		if(delegate == null) {
			throw new NullPointerException();
		}
		this.delegate = delegate;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public double getAspectRatio() {
		return aspectRatio;
	}
	
	public void setAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}
	
	/**
	 * True only when the provider exists, yields a non-null value for the graph, and that value
	 * reports support; a value that is not a GroupingFeature makes the cast throw
	 * ClassCastException.
	 */
	private boolean hasGroupingSupport(LayoutGraph graph) {
		DataProvider fis = graph.getDataProvider("AspectRatioComponentLayerer.GROUPING_SUPPORT");
		if(fis == null) {
			return false;
		}
		GroupingFeature f = (GroupingFeature) fis.get(graph);
		return f != null && f.isGroupingSupported();
	}
	
	/*
	 * Layer the graph.
	 */
	public void layer(LayoutGraph graph, SegmentView layerConfig, LayoutInfo layerContext) {

		this.graph = graph;

		boolean groupingSupported = hasGroupingSupport(graph);
		
		Solver delegate = getDelegate();
		
		TypedStore nodeIndex = graph.nodeIndexStore();
		// labelComponents writes each node's component number into nodeIndex and returns the
		// count; with a single component the delegate lays out the whole graph directly into
		// layerConfig and nothing is merged.
		int componentCount = GraphPartitions.labelComponents(graph, nodeIndex);
		if(componentCount == 1) {
			delegate.layer(graph, layerConfig, layerContext);
			return;
		}
		
		// One RouteMetrics per component: it is created at the first node the cursor meets for
		// that component and extended by the later ones, so every index from 0 to componentCount -
		// 1 must occur for the array to fill.
		RouteMetrics[] components = new RouteMetrics[componentCount];
		for(NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
			Node3 n = nc.node();
			int ind = nodeIndex.getInt(n);
			if(components[ind] == null) {
				components[ind] = new RouteMetrics(this, n, ind);
			} else {
				components[ind].addNode(n);
			}
		}
	
		// layer each component on its own
        ComponentBuilder builder = new ComponentBuilder(graph, nodeIndex);
		// Each component receives a fresh layer list from layerConfig.next(); its tag is appended
		// to the builder before the delegate runs, and the builder is finished only after every
		// component is done.
		for(int i = 0; i < components.length; i++) {			
			RouteMetrics component = components[i];
			builder.append(component.getTag());
			component.setLayout(layerConfig.next());
			
			delegate.layer(graph, component.getLayout(), layerContext);
		}
        builder.finish();
		
		Arrays.sort(components, new Graph2(this, null));
		
		MathUtil posPreservingLayerer = new MathUtil(this);
		// With grouping, the merge goes into another new list so that layerConfig only receives
		// layers after renumbering; without grouping, the merge writes straight into layerConfig
		// and the method ends after it.
		SegmentView targetConfig = groupingSupported ? layerConfig.next() : layerConfig;
		for(int i = 0; i < components.length; i++) {
			posPreservingLayerer.accumulate(components[i], targetConfig);
		}
		
		if(groupingSupported) {
			// Records, for each node, the index of the merged layer that holds it; the subtree
			// layouts below read and rewrite these values.
			TypedStore comps = DataFactory.createStore();
			for(int i = 0; i < targetConfig.size(); i++) {
				Layer l = targetConfig.get(i);
				ElementList elis = l.nodes();
				for(NodeCursor nc = elis.cursor(); nc.valid(); nc.next()) {
					Node3 n = nc.node();
					comps.setInt(n, i);
				}
			}

			ElementList compNodes = new ElementList(graph.nodeCursor());
			
			// The provider is fetched again; hasGroupingSupport has already shown it is present
			// and supports grouping. beginGrouping and endGrouping bracket all grouping work.
			DataProvider fis = graph.getDataProvider("AspectRatioComponentLayerer.GROUPING_SUPPORT");
			GroupingFeature f = (GroupingFeature) fis.get(graph);
			f.beginGrouping();
			
			GroupHelper g = new GroupHelper(graph);
			ElementList groupedNodes = collectMembers(g);
			TypedStore subTrees = DataFactory.createStore();
			for(NodeCursor nc = groupedNodes.cursor(); nc.valid(); nc.next()) {
				Node3 n = nc.node();
				subTrees.setObject(n, new SubtreeLayout(this, n, g));
			}
			SubtreeLayout tree = new SubtreeLayout(this, g.root(), g);
			
			assignRoutes(components, g, tree, subTrees);
			
			// Every grouped node's layout runs before the root layout, in the order collectMembers
			// returned.
			for(NodeCursor nc = groupedNodes.cursor(); nc.valid(); nc.next()) {
				Node3 n = nc.node();
				SubtreeLayout tr = (SubtreeLayout) subTrees.getObject(n);
				tr.layout(comps, subTrees);
			}
			
			tree.layout(comps, subTrees);
			// After sorting, the stored values are replaced by a counter that rises by one
			// whenever a node's value differs from the previous node's; for example, values
			// 2,2,5,7,7 become 0,0,1,2,2.
			compNodes.sort(new AbstractRouter(this, comps));
			
			int minsubComponentLayer = 0;
			int lastsubComponentLayer = minsubComponentLayer;
			NodeCursor cr = compNodes.cursor();
			
			int subComponentLayer;
			// compNodes.first() needs at least one node in the graph.
			subComponentLayer = comps.getInt(compNodes.first());
			for(; cr.valid(); cr.next()) {
				Node3 nn = cr.node();
				int cmpl = comps.getInt(nn);
				if(cmpl != subComponentLayer) {
					lastsubComponentLayer += 1;
					subComponentLayer = cmpl;
				}
				comps.setInt(nn, lastsubComponentLayer);
			}
			
			/*
			 * Before we can actually start, we need to generate as
			 * many layers as needed.
			 */
			for(int i = minsubComponentLayer; i <= lastsubComponentLayer; i++) {
				byte kind = i < targetConfig.size() ? targetConfig.get(i).kind() : (byte) 0;
				layerConfig.getAt(kind, i);
			}
			
			for(cr = compNodes.cursor(); cr.valid(); cr.next()) {
				Node3 nn = cr.node();
				layerConfig.get(comps.getInt(nn)).addNode(nn);
			}

			g.release();
			
			f.endGrouping();
		}
		
	}

	/*
	 * Collects the nodes of the reversed subtree of the grouping root
	 * that the grouping contains.
	 */
	private ElementList collectMembers(GroupHelper g) {
		ElementList ret = new ElementList();
		
		ElementList subtree = g.subtree(g.root());
		subtree.reverse();
		for(NodeCursor nc = subtree.cursor(); nc.valid(); nc.next()) {
			Node3 n = nc.node();
			if(g.contains(n)) {
				ret.add(n);
			}
		}
		
		return ret;
	}
	
	/*
	 * Adds each component whose nodes all share the same representative
	 * to the SubtreeLayout of that representative, or to the top level
	 * SubtreeLayout if the representative is the root. Other components
	 * are not added.
	 */
	private void assignRoutes(RouteMetrics[] comps, GroupHelper grouping, SubtreeLayout tree, TypedStore groups) {

		for(int i = 0; i < comps.length; i++) {
			RouteMetrics comp = comps[i];
			ElementList nodes = comp.getNodes();
			
			// Representative of the component's first node; the loop then checks every node,
			// including that one, against it.
			Node3 parent = null; 
			{
				Node3 par = grouping.representative(nodes.first());
				parent = par;
			}
			
			boolean unidim = true;
			for(NodeCursor nc = nodes.cursor(); nc.valid(); nc.next()) {
				Node3 n = nc.node();
				Node3 par = grouping.representative(n);
				if((parent == null && par != null)
						|| (parent != null && !parent.equals(par))) {
					unidim = false;
					break;
				}
			}
			// A component whose nodes have mixed representatives is attached to nothing; otherwise
			// it joins the root tree, or the SubtreeLayout that collectMembers stored for the
			// representative.
			if(unidim) {
				if(parent == grouping.root()) {
					tree.addChild(comp);
				} else {
					((SubtreeLayout) groups.getObject(parent)).addChild(comp);
				}
			}
		}
	}

	/*
	 * Returns the horizontal scaling factor of the node,
	 * returns 1 if scaling is inactive.
	 */
	private double getHorizontalFactor(Node3 node) {
		if(!enabled) {
			return 1;
		}
		
		return graph.horizontalFactorOf(node);
	}

	/*
	 * Returns the vertical scaling factor of the node,
	 * returns 1 if scaling is inactive.
	 */
	private double getVerticalFactor(Node3 node) {
		if(!enabled) {
			return 1;
		}
		
		return graph.verticalFactorOf(node);
	}
	
	/*
	 * Returns true if the first ratio is closer to the current aspect ratio
	 * than the second ratio.
	 */
	private boolean isCloserToAspectRatio(double ratio1, double ratio2) {
		// Each ratio is turned into a factor of at least 1 relative to the target. With
		// aspectRatio 2, ratio 3 gives 1.5 and ratio 1 gives 2, so 3 is closer; ratios 4 and 1
		// both give 2 and return false.
		double ratio1d = ratio1 > aspectRatio ? (ratio1 / aspectRatio) : (aspectRatio / ratio1);
		double ratio2d = ratio2 > aspectRatio ? (ratio2 / aspectRatio) : (aspectRatio / ratio2);
		return ratio1d < ratio2d;
	}
	
	private Bounds getNodeBounds(Node3 node) {
		if(node == null) {
			return EMPTY_BOUNDS;
		}
		
		Bounds bnd;
		// A null node, a missing BOUNDS provider and a null result from Bounds.from all return the
		// one shared EMPTY_BOUNDS instance.
		DataProvider bnds = graph.getDataProvider(GroupingKeys.BOUNDS);
		bnd = bnds == null ? null : Bounds.from(bnds.get(node));
		if(bnd == null) {
			return EMPTY_BOUNDS;
		}
		
		return bnd;
	}

	/**
	 * Static accessors that give other classes holding this instance the graph, scaling factors,
	 * ratio check and bounds.
	 */
	static LayoutGraph graphOf(AspectRatioLayerer layerer) {
		return layerer.graph;
	}

	static double verticalFactorOf(AspectRatioLayerer layerer, Node3 node) {
		return layerer.getVerticalFactor(node);
	}

	static double horizontalFactorOf(AspectRatioLayerer layerer, Node3 node) {
		return layerer.getHorizontalFactor(node);
	}

	static boolean closerToAspectRatio(AspectRatioLayerer layerer, double ratio1, double ratio2) {
		return layerer.isCloserToAspectRatio(ratio1, ratio2);
	}

	static Bounds nodeBoundsOf(AspectRatioLayerer layerer, Node3 node) {
		return layerer.getNodeBounds(node);
	}

}
