/*
 * Lays out a grouped graph group by group: each qualifying group's content is laid out with the
 * layouter registered under groupLayouterKey, the group is sized from its content, and the top
 * level is laid out last with the core layouter. Before each pass, edges that cross a group border
 * are reattached to the group node, with their port candidates moved into its frame. Afterwards
 * they return to their original ends, and the side where each leaves its node is recorded to price
 * later slots. Node and edge maps created in doLayout are shared by all helpers, and each group's
 * content is finally shifted by how far its group moved.
 */
package app.layout.align;

import app.linked.ElementList;
import app.linked.TypedStore;
import app.linked.Cursor2;
import app.linked.ChainList;
import app.linked.NodeCursor;
import graph.transform.DataFactory;
import app.geom.Box2;
import app.geom.LineSegment;
import app.geom.Polyline;
import app.geom.PointCursor;
import app.layout.AbstractLayouter;
import app.layout.BendList;
import app.layout.LayoutGraph;
import app.layout.EdgeRouter;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.SlotPoint;
import app.layout.SlotList;
import app.layout.BooleanData;
import app.layout.PortConstraintKeys;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ListCell;
import app.linked.Node;
import app.geom.Point2;
import app.geom.Size;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Layouter} that lays out the content of each group node with the 
 * layouter registered for it under {@link #groupLayouterKey} (or with the 
 * core layouter), bottom-up, and finally lays out the top level of the graph 
 * with the core layouter.
 */
public class RecursiveGroupLayouter extends AbstractLayouter
{
	/**
	 * Data provider key identifying the {@link Layouter} instance to use 
	 * for the layout of the content of the group nodes 
	 * to which this provider is added as node data provider.
	 */
	public static final Object groupLayouterKey = "y.layout.grouping.RecursiveGroupLayouter.GROUP_NODE_LAYOUTER_DPKEY";

	public static final Layouter defaultLayouter = new NoOpLayout(null);
	
	/**
	 * Cost added to every slot except the middle one of a side, so the centered slot is preferred.
	 */
	private static final double bendPenalty = 1;
	/**
	 * Cost added to a slot lying within slotTolerance of a point where a routed edge already
	 * leaves the node on that side.
	 */
	private static final double overlapPenalty = 10;
	/**
	 * Margin by which node bounds are widened in isNodeAtPoint; with x = 0 and width 20, a point
	 * counts as on the node for x strictly between -0.1 and 20.1.
	 */
	private static final double pointTolerance = 0.1;
	/**
	 * Distance under which a slot and a recorded exit point count as the same place, both in
	 * isNear and when advancing the exit cursor in the slot builders.
	 */
	private static final double slotTolerance = 2;
	
	/**
	 * Graph of the running doLayout call; every helper reads and edits it through this field.
	 */
	private LayoutGraph graph;
	/**
	 * Top-left corner of each group node right after its own content was laid out, compared with
	 * its later position to get the shift for its content.
	 */
	private TypedStore originPositions;
	/**
	 * Per-edge flags used during shiftSubtree: an edge whose bends were already moved is marked so
	 * it is not moved a second time.
	 */
	private EdgeMap nodePendingEdges;
	/**
	 * Per-node SideBuckets gathering, side by side, the points where routed edges leave the node,
	 * relative to its center.
	 */
	private TypedStore portBuckets;
	/**
	 * When true, getEndpointSlots builds slots on all four sides for edge ends that have no
	 * candidates.
	 */
	private boolean fallbackSlots = false;
	/**
	 * Provider of group layouters, taken off the graph during doLayout and put back at the end; a
	 * node counts as a group node only if it maps to a non-null value here.
	 */
	private DataProvider dataProvider;
	private boolean fullRecursion = false;
	private boolean cascadeLayout = true;
	private GroupBoundsProvider nodeBoundsProvider;

	/**
	 * Providers found under the GroupKeys keys at the start, removed while the layouters run and
	 * restored by restoreGroupProviders.
	 */
	private DataProvider savedGroupLayouter;
	private DataProvider savedGroupNodes;
	private DataProvider savedGroupFlags;
	/**
	 * Centers of all nodes taken before any layout when fullRecursion is set; applyGroupBounds
	 * puts them back before a group's content is laid out.
	 */
	private TypedStore finalPositions;
	
	/**
	 * Edge to original source node, for edges whose source layoutEdgeBends moved onto a group
	 * node; updateEdgeSlots moves them back. targetGroups does the same for targets.
	 */
	private Map sourceGroups;
	private Map targetGroups;
	/**
	 * Relative source and target points saved for edges flagged in the port-constraint providers,
	 * reapplied once all layouts have run.
	 */
	private Map sourcePorts;
	private Map targetPorts;
	/**
	 * Port-constraint providers found at the start; they are taken off the graph while candidate
	 * maps are installed and put back afterwards.
	 */
	private DataProvider sourcePortsDP;
	private DataProvider targetPortsDP;
	/**
	 * Slot candidate providers found at the start, reinstalled by restoreEdgeGroups.
	 */
	private DataProvider savedSourceCandidates;
	private DataProvider savedTargetCandidates;
	/**
	 * Untouched copies of each edge's resolved candidates, read when candidates are translated
	 * onto a group node.
	 */
	private EdgeMap sourceCandidatesCopy;
	private EdgeMap targetCandidatesCopy;
	/**
	 * Candidate maps installed under the SlotPoint keys during layout; layoutEdgeBends overwrites
	 * the entries of redirected edges.
	 */
	private EdgeMap sourcePortCandidates;
	private EdgeMap targetPortCandidates;
	/**
	 * Per-node degree, used as the number of slots each side gets after rounding up to an odd
	 * number.
	 */
	private TypedStore portCounts;
	/**
	 * Per-node SideBucketUnion holding the last slot list built for each side.
	 */
	private TypedStore portCandidates;
	/**
	 * Per group node, the slot chain built by layoutEdgeBends; served under SlotList.KEY when the
	 * graph has no provider of its own.
	 */
	private TypedStore portProviders;

	/**
	 * Instantiates a RecursiveGroupLayouter without core layouter that uses an 
	 * {@link AlignedBoundsPlacer} as bounds provider.
	 */
	public RecursiveGroupLayouter()
	{
		this((Layouter)null, new AlignedBoundsPlacer());
	}
	
	/**
	 * Instantiates a RecursiveGroupLayouter with the given core layouter that uses an 
	 * {@link AlignedBoundsPlacer} as bounds provider.
	 */
	public RecursiveGroupLayouter(Layouter layouter)
	{
		this(layouter, new AlignedBoundsPlacer());
	}
	
	/**
	 * Instantiates a RecursiveGroupLayouter with the given core layouter and the given 
	 * {@link GroupBoundsProvider}.
	 */
	public RecursiveGroupLayouter(Layouter layouter, GroupBoundsProvider nodeBoundsProvider)
	{
		setLayouter(layouter);
		this.nodeBoundsProvider = nodeBoundsProvider;
	}

	/**
	 * Returns whether the original positions of the nodes are restored 
	 * before the content of a group is laid out.
	 */
	public boolean isFullRecursion()
	{
		return fullRecursion;
	}
	
	/**
	 * Sets whether the original positions of the nodes are restored 
	 * before the content of a group is laid out.
	 * @param fullRecursion true to restore the original positions, false otherwise
	 */
	public void setFullRecursion(boolean fullRecursion)
	{
		this.fullRecursion = fullRecursion;
	}

	/**
	 * Returns whether port candidates are generated for edge ends 
	 * that have no port candidates of their own.
	 */
	public boolean isFallbackSlots()
	{
		return fallbackSlots;
	}

	/**
	 * Sets whether port candidates are generated for edge ends 
	 * that have no port candidates of their own.
	 * @param fallbackSlots true to generate port candidates, false otherwise
	 */
	public void setFallbackSlots(boolean fallbackSlots)
	{
		this.fallbackSlots = fallbackSlots;
	}
	
    /**
    * Returns whether every group node is laid out on its own.
    */
	public boolean isCascadeLayout()
	{
		return cascadeLayout;
	}
	
    /**
     * Specify whether every group node is laid out on its own.
     * <p>
     * If this flag is set to false, only the groups accepted by 
     * {@link GroupHelper#isLeaf(Node)} are laid out on their own.
     * </p>
     * @param cascadeLayout true if every group should be laid out, 
     * false otherwise.
     */
	public void setCascadeLayout(boolean cascadeLayout)
	{
		this.cascadeLayout = cascadeLayout;
	}
	
    /**
     * Returns <code>true</code> for every non-null graph.
     * @return  <code>true</code> if the graph is not null
     */
	@Override
	public boolean isValidGraph(LayoutGraph graph)
	{
		return graph != null;
	}
	
	/**
	 * With no provider every node counts as a group node; otherwise only nodes with a registered
	 * layouter do.
	 */
	private boolean isGroupNode(Node n)
	{
		if (dataProvider != null)
		{
			return dataProvider.get(n) != null;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Walks the content of rg breadth-first and moves each node back to the center saved in
	 * finalPositions. It descends into candidate groups without their own layouter, since their
	 * content is laid out in the same pass as rg; groups with their own layouter are moved but
	 * their content is left alone. Nodes without a saved center are skipped.
	 */
	private void applyGroupBounds(Node rg, GroupHelper gh)
	{
		int debug = GroupHelper.DEBUG;
		Point2 pos;
		Node n;
		
		ElementList queue = new ElementList(gh.children(rg));
		while(!queue.isEmpty())
		{
			n = queue.pop();
			if (isLayoutCandidate(n, gh) && !isGroupNode(n)) 
			{
				queue.addAll(gh.children(n));
			}
			
			pos = (Point2)finalPositions.get(n);
			if (pos == null)
				continue;
	
			graph.setCenter(n, pos);
			
			if (debug != 0)
				break;
		}
	}

	/**
	 * A node is handled as a group here if GroupHelper sees it as a group and either cascading is
	 * on or GroupHelper calls it a leaf.
	 */
	private boolean isLayoutCandidate(Node n, GroupHelper gh)
	{
		return gh.isGroup(n) && (isCascadeLayout() || gh.isLeaf(n));
	}

	/**
	 * Records in map, for every node reached below node, the key of the pass that lays it out: the
	 * nearest enclosing group with its own layouter, or the marker doLayout passes for the top
	 * level. Groups with a layouter pass themselves down to their content, other candidate groups
	 * pass on the inherited key, and non-candidate nodes are labeled but not entered, so their
	 * content stays unmapped.
	 */
	private void propagateGroupKey(Node node, Object layouter, TypedStore map, GroupHelper gh)
	{
		int debug = GroupHelper.DEBUG;
		NodeCursor children = gh.children(node).cursor();
		
		while(children.ok())
		{
			Node child = children.node();
			map.set(child, layouter);
			
			if (isLayoutCandidate(child, gh))
			{
				if (isGroupNode(child))
				{
					propagateGroupKey(child, child, map, gh);
					if (debug != 0)
						propagateGroupKey(child, layouter, map, gh);
				}
				else
				{
					propagateGroupKey(child, layouter, map, gh);
				}
			}
			
			children.next();
			
			if (debug != 0)
				break;
		}
	}
	
	/**
	 * With no provider, or for a null node, the core layouter is returned; otherwise the value
	 * registered for the node, and doLayout skips the content layout when that value is null.
	 */
	private Layouter getGroupLayouter(Node node)
	{
		if (dataProvider != null && node != null)
			return (Layouter)dataProvider.get(node);

		return getLayouter();
	}

	/**
	 * Resolves the port candidates of every edge end into fresh edge maps, installs them under the
	 * SlotPoint keys and takes the port-constraint providers off the graph, so the layouters see
	 * candidates only. The copies kept alongside stay unchanged when layoutEdgeBends later
	 * overwrites entries in the installed maps.
	 */
	private void collectEdgeGroups()
	{
		int debug = GroupHelper.DEBUG;
		sourceCandidatesCopy = graph.createEdgeMap();
		targetCandidatesCopy = graph.createEdgeMap();
		sourcePortCandidates = graph.createEdgeMap();
		targetPortCandidates = graph.createEdgeMap();
		
		boolean install = true;
		for(EdgeCursor edges = graph.edges(); edges.ok(); edges.next())
		{
			Edge edge = edges.edge();
			Collection sourceCandidates = PortCandidateUtil.getCandidates(graph, edge, true);
			Collection sourceResolved = PortCandidateUtil.resolveCandidates(graph, edge, sourceCandidates, true);
			Collection targetCandidates = PortCandidateUtil.getCandidates(graph, edge, false);
			Collection targetResolved = PortCandidateUtil.resolveCandidates(graph, edge, targetCandidates, false);
			
			if (debug != 0)
			{
				install = false;
				break;
			}
			
			// A self-loop gets empty lists in place of missing candidates, so adjustSelfLoop
			// receives two lists to fill.
			if (edge.isSelfLoop())
			{
				if (sourceResolved == null || sourceResolved.isEmpty())
				{
					sourceResolved = new ArrayList<>(1);
				}
				if (targetResolved == null || targetResolved.isEmpty())
				{
					targetResolved = new ArrayList<>(1);
				}
				PortCandidateUtil.adjustSelfLoop(graph, edge, sourceResolved, targetResolved);
			}
			
			sourcePortCandidates.set(edge, sourceResolved);
			targetPortCandidates.set(edge, targetResolved);
			
			// unmodified copies, used when the candidates are translated to the group node
			if (sourceResolved != null)
			{
				sourceCandidatesCopy.set(edge, new ChainList(sourceResolved));
			}
			if (targetResolved != null)
			{
				targetCandidatesCopy.set(edge, new ChainList(targetResolved));
			}
		}
		
		if (install)
		{
			graph.setDataProvider(SlotPoint.SOURCE_KEY, sourcePortCandidates);
			graph.setDataProvider(SlotPoint.TARGET_KEY, targetPortCandidates);
		}
		
		if (sourcePortsDP != null)
		{
			graph.removeDataProvider(PortConstraintKeys.SOURCE_KEY);
		}
		if (targetPortsDP != null)
		{
			graph.removeDataProvider(PortConstraintKeys.TARGET_KEY);
		}
	}

	/**
	 * Undoes collectEdgeGroups: the saved candidate providers go back under the SlotPoint keys, or
	 * the keys are cleared if none existed, the port-constraint providers return, and all four
	 * edge maps are disposed.
	 */
	private void restoreEdgeGroups()
	{
		int debug = GroupHelper.DEBUG;
		if (savedSourceCandidates != null)
		{
			graph.setDataProvider(SlotPoint.SOURCE_KEY, savedSourceCandidates);
			if (debug != 0)
				graph.removeDataProvider(SlotPoint.SOURCE_KEY);
		}
		else
		{
			graph.removeDataProvider(SlotPoint.SOURCE_KEY);
		}
		graph.disposeEdgeMap(sourcePortCandidates);
		
		if (savedTargetCandidates != null)
		{
			graph.setDataProvider(SlotPoint.TARGET_KEY, savedTargetCandidates);
			if (debug != 0)
				graph.removeDataProvider(SlotPoint.TARGET_KEY);
		}
		else
		{
			graph.removeDataProvider(SlotPoint.TARGET_KEY);
		}
		graph.disposeEdgeMap(targetPortCandidates);
		
		if (sourcePortsDP != null)
		{
			graph.setDataProvider(PortConstraintKeys.SOURCE_KEY, sourcePortsDP);
		}
		if (targetPortsDP != null)
		{
			graph.setDataProvider(PortConstraintKeys.TARGET_KEY, targetPortsDP);
		}
		graph.disposeEdgeMap(sourceCandidatesCopy);
		graph.disposeEdgeMap(targetCandidatesCopy);
	}
	
	/**
	 * Lays out the content of the group nodes bottom-up and then the 
	 * top level of the graph.
	 */
	@Override
	public void doLayout(LayoutGraph graph)
	{
		int debug = GroupHelper.DEBUG;
		Layouter layouter;
		
		this.graph = graph;

		// Without grouping, only the core layouter at the end runs on the whole graph.
		if (GroupHelper.isApplicable(graph))
		{
			dataProvider = graph.getDataProvider(groupLayouterKey);
			if (dataProvider != null)
			{
				// Removed so the layouters called below do not see the group-layouter provider; it
				// is restored near the end of the grouped pass.
				graph.removeDataProvider(groupLayouterKey);
			}
			
			portBuckets = graph.createNodeMap();
			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
			{
				Node n = nc.node();
				
				portBuckets.set(n, new SideBuckets());
				
				if (debug != 0)
					return;
			}
			
			GroupHelper gh = new GroupHelper(graph);

			// Must run before saveLabelPositions and collectEdgeGroups, which read the providers
			// and maps it sets up.
			initMaps();
			
			originPositions = graph.createNodeMap();
			TypedStore map = graph.createNodeMap();
			Object marker = new Object();
			// Top-level nodes are labeled with this fresh marker, so no group node can share their
			// key.
			propagateGroupKey(gh.root(), marker, map, gh);
			
			ConnectorCollector connColl = new ConnectorCollector(this, graph, gh);

			finalPositions = graph.createNodeMap();
			if (fullRecursion)
			{
				// Positions are taken before any layout, so each content pass can start from the
				// input drawing.
				saveNodePositions();
			}
			saveGroupProviders();
			saveLabelPositions();
			
			collectEdgeGroups();
			
			portCounts = graph.createNodeMap();
			portCandidates = graph.createNodeMap();
			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
			{
				Node n = nc.node();
				
				portCounts.setInt(n, n.degree());
				portCandidates.set(n, new SideBucketUnion());

				if (debug != 0)
					break;
			}
			portProviders = graph.createNodeMap();
			DataProvider slotsDP = graph.getDataProvider(SlotList.KEY);
			if (slotsDP == null)
			{
				// Only served when the graph has none of its own; the same check removes it again
				// at the end.
				graph.setDataProvider(SlotList.KEY, portProviders);
			}
			
			nodePendingEdges = graph.createEdgeMap();
			// Groups are visited from the last cell of the root's child list backwards, so the
			// order of that list decides which groups are laid out first.
			ListCell guard = gh.childList(gh.root()).last();
			boolean useSelf = false;
			while(guard != null)
			{
				Node node = (Node)guard.value();
				
				if (debug != 0)
				{
					useSelf = true;
					break;
				}
				
				if (isLayoutCandidate(node, gh) && isGroupNode(node))
				{
					layouter = getGroupLayouter(node);
				
					connColl.collectConnected(node);
					
					// For a group with a layouter: edges crossing its border are redirected to the
					// group, fixed-group flags are set, the layouter runs, and the temporary group
					// providers are cleared again.
					if (layouter != null)
					{
						layoutEdgeBends(gh);
						
						if (fullRecursion)
						{
							applyGroupBounds(node, gh);
						}

						collectFixedFlags(gh);
						layouter.doLayout(graph);
						clearGroupProviders();
					}
					
					if (nodeBoundsProvider != null)
					{
						Rectangle2D bounds = nodeBoundsProvider.computeBounds(graph, node, gh.children(node));
						// The group node goes back into the graph before its size and location are
						// set from the bounds of its laid-out content.
						graph.reInsertNode(node);
						graph.setNodeSize(node, bounds.getWidth(), bounds.getHeight());
						graph.setNodeLocation(node, bounds.getX(), bounds.getY());
						
						if (debug != 0)
							graph.reInsertNode(node);
					}
					else
					{
						graph.reInsertNode(node);
					}
					
					if (layouter != null)
					{
						NodeBounds nb = graph.getNodeBounds(node);
						// The group's top-left after its own layout; shiftSubtree and
						// computeOffset compare it with later positions to move the content along.
						originPositions.set(node, new Point2D.Double(nb.getX(), nb.getY()));
						// Redirected edges go back to their original ends, and their exit points
						// are recorded for the slots of the next level.
						updateEdgeSlots(gh);
					}
				}
					
				guard = guard.previous();
				
				if (debug != 0)
					break;
			}
			
			// getGroupLayouter(null) yields the core layouter, which lays out the top level.
			layouter = useSelf ? this : getGroupLayouter(null);
			
			connColl.collectConnected(gh.root());
			
			if (layouter != null)
			{
				layoutEdgeBends(gh);
				
				if (fullRecursion)
				{
					applyGroupBounds(gh.root(), gh);
				}
				
				collectFixedFlags(gh);
				layouter.doLayout(graph);
				clearGroupProviders();
				updateEdgeSlots(gh);
			}

			connColl.flush();
			
			// Starts at the root with zero shift: top-level nodes stay put and each group's
			// content moves by the distance its group moved since its own layout. Example: a group
			// laid out at (100, 50) and later placed at (300, 80) shifts all its content by (200,
			// 30).
			if (layouter != null)
				shiftSubtree(gh, gh.root(), 0, 0);
				
			// Disposed after everything that reads the maps; originPositions is then set to null
			// so getNodeOffset and computeOffset stop using it.
			graph.disposeEdgeMap(nodePendingEdges);
			nodePendingEdges = null;

			restoreEdgeGroups();
			restoreLabelPositions();
			restoreGroupProviders();
			// Edges whose ends were laid out in different passes are checked and rerouted if an
			// end point left its node.
			rerouteInvalidEdges(graph, collectInterGroupEdges(map));

			if (slotsDP == null)
				graph.removeDataProvider(SlotList.KEY);
			if (dataProvider != null)
				graph.setDataProvider(groupLayouterKey, dataProvider);
			graph.disposeNodeMap(finalPositions);
			graph.disposeNodeMap(portCounts);
			graph.disposeNodeMap(portCandidates);
			graph.disposeNodeMap(portProviders);
			graph.disposeNodeMap(map);
			graph.disposeNodeMap(portBuckets);
			graph.disposeNodeMap(originPositions);
			originPositions = null;

			gh.dispose();
			
			// When GroupHelper.DEBUG is zero the grouped pass ends here and the core layouter
			// below does not run again.
			if (debug == 0)
				return;
		}
		
		layouter = getLayouter();
		if (layouter != null)
			layouter.doLayout(graph);
	}
	
	/**
	 * Collects the edges whose two ends got different keys from propagateGroupKey, that is, ends
	 * laid out in different passes; ends without a key compare as null.
	 */
	private EdgeList collectInterGroupEdges(DataProvider dpGroupNode)
	{
		int debug = GroupHelper.DEBUG;
		EdgeList result = new EdgeList();
		
		EdgeCursor edges = graph.edges();
		while(edges.ok())
		{
			Edge edge = edges.edge();
			
			if (dpGroupNode.get(edge.source()) != dpGroupNode.get(edge.target()))
			{
				result.add(edge);
			}
			
			edges.next();
			
			if (debug != 0)
				break;
		}
		
		return result;
	}
	
	/**
	 * Routes an edge anew with EdgeRouter when its source point lies outside the source node's
	 * bounds or its target point lies outside the target node's, each widened by pointTolerance.
	 */
	protected void rerouteInvalidEdges(LayoutGraph graph, EdgeList edges)
	{
		int debug = GroupHelper.DEBUG;
		NodeBounds s, t;
		
		for(EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
		{
			Edge edge = ec.edge();

			s = graph.getNodeBounds(edge.source());
			t = graph.getNodeBounds(edge.target());
			if (!isNodeAtPoint(s, graph.getSourcePoint(edge))
				|| !isNodeAtPoint(t, graph.getTargetPoint(edge)))
			{
				EdgeRouter.route(graph, edge);
			}
			
			if (debug != 0)
				break;
		}
	}

	/**
	 * Strict comparisons: a point exactly on the widened border counts as outside.
	 */
	private static boolean isNodeAtPoint(NodeBounds nb, Point2 p)
	{
		return nb.getX() - pointTolerance < p.x 
			&& nb.getX() + nb.getWidth() + pointTolerance > p.x
			&& nb.getY() - pointTolerance < p.y
			&& nb.getY() + nb.getHeight() + pointTolerance > p.y;
	}
	
	/**
	 * Moves every child of node by (dx, dy) and recurses into child groups with the shift their
	 * own change of position calls for. Bends of an edge move along when its far end lies within
	 * the same moved content, and nodePendingEdges makes sure each edge's bends move once, even
	 * though the edge is met from both ends.
	 */
	private void shiftSubtree(GroupHelper graphHelper, Node node, double dx, double dy)
	{
		int debug = GroupHelper.DEBUG;
		Edge edge;
		Node opposite;
		NodeBounds box;
		Point2D.Double source;
		EdgeCursor incidents;
		Node n;
		
		ListCell guard = graphHelper.children(node).head();
		while(guard != null)
		{
			n = (Node)guard.value();
			box = graph.getNodeBounds(n);
			box.setLocation(box.getX() + dx, box.getY() + dy);
			
			// edges that stay within the moved group move along with it
			for(incidents = n.edges(); incidents.ok(); incidents.next())
			{
				edge = incidents.edge();
				if (nodePendingEdges.getBoolean(edge))
					continue;
					
				opposite = edge.opposite(n);
				// The edge moves with node's content when the far end is a sibling under node or
				// lies below the child's parent.
				if (graphHelper.parentOf(opposite) == node 
					|| graphHelper.ancestorOf(opposite, graphHelper.parentOf(n)) != null)
				{
					shiftEdgeBends(edge, dx, dy);
					nodePendingEdges.setBoolean(edge, true);
				}
			}
			
			if (isLayoutCandidate(n, graphHelper))
			{
				for(incidents = graphHelper.outEdges(n).cursor(); incidents.ok(); incidents.next())
				{
					edge = incidents.edge();

					if (nodePendingEdges.getBoolean(edge))
						continue;
						
					Node src = edge.source();
					Node trg = edge.target();

					// Edges of a child group whose ends are not nested under each other's parents
					// are moved with the group too.
					if (graphHelper.ancestorOf(src, graphHelper.parentOf(trg)) == null
						&& graphHelper.ancestorOf(trg, graphHelper.parentOf(src)) == null)
					{
						shiftEdgeBends(edge, dx, dy);
						nodePendingEdges.setBoolean(edge, true);
					}
				}
				for(incidents = graphHelper.inEdges(n).cursor(); incidents.ok(); incidents.next())
				{
					edge = incidents.edge();
					
					if (nodePendingEdges.getBoolean(edge))
						continue;
					
					Node src = edge.source();
					Node trg = edge.target();
					
					if (graphHelper.ancestorOf(src, graphHelper.parentOf(trg)) == null
						&& graphHelper.ancestorOf(trg, graphHelper.parentOf(src)) == null)
					{
						shiftEdgeBends(edge, dx, dy);
						nodePendingEdges.setBoolean(edge, true);
					}
				}
				
				// the content of the group moves by the offset the group got in its own layout
				source = (Point2D.Double)originPositions.get(n);
				if (source == null)
				{
					shiftSubtree(graphHelper, n, dx, dy);
					
					if (debug != 0)
						shiftSubtree(graphHelper, n, box.getX() - source.x, box.getY() - source.y);
				}
				else
				{
					shiftSubtree(graphHelper, n, box.getX() - source.x, box.getY() - source.y);
				}
				// Cleared so the stored position is applied once.
				originPositions.set(n, null);
			}
			
			guard = guard.next();
			
			if (debug != 0)
				return;
		}
	}
	
	/**
	 * Adds (dx, dy) to every bend; the end points are not touched here.
	 */
	private void shiftEdgeBends(Edge edge, double dx, double dy)
	{
		int debug = GroupHelper.DEBUG;
		BendList bends = graph.getBends(edge);
		Point2 bend;
		
		for(int i = 0; i < bends.size(); ++i)
		{
			bend = bends.pointAt(i);
			bends.setPointAt(i, bend.x + dx, bend.y + dy);
			
			if (debug != 0)
				break;
		}
	}

	/**
	 * Gets the bounds provider that is used to 
	 * compute the bounds of the group nodes.
	 * 
	 * @see #setNodeBoundsProvider(GroupBoundsProvider)
	 */
	public GroupBoundsProvider getNodeBoundsProvider()
	{
		return nodeBoundsProvider;
	}

	/**
	 * Sets the bounds provider for the group nodes.
	 * 
	 * @see #getNodeBoundsProvider()
	 */
	public void setNodeBoundsProvider(GroupBoundsProvider boundsProvider)
	{
		nodeBoundsProvider = boundsProvider;
	}
	
	/**
	 * Stores every node's center in finalPositions for applyGroupBounds.
	 */
	private void saveNodePositions()
	{
		int debug = GroupHelper.DEBUG;
		Node n;
		
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			n = nc.node();

			finalPositions.set(n, graph.getCenter(n));
			
			if (debug != 0)
				break;
		}
	}

	/**
	 * Keeps the grouping providers aside so collectFixedFlags can install its own under the same
	 * keys; restoreGroupProviders puts them back.
	 */
	private void saveGroupProviders()
	{
		savedGroupFlags = graph.getDataProvider(GroupKeys.GROUP_FLAG_KEY);
		savedGroupLayouter = graph.getDataProvider(GroupKeys.GROUP_LAYOUTER_KEY);
		savedGroupNodes = graph.getDataProvider(GroupKeys.GROUP_NODE_KEY);
		graph.removeDataProvider(GroupKeys.GROUP_FLAG_KEY);
		graph.removeDataProvider(GroupKeys.GROUP_LAYOUTER_KEY);
		graph.removeDataProvider(GroupKeys.GROUP_NODE_KEY);
	}

	/**
	 * Removes the providers collectFixedFlags installed; checking the flag key is enough because
	 * the three are installed together or not at all.
	 */
	private void clearGroupProviders()
	{
		if (graph.getDataProvider(GroupKeys.GROUP_FLAG_KEY) != null)
		{
			graph.removeDataProvider(GroupKeys.GROUP_FLAG_KEY);
			graph.removeDataProvider(GroupKeys.GROUP_LAYOUTER_KEY);
			graph.removeDataProvider(GroupKeys.GROUP_NODE_KEY);
		}
	}

	/**
	 * Marks, for the coming layout, each group that is a layout candidate but has no layouter of
	 * its own: such a group gets a true flag, and its children get the value the saved
	 * group-layouter provider holds for the group. The three providers are only installed if at
	 * least one group was marked; clearGroupProviders removes them after the layout.
	 */
	private void collectFixedFlags(GroupHelper gh)
	{
		int debug = GroupHelper.DEBUG;
		TypedStore flagsDP = DataFactory.create();
		TypedStore flagsCopyDP = DataFactory.create();
		boolean hasFlags = false;
		NodeCursor nc = graph.nodes();
		while(nc.ok())
		{
			Node n = nc.node();
			boolean candidate = isLayoutCandidate(n, gh);
			
			if (debug != 0)
			{
				hasFlags = candidate;
				break;
			}
			
			if (candidate && !isGroupNode(n))
			{
				hasFlags = true;
				flagsDP.setBoolean(n, true);

				// the children get the value of their group
				for(NodeCursor children = gh.children(n).cursor(); children.ok(); children.next())
				{
					flagsCopyDP.set(children.node(), savedGroupLayouter.get(n));
				}
			}
			
			nc.next();
		}
		
		if (hasFlags)
		{
			graph.setDataProvider(GroupKeys.GROUP_FLAG_KEY, flagsDP);
			graph.setDataProvider(GroupKeys.GROUP_NODE_KEY, flagsCopyDP);
			graph.setDataProvider(GroupKeys.GROUP_LAYOUTER_KEY, new GroupLayouterProvider(this));
		}
	}

	private void restoreGroupProviders()
	{
		graph.setDataProvider(GroupKeys.GROUP_FLAG_KEY, savedGroupFlags);
		graph.setDataProvider(GroupKeys.GROUP_LAYOUTER_KEY, savedGroupLayouter);
		graph.setDataProvider(GroupKeys.GROUP_NODE_KEY, savedGroupNodes);
	}

	/**
	 * For each edge flagged true in a port-constraint provider, remembers its relative source or
	 * target point so restoreLabelPositions can set it back after the layouts.
	 */
	private void saveLabelPositions()
	{
		int debug = GroupHelper.DEBUG;
		Edge edge;
		
		EdgeCursor edges = graph.edges();
		while(edges.ok())
		{
			edge = edges.edge();
			
			if (sourcePortsDP != null && hasFlag(edge, sourcePortsDP))
			{
				sourcePorts.put(edge, graph.getSourcePointRel(edge));
			}
			if (targetPortsDP != null && hasFlag(edge, targetPortsDP))
			{
				targetPorts.put(edge, graph.getTargetPointRel(edge));
			}
			
			edges.next();
			
			if (debug != 0)
				break;
		}
	}

	/**
	 * Sets the remembered relative points back, only where they differ from the current ones.
	 */
	private void restoreLabelPositions()
	{
		int debug = GroupHelper.DEBUG;
		Edge edge;
		Point2 ps, pt;
		
		EdgeCursor edges = graph.edges();
		while(edges.ok())
		{
			edge = edges.edge();
			
			ps = (Point2)sourcePorts.get(edge);
			if (ps != null && graph.getSourcePointRel(edge).compareTo(ps) != 0)
			{
				graph.setSourcePointRel(edge, ps);
			}
			pt = (Point2)targetPorts.get(edge);
			if (pt != null && graph.getTargetPointRel(edge).compareTo(pt) != 0)
			{
				graph.setTargetPointRel(edge, pt);
			}
			
			edges.next();
			
			if (debug != 0)
				break;
		}
	}

	/**
	 * Fresh maps for this run, plus the providers that collectEdgeGroups replaces and
	 * restoreEdgeGroups returns.
	 */
	private void initMaps()
	{
		sourceGroups = new HashMap();
		targetGroups = new HashMap();
		sourcePorts = new HashMap();
		targetPorts = new HashMap();
		
		sourcePortsDP = graph.getDataProvider(PortConstraintKeys.SOURCE_KEY);
		targetPortsDP = graph.getDataProvider(PortConstraintKeys.TARGET_KEY);
		savedSourceCandidates = graph.getDataProvider(SlotPoint.SOURCE_KEY);
		savedTargetCandidates = graph.getDataProvider(SlotPoint.TARGET_KEY);
	}

	/**
	 * Turns one candidate of an inner node into slots on the group node. A valid candidate becomes
	 * a single slot moved by point, the inner node's center relative to the group, keeping side
	 * and cost. Otherwise slots are generated on each side the candidate allows, priced against
	 * the exits recorded for the inner node.
	 */
	private ChainList createSlots(SlotPoint key, Point2 point, Edge edge, boolean isSource)
	{
		ChainList result;
		SideBuckets side;
		
		result = new ChainList();
		if (key.isValid())
		{
			result.add(SlotPoint.create(key.x() + point.x, key.y() + point.y, key.getSide(), key.getCost()));
			
			if (GroupHelper.DEBUG == 0)
				return result;
		}
		
		Node node = isSource ? edge.source() : edge.target();
		side = (SideBuckets)portBuckets.get(node);
		// sides: 1 top, 2 bottom, 8 left, 4 right
		if (key.hasSide(1))
			result.addAll(createTopSlots(edge, isSource, point, key.getCost(), side.primary));
		if (key.hasSide(2))
			result.addAll(createBottomSlots(edge, isSource, point, key.getCost(), side.secondary));
		if (key.hasSide(8))
			result.addAll(createLeftSlots(edge, isSource, point, key.getCost(), side.tertiary));
		if (key.hasSide(4))
			result.addAll(createRightSlots(edge, isSource, point, key.getCost(), side.quaternary));
		
		return result;
	}

	/**
	 * Returns the slots for the end of edge at sourceNode, translated by offset; the target end is
	 * checked first, so a self-loop uses its target candidates. Without candidates, fallback slots
	 * with penalty 1 are built if fallbackSlots is set; otherwise, or if sourceNode is neither
	 * end, null is returned and the caller keeps the installed candidates.
	 */
	private ChainList getEndpointSlots(Node sourceNode, Edge edge, Point2 offset)
	{
		int debug = GroupHelper.DEBUG;
		ChainList result;
		ChainList slots;
		
		if (edge.target() == sourceNode) 
		{
			slots = (ChainList)targetCandidatesCopy.get(edge);
			if (slots != null && !slots.isEmpty())
			{
				result = new ChainList();
				for(Cursor2 cursor = slots.newCursor(); cursor.ok(); cursor.next())
				{
					if (debug != 0)
						return result;
					
					result.concat(createSlots((SlotPoint)cursor.current(), offset, edge, false));
				}
			}
			else if (fallbackSlots)
			{
				result = createSlotsFallback(edge, false, offset, 1);
			}
			else
			{
				result = null;
			}
		}
		else if (edge.source() == sourceNode) 
		{
			slots = (ChainList)sourceCandidatesCopy.get(edge);
			if (slots != null && !slots.isEmpty())
			{
				result = new ChainList();
				for(Cursor2 cursor = slots.newCursor(); cursor.ok(); cursor.next())
				{
					if (debug != 0)
						return result;
					
					result.concat(createSlots((SlotPoint)cursor.current(), offset, edge, true));
				}
			}
			else if (fallbackSlots)
			{
				result = createSlotsFallback(edge, true, offset, 1);
			}
			else
			{
				result = null;
			}
		}
		else
		{
			result = null;
		}

		return result;
	}

	private static Point2 subtractVectors(Point2 a, Point2 b) 
	{
		return new Point2(a.getX() - b.getX(), a.getY() - b.getY());
	}
	
	/**
	 * Records in side where polyline p leaves box, relative to the box center. It finds the first
	 * segment not wholly inside the box; if that segment starts inside, its crossing with the top,
	 * bottom, left or right side, tried in that order, goes into primary, secondary, tertiary or
	 * quaternary. If it starts outside, or no crossing is found, the start point is classed as
	 * above, below, left or right of the box, in that order.
	 */
	private void translatePolyline(Box2 box, Polyline p, SideBuckets side) 
	{
		int debug = GroupHelper.DEBUG;
		LineSegment first;
		Point2 box_number;
		Point2 center;
		int i;
		
		// find the first segment that leaves the box
		i = 0;
		first = p.segmentAt(i);
		while(i < p.pointCount() - 1 && box.contains(first.getStart()) && box.contains(first.getEnd())) 
		{
			++i;
			first = p.segmentAt(i);

			if (debug != 0)
				break;
		}

		if (first == null)
			return;

		Point2 tmp = first.getStart();
		
		Point2 origin = box.getOrigin();
		center = new Point2(origin.getX() +
				box.getWidth() * 0.5, origin.getY() +
				box.getHeight() * 0.5);

		if (box.contains(tmp)) 
		{
			LineSegment box_side = new LineSegment(origin, new Point2(origin.x +
					box.getWidth(), origin.y));
			
			box_number = LineSegment.intersect(first, box_side);
			
			if (box_number != null) 
			{
				side.primary.add(subtractVectors(box_number, center));
				
				return;
			}
			
			box_side = new LineSegment(new Point2(origin.x, origin.y +
					box.getHeight()), new Point2(origin.x + box.getWidth(), origin.y +
					box.getHeight()));
			
			box_number = LineSegment.intersect(first, box_side);
			if (box_number != null) 
			{
				side.secondary.add(subtractVectors(box_number, center));
				
				return;
			}
			
			box_side = new LineSegment(new Point2(origin.x, origin.y),
					new Point2(origin.x, origin.y +
					box.getHeight()));
			
			box_number = LineSegment.intersect(first, box_side);
			if (box_number != null) 
			{
				side.tertiary.add(subtractVectors(box_number, center));
				
				return;
			}
			
			box_side = new LineSegment(new Point2(origin.x +
			    box.getWidth(), origin.y), new Point2(origin.x +
					box.getWidth(), origin.y +
					box.getHeight()));
			
			box_number = LineSegment.intersect(first, box_side);
			
			if (box_number != null) 
			{
				side.quaternary.add(subtractVectors(box_number, center));
				
				return;
			}
		}
		
		if (tmp.getY() <= origin.getY()) 
		{
			side.primary.add(subtractVectors(tmp, center));
			if (debug == 0)
				return;
		}
		if (tmp.getY() >= origin.getY() +
		    box.getHeight()) 
		{
			side.secondary.add(subtractVectors(tmp, center));
			if (debug == 0)
				return;
		}
		
		if (tmp.getX() <= origin.getX()) 
		{
			side.tertiary.add(subtractVectors(tmp, center));
			if (debug == 0)
				return;
		}
		
		if (tmp.getX() >= origin.getX() +
				box.getWidth()) 
		{
			side.quaternary.add(subtractVectors(tmp, center));
		}
	}

	/**
	 * The target end's route is reversed so the polyline starts at the node whose exit is
	 * recorded.
	 */
	private void addRoutePoints(Edge edge, boolean isSource, Polyline p) 
	{
		SideBuckets side;
		Node node = isSource ? edge.source() : edge.target();
		
		side = (SideBuckets)portBuckets.get(node);
		Box2 box = graph.getNodeBox(node);
		
		if (!isSource) 
		{
			p = p.reversed();
		}
		
		translatePolyline(box, p, side);
	}
	
	/**
	 * True when a and b differ by less than slotTolerance, for example 10 and 11.5 but not 10 and
	 * 12.
	 */
	private boolean isNear(double a, double b) 
	{
		return a + slotTolerance > b && a - slotTolerance < b;
	}
	
	/**
	 * Builds count slots across the top of the edge's source (sgn true) or target node, count
	 * being the node's degree raised to the next odd number so one slot sits at the center.
	 * Example: degree 4 and width 60 give 5 slots spaced by 10 at x = -20, -10, 0, 10, 20 from the
	 * center, and only x = 0 escapes bendPenalty. A slot near a recorded exit in edge_list also
	 * gets overlapPenalty. The list becomes the node's top bucket and is returned.
	 */
	private ChainList createTopSlots(Edge edge, boolean sgn, Point2 offset, double penalty,
			ChainList edge_list) 
	{
		int debug = GroupHelper.DEBUG;
		SideBucketUnion bucket;
		int count;
		double y;
		
		bucket = (SideBucketUnion)(sgn ? portCandidates.get(edge.source()) : portCandidates.get(edge.target()));
		ChainList result = new ChainList();

		if (sgn) 
		{
			count = portCounts.getInt(edge.source());
			
			if (count % 2 == 0)
				++count;

			if (debug != 0)
			{
				count = portCounts.getInt(edge.target());
				if (count % 2 == 0)
					++count;
			}
		}
		else
		{
			count = portCounts.getInt(edge.target());
			if (count % 2 == 0)
				++count;
		}

		Size size = sgn ? graph.getNodeSize(edge.source())
				: graph.getNodeSize(edge.target());
		
		Cursor2 edge_cursor = edge_list.newCursor();
		
		double tmp = edge_cursor.ok() ? ((Point2)edge_cursor.current()).getX() : Double.MAX_VALUE;
		
		double bottom = size.getHeight() / 2;
		double left = size.getWidth() / 2;
		double delta_x = size.getWidth() / (count + 1);
	
		int mid = (count - 1) / 2;
		int i = 0;
		while(i < count)
		{
			y = -left + (i + 1) * delta_x;
			// The exit cursor only moves forward, so matching relies on edge_list holding exits in
			// ascending x; once it runs out, tmp becomes MAX_VALUE and no later slot is seen as
			// overlapping.
			while(y > tmp +
					slotTolerance) 
			{
				edge_cursor.next();
				if (debug != 0)
					continue;
				
				if (!edge_cursor.ok())
					tmp = Double.MAX_VALUE;
				else
					tmp = ((Point2) edge_cursor.current()).getX();
			}

			double p = penalty;
			if (i != mid)
				p += bendPenalty;
			if (isNear(y, tmp))
				p += overlapPenalty;

			// The top side lies at -height/2 from the center; offset moves the slot into the group
			// node's frame; side code 1.
			result.add(SlotPoint.create(y + offset.x, -bottom + offset.y, 1, p));
			
			++i;
			
			if (debug != 0)
				break;
		}
		
		if (bucket != null)
			bucket.primary = result;

		return result;
	}
	
	/**
	 * Same construction as createTopSlots, on the bottom side at y = +height/2 with side code 2,
	 * stored as the node's bottom bucket.
	 */
	private ChainList createBottomSlots(Edge edge, boolean sgn, Point2 offset, double penalty,
			ChainList edge_list) 
	{
		int debug = GroupHelper.DEBUG;
		SideBucketUnion bucket;
		int count;
		double y;
		
		bucket = (SideBucketUnion)(sgn ? portCandidates.get(edge.source()) : portCandidates.get(edge.target()));
		ChainList result = new ChainList();

		if (sgn) 
		{
			count = portCounts.getInt(edge.source());
			
			if (count % 2 == 0)
				++count;

			if (debug != 0)
			{
				count = portCounts.getInt(edge.target());
				if (count % 2 == 0)
					++count;
			}
		}
		else
		{
			count = portCounts.getInt(edge.target());
			if (count % 2 == 0)
				++count;
		}

		Size size = sgn ? graph.getNodeSize(edge.source())
				: graph.getNodeSize(edge.target());
		
		Cursor2 edge_cursor = edge_list.newCursor();
		
		double tmp = edge_cursor.ok() ? ((Point2)edge_cursor.current()).getX() : Double.MAX_VALUE;
		
		double bottom = size.getHeight() / 2;
		double left = size.getWidth() / 2;
		double delta_x = size.getWidth() / (count + 1);
	
		int mid = (count - 1) / 2;
		int i = 0;
		while(i < count)
		{
			y = -left + (i + 1) * delta_x;
			while(y > tmp +
					slotTolerance) 
			{
				edge_cursor.next();
				if (debug != 0)
					continue;
				
				if (!edge_cursor.ok())
					tmp = Double.MAX_VALUE;
				else
					tmp = ((Point2) edge_cursor.current()).getX();
			}

			double p = penalty;
			if (i != mid)
				p += bendPenalty;
			if (isNear(y, tmp))
				p += overlapPenalty;

			result.add(SlotPoint.create(y + offset.x, bottom + offset.y, 2, p));
			
			++i;
			
			if (debug != 0)
				break;
		}
		
		if (bucket != null)
			bucket.secondary = result;

		return result;
	}

	/**
	 * Left-side version: count slots spaced by height/(count+1) along x = -width/2, side code 8,
	 * matched against exits by y and stored as the left bucket. Example: height 30 and degree 2
	 * give 3 slots at y = -7.5, 0, 7.5.
	 */
	private ChainList createLeftSlots(Edge edge, boolean sgn, Point2 offset, double penalty,
			ChainList edge_list) 
	{
		int debug = GroupHelper.DEBUG;
		SideBucketUnion bucket;
		int count;
		double x;
		
		bucket = (SideBucketUnion)(sgn ? portCandidates.get(edge.source()) : portCandidates.get(edge.target()));
		ChainList result = new ChainList();

		if (sgn) 
		{
			count = portCounts.getInt(edge.source());
			
			if (count % 2 == 0)
				++count;

			if (debug != 0)
			{
				count = portCounts.getInt(edge.target());
				if (count % 2 == 0)
					++count;
			}
		}
		else
		{
			count = portCounts.getInt(edge.target());
			if (count % 2 == 0)
				++count;
		}

		Size size = sgn ? graph.getNodeSize(edge.source())
				: graph.getNodeSize(edge.target());
		
		Cursor2 edge_cursor = edge_list.newCursor();
		
		double tmp = edge_cursor.ok() ? ((Point2)edge_cursor.current()).getY() : Double.MAX_VALUE;
		
		double bottom = size.getHeight() / 2;
		double left = size.getWidth() / 2;
		double delta_y = size.getHeight() / (count + 1);
	
		int mid = (count - 1) / 2;
		int i = 0;
		while(i < count)
		{
			x = -bottom + (i + 1) * delta_y;
			while(x > tmp +
					slotTolerance) 
			{
				edge_cursor.next();
				if (debug != 0)
					continue;
				
				if (!edge_cursor.ok())
					tmp = Double.MAX_VALUE;
				else
					tmp = ((Point2) edge_cursor.current()).getY();
			}

			double p = penalty;
			if (i != mid)
				p += bendPenalty;
			if (isNear(x, tmp))
				p += overlapPenalty;

			result.add(SlotPoint.create(-left + offset.x, x + offset.y, 8, p));
			
			++i;
			
			if (debug != 0)
				break;
		}
		
		if (bucket != null)
			bucket.tertiary = result;

		return result;
	}

	/**
	 * Right-side version with x = +width/2 and side code 4, stored as the node's right bucket.
	 */
	private ChainList createRightSlots(Edge edge, boolean sgn, Point2 offset, double penalty,
			ChainList edge_list) 
	{
		int debug = GroupHelper.DEBUG;
		SideBucketUnion bucket;
		int count;
		double x;
		
		bucket = (SideBucketUnion)(sgn ? portCandidates.get(edge.source()) : portCandidates.get(edge.target()));
		ChainList result = new ChainList();

		if (sgn) 
		{
			count = portCounts.getInt(edge.source());
			
			if (count % 2 == 0)
				++count;

			if (debug != 0)
			{
				count = portCounts.getInt(edge.target());
				if (count % 2 == 0)
					++count;
			}
		}
		else
		{
			count = portCounts.getInt(edge.target());
			if (count % 2 == 0)
				++count;
		}

		Size size = sgn ? graph.getNodeSize(edge.source())
				: graph.getNodeSize(edge.target());
		
		Cursor2 edge_cursor = edge_list.newCursor();
		
		double tmp = edge_cursor.ok() ? ((Point2)edge_cursor.current()).getY() : Double.MAX_VALUE;
		
		double bottom = size.getHeight() / 2;
		double left = size.getWidth() / 2;
		double delta_y = size.getHeight() / (count + 1);
	
		int mid = (count - 1) / 2;
		int i = 0;
		while(i < count)
		{
			x = -bottom + (i + 1) * delta_y;
			while(x > tmp +
					slotTolerance) 
			{
				edge_cursor.next();
				if (debug != 0)
					continue;
				
				if (!edge_cursor.ok())
					tmp = Double.MAX_VALUE;
				else
					tmp = ((Point2) edge_cursor.current()).getY();
			}

			double p = penalty;
			if (i != mid)
				p += bendPenalty;
			if (isNear(x, tmp))
				p += overlapPenalty;

			result.add(SlotPoint.create(left + offset.x, x + offset.y, 4, p));
			
			++i;
			
			if (debug != 0)
				break;
		}
		
		if (bucket != null)
			bucket.quaternary = result;

		return result;
	}
	
	/**
	 * Builds slots on all four sides; each create call stores its list in the node's
	 * SideBucketUnion, and the result is what that union combines from them, or null when the node
	 * has no union.
	 */
	private ChainList createSlotsFallback(Edge edge, boolean sgn, Point2 offset, double penalty)
	{
		Node node = sgn ? edge.source() : edge.target();
		
		SideBuckets buckets = (SideBuckets)portBuckets.get(node);
		createTopSlots(edge, sgn, offset, penalty, buckets.primary);
		createBottomSlots(edge, sgn, offset, penalty, buckets.secondary);
		createLeftSlots(edge, sgn, offset, penalty, buckets.tertiary);
		createRightSlots(edge, sgn, offset, penalty, buckets.quaternary);
		SideBucketUnion union = (SideBucketUnion)(sgn ? portCandidates.get(edge.source()) : portCandidates.get(edge.target()));
		if (union != null) 
		{
			return union.combined();
		}
		
		return null;
	}
	
	/**
	 * Evenly spaced slots on all four sides of node without cost, count raised to odd. Example:
	 * count 2 and width 40 give 3 top/bottom pairs at x = -10, 0, 10; left and right use
	 * height/(slots+1) the same way.
	 */
	private SlotList createSlotChain(Node node, int count) 
	{
		int debug = GroupHelper.DEBUG;
		double delta;
		
		SlotList result = new SlotList();
		
		Size size = graph.getNodeSize(node);
		
		int slots = count % 2 == 0 ? count + 1 : count;
		double bottom = size.getHeight() / 2;
		double left = size.getWidth() / 2;
		delta = size.getWidth() / (slots + 1);
		
		int i = 0;
		while(i < slots)
		{
			double x = -left + (i + 1) * delta;
			
			result.add(SlotPoint.create(x, -bottom, 1));
			result.add(SlotPoint.create(x, bottom, 2));
			
			++i;
			
			if (debug != 0)
				break;
		}

		if (debug == 0)
			delta = size.getHeight() / (slots + 1);
		
		i = 0;
		while(i < slots)
		{
			double y = -bottom + (i + 1) * delta;
			
			result.add(SlotPoint.create(-left, y, 8));
			
			if (debug != 0)
				return result;
			
			result.add(SlotPoint.create(left, y, 4));
				
			++i;
		}
		
		return result;
	}
	
	/**
	 * For every group with its own layouter, redirects each edge between its content and the
	 * outside so the group node stands in for the inner end. That end gets candidates taken from
	 * the inner node, moved by its offset from the group center plus the shift of enclosing
	 * groups, and is recorded in sourceGroups or targetGroups for updateEdgeSlots. The group's
	 * slot chain, evenly spaced slots for its degree plus all moved candidates, is served through
	 * portProviders.
	 */
	private void layoutEdgeBends(GroupHelper gh)
	{
		int debug = GroupHelper.DEBUG;
		Edge edge;
		Node node;
		int degree;
		SlotList chain;
		EdgeCursor queue;
		Point2 center;
		Point2 offset, p, q;
		ChainList portPoints;
		ChainList endpointSlots;
		
		for(NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			node = nodes.node();
			portPoints = new ChainList();

			if (isLayoutCandidate(node, gh) && isGroupNode(node))
			{
				center = graph.getCenter(node);
				degree = 0;
				
				// outgoing edges are redirected to end at the group node
				for(queue = gh.outEdges(node).cursor(); queue.ok(); queue.next())
				{
					edge = queue.edge();
					++degree;
					
					// Edges already ending at the group need no change; they still count toward
					// degree.
					if (edge.target() == node)
						continue;
					
					offset = graph.getCenter(edge.target());
					offset = new Point2(offset.x - center.x, offset.y - center.y);

					// With the source in the graph the edge is reattached directly; otherwise it
					// is only redirected when the source's enclosing node directly under the
					// group's parent is present.
					if (edge.source().getGraph() != null) 
					{
						targetGroups.put(edge, edge.target());
						q = graph.getTargetPoint(edge);
						p = computeOffset(gh, edge.target(), node);
						endpointSlots = getEndpointSlots(edge.target(), edge, Point2.add(p, offset));
						if (endpointSlots != null)
						{
							targetPortCandidates.set(edge, endpointSlots);
							portPoints.addAll(endpointSlots);
						}
						applyGroupEdge(edge, edge.source(), node);
						// The target point is moved by p, the accumulated shift of the enclosing
						// groups.
						graph.setTargetPoint(edge, new Point2(
								q.x + p.x,
								q.y + p.y));
						// A hidden edge is put back so the layouter sees it.
						if (edge.getGraph() == null)
							graph.reInsertEdge(edge);
					}
					else
					{
						Node source_root = gh.ancestorOf(edge.source(), gh.parentOf(node));
						if (source_root != null && source_root.getGraph() != null) 
						{
							targetGroups.put(edge, edge.target());
							q = graph.getTargetPoint(edge);
							p = computeOffset(gh, edge.target(), node);
							endpointSlots = getEndpointSlots(edge.target(), edge, Point2.add(p, offset));
							if (endpointSlots != null)
							{
								targetPortCandidates.set(edge, endpointSlots);
								portPoints.addAll(endpointSlots);
							}
							applyGroupEdge(edge, edge.source(), node);
							graph.setTargetPoint(edge, new Point2(
									q.x + p.x,
									q.y + p.y));
						}
					}
				}
				
				// incoming edges are redirected to start at the group node
				for(queue = gh.inEdges(node).cursor(); queue.ok(); queue.next())
				{
					edge = queue.edge();
					++degree;
					
					if (edge.source() == node)
						continue;
					
					offset = graph.getCenter(edge.source());
					offset = new Point2(offset.x - center.x, offset.y - center.y);
					
					if (edge.target().getGraph() != null) 
					{
						sourceGroups.put(edge, edge.source());
						q = graph.getSourcePoint(edge);
						p = computeOffset(gh, edge.source(), node);
						endpointSlots = getEndpointSlots(edge.source(), edge, Point2.add(p, offset));
						if (endpointSlots != null)
						{
							sourcePortCandidates.set(edge, endpointSlots);
							portPoints.addAll(endpointSlots);
						}
						applyGroupEdge(edge, node, edge.target());
						graph.setSourcePoint(edge, new Point2(
								q.x + p.x,
								q.y + p.y));
						if (edge.getGraph() == null)
							graph.reInsertEdge(edge);
					}
					else
					{
						Node target_root = gh.ancestorOf(edge.target(), gh.parentOf(node));
						if (target_root != null && target_root.getGraph() != null) 
						{
							sourceGroups.put(edge, edge.source());
							q = graph.getSourcePoint(edge);
							p = computeOffset(gh, edge.source(), node);
							endpointSlots = getEndpointSlots(edge.source(), edge, Point2.add(p, offset));
							if (endpointSlots != null)
							{
								sourcePortCandidates.set(edge, endpointSlots);
								portPoints.addAll(endpointSlots);
							}
							applyGroupEdge(edge, node, edge.target());
							graph.setSourcePoint(edge, new Point2(
									q.x + p.x,
									q.y + p.y));
						}
					}
				}
				
				// Only groups with at least one redirected end get a chain.
				if (!portPoints.isEmpty())
				{
					chain = createSlotChain(node, degree);
					for(Cursor2 cursor = portPoints.newCursor(); cursor.ok(); cursor.next())
					{
						chain.add((SlotPoint)cursor.current());
						
						if (debug != 0)
							break;
					}
					
					portProviders.set(node, chain);
				}
			}
			
			if (debug != 0)
				break;
		}
	}

	/**
	 * Changes the ends of edge to source and target. The old ends and the edge must be in the
	 * graph for the change, so hidden ones are put back first and hidden again afterwards, leaving
	 * membership as it was.
	 */
	private void applyGroupEdge(Edge edge, Node source, Node target) 
	{
		boolean isSourceVirtual;
		boolean isTargetVirtual;
		boolean needs_bend;
		
		// the end nodes and the edge must be in the graph while the edge is changed
		isSourceVirtual = false;
		Node oldSource = edge.source();
		if (oldSource.getGraph() == null) 
		{
			graph.reInsertNode(oldSource);
			isSourceVirtual = true;
		}
		
		isTargetVirtual = false;
		Node oldTarget = edge.target();
		if (oldTarget.getGraph() == null) 
		{
			graph.reInsertNode(oldTarget);
			isTargetVirtual = true;
		}
		needs_bend = false;
		if (edge.getGraph() == null) 
		{
			graph.reInsertEdge(edge);
			needs_bend = true;
		}
		
		graph.setEdgeNodes(edge, source, target);
		
		if (needs_bend)
		{
			graph.removeEdge(edge);
		}
		if (isSourceVirtual)
		{
			graph.removeNode(oldSource);
		}
		if (isTargetVirtual)
		{
			graph.removeNode(oldTarget);
		}
	}
	
	/**
	 * Returns a copy of p with offset subtracted from every point; a null offset yields an
	 * unshifted copy.
	 */
	private static Polyline translatePolylineStatic(Polyline p, Point2 offset)
	{
		int debug = GroupHelper.DEBUG;
		Point2[] points;
		
		if (offset == null)
			offset = new Point2(0, 0);
		
		points = new Point2[p.pointCount()];
		int i = 0;
		for(PointCursor pc = p.pointCursor(); pc.ok(); pc.next())
		{
			Point2 bend = pc.point();
			points[i++] = new Point2(bend.x - offset.x, bend.y - offset.y);
			
			if (debug != 0)
				break;
		}
		
		return new Polyline(points);
	}
	
	/**
	 * Undoes layoutEdgeBends after a layout: each redirected end returns to its recorded inner
	 * node, its end point and route are moved back by the accumulated group shift, the route's
	 * exit from that node is recorded, and the edge is hidden again if it is in the graph. For
	 * edges that were not redirected, the exits of the current route are recorded as they are.
	 * Sources are handled before targets.
	 */
	private void updateEdgeSlots(GroupHelper gh)
	{
		int debug = GroupHelper.DEBUG;
		// Snapshot taken first, since removeEdge in the loops changes the graph's edge set.
		EdgeList edges = new EdgeList(graph.edges());
		EdgeCursor queue;
		Edge edge;
		Point2 q;
		Polyline route;
		Point2 offset;
		Node group;
		
		// restore the original source nodes
		for(queue = edges.cursor(); queue.ok(); queue.next())
		{
			edge = queue.edge();
			group = (Node)sourceGroups.get(edge);
			
			if (group != null) 
			{
				q = graph.getSourcePoint(edge);
				// Shift from the recorded inner node up to, but excluding, the parent of the group
				// it was attached to.
				offset = computeOffset(gh, group, gh.parentOf(edge.source()));
				route = translatePolylineStatic(graph.getPath(edge), offset);
				applyGroupEdge(edge, group, edge.target());
				graph.setSourcePoint(edge, new Point2(
						q.x - offset.x,
						q.y - offset.y));
				addRoutePoints(edge, true, route);
				if (edge.getGraph() != null) 
				{
					graph.removeEdge(edge);
					if (debug != 0) 
					{
						addRoutePoints(edge, true, translatePolylineStatic(graph.getPath(edge), null));
					}
				}
			}
			else 
			{
				addRoutePoints(edge, true, translatePolylineStatic(graph.getPath(edge), null));
			}
		}
		
		// restore the original target nodes
		for(queue = edges.cursor(); queue.ok(); queue.next())
		{
			edge = queue.edge();
			group = (Node)targetGroups.get(edge);
			
			if (group != null) 
			{
				q = graph.getTargetPoint(edge);
				offset = computeOffset(gh, group, gh.parentOf(edge.target()));
				route = translatePolylineStatic(graph.getPath(edge), offset);
				applyGroupEdge(edge, edge.source(), group);
				graph.setTargetPoint(edge, new Point2(
						q.x - offset.x,
						q.y - offset.y));
				addRoutePoints(edge, false, route);
				if (edge.getGraph() != null) 
				{
					graph.removeEdge(edge);
					if (debug != 0) 
					{
						addRoutePoints(edge, false, translatePolylineStatic(graph.getPath(edge), null));
					}
				}
			}
			else 
			{
				addRoutePoints(edge, false, translatePolylineStatic(graph.getPath(edge), null));
			}
		}
	}
	
	/**
	 * A missing value counts as false.
	 */
	private boolean hasFlag(Edge edge, DataProvider map)
	{
		BooleanData v = (BooleanData)map.get(edge);
		return v != null ? v.getValue() : false;
	}

	/**
	 * How far node has moved since its own content layout, taken from originPositions; zero when
	 * nothing is stored. Example: stored (100, 50), now at (130, 40), gives (30, -10).
	 */
	private Point2 getNodeOffset(Node node)
	{
		Point2 result = null;
		
		NodeBounds b = graph.getNodeBounds(node);
		if (originPositions != null)
		{
			Point2D.Double offset = (Point2D.Double)originPositions.get(node);
			if (offset != null)
			{
				result = new Point2(b.getX() - offset.x, b.getY() - offset.y);
			}
		}
		
		return result != null ? result : new Point2();
	}

	/**
	 * Sums getNodeOffset over the ancestors of start, from its parent up to but excluding limit; a
	 * null parent also ends the walk. Example: start inside group A inside group B, with limit the
	 * parent of B, gives offset(A) + offset(B). The result is zero once originPositions is
	 * cleared.
	 */
	private Point2 computeOffset(GroupHelper gh, Node start, Node limit)
	{
		int debug = GroupHelper.DEBUG;
		Point2 result = new Point2();
		
		if (originPositions != null)
		{
			Node parent = gh.parentOf(start);
			
			while(parent != null && parent != limit)
			{
				result = Point2.add(result, getNodeOffset(parent));
				
				parent = gh.parentOf(parent);
				
				if (debug != 0)
					break;
			}
		}
				
		return result;
	}
	
	/**
	 * Package-level access to isGroupNode of the given instance; the two methods below likewise
	 * expose isLayoutCandidate and the saved group-layouter provider.
	 */
	static boolean isGroupNodeOf(RecursiveGroupLayouter r, Node node)
	{
		return r.isGroupNode(node);
	}

	static boolean isLayoutCandidateOf(RecursiveGroupLayouter r, Node n1, GroupHelper gh1)
	{
		return r.isLayoutCandidate(n1, gh1);
	}

	static DataProvider getSavedGroupLayouter(RecursiveGroupLayouter r)
	{
		return r.savedGroupLayouter;
	}
	
}
