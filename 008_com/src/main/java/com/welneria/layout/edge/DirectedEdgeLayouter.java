package com.welneria.layout.edge;

import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.graph.base.EdgeMap;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.util.EdgeBundleKey;
import com.welneria.obf.graph.util.EdgeCollector;
import com.welneria.obf.graph.util.Factory;
import com.welneria.obf.centrality.ConstraintRanker;
import com.welneria.obf.graph.layout.edge.routing.EdgeStyle;
import com.welneria.obf.graph.layout.edge.routing.RoutingSettings;
import com.welneria.obf.graph.layout.grouping.FixedGroupLayouter;
import com.welneria.labeling.placement.BendSimplifier;
import com.welneria.obf.graph.layout.IterativeLayouter;
import com.welneria.labeling.placement.LayoutKeys;
import com.welneria.obf.graph.layout.LayoutAlgorithm;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.graph.layout.PortConstraint;
import com.welneria.labeling.placement.CoreLayouter;
import com.welneria.obf.graph.layout.PortKeys;
import com.welneria.labeling.placement.AbstractStage;
import com.welneria.obf.graph.layout.LabelLayoutTranslator;

import java.util.HashMap;
import java.util.Map;

public class DirectedEdgeLayouter extends LayoutAlgorithm {
	/**
	 * A data provider key to provide edges with edge-specific settings.
	 */
	public static final Object edgeSettingsKey = SpacingAware.KEY;
	
	/**
	 * A data provider key to mark directed edges.
	 */
	public static final Object DIRECTED_EDGE_KEY = "#DIRECTED_EDGE_DPKEY";
	
	
	private boolean preserveDirection;
	
	
	private boolean compactEdges;
	
	
	private boolean labelsEnabled; 
	
	
	private boolean labelsRequired;
	
	
	private int minimumLength;
	
	
	private EdgeSettings edgeSettings;
	
	
	private CoreLayouter labelTranslator;
	
	/**
	 * Creates a new instance.
	 */
	public DirectedEdgeLayouter() {
		this.minimumLength = 20;
		this.compactEdges = true;
		this.labelsEnabled = false;
		this.labelsRequired = false;
		this.labelTranslator = new LabelLayoutTranslator();
		setDirected(false);
		setStraight(false);
		CoreLayouter coreLayouter = getGroupingLayouter();
		// Grouping is switched off when the grouping layouter is a fixed-group layouter; any other
		// grouping layouter is left as is.
		if(coreLayouter instanceof FixedGroupLayouter)
			((FixedGroupLayouter) coreLayouter).setGroupingEnabled(false);
	}
	
	
	/**
	 * Returns a new instance of <code>EdgeSettings</code> for the layout
	 * algorithm.
	 * <p>
	 * The default implementation does simply return a new instance that uses the
	 * default values.
	 * </p>
	 */
	protected EdgeSettings createEdgeSettings() {
		return new EdgeSettings();
	}
	
	/**
	 * Returns the edge layout settings of this layouter.
	 * 
	 * @see #setEdgeSettings(EdgeSettings)
	 */
	public EdgeSettings getEdgeSettings() {
		if (this.edgeSettings == null) {
			this.edgeSettings = createEdgeSettings();
		}
		return this.edgeSettings;
	}
	
	/**
	 * Sets the edge layout settings of this layouter.
	 * 
	 * @throws java.lang.NullPointerException
	 * if the specified edge settings is <code>null</code>.
	 * 
	 * @see #getEdgeSettings()
	 */
	public void setEdgeSettings(EdgeSettings settings) {
		if (settings == null)
			throw new NullPointerException();
		this.edgeSettings = settings;
	}
	

	/**
	 * Sets whether this algorithm must position the edge labels
	 * of the processed graphs.
	 * 
	 * @see #isLabelsPlaced() 
	 * @see #setLabelsEnabled(boolean)
	 */
	public void setLabelsRequired(boolean labelsRequired) {
		this.labelsRequired = labelsRequired;
		setLabelsEnabled(this.labelsEnabled);
	}
	
	/**
	 * Returns whether this algorithm will place labels on labeled edges.
	 * 
	 * @see #setLabelsRequired(boolean)
	 */
	public boolean isLabelsPlaced() {
		CoreLayouter label = getLabelLayouter();
		if (label instanceof LabelLayoutTranslator) {
			return ((LabelLayoutTranslator)label).isPlaced();
		} else if (this.labelsRequired) {
			throw new IllegalStateException("No LabelLayoutTranslator registered");
		} else {
			return false;
		}
	}
	
	/**
	 * Sets whether this algorithm must position and place the edge labels
	 * of the processed graphs.
	 * 
	 * @see #isLabelsPlaced() 
	 * @see #setLabelsRequired(boolean)
	 */
	public void setLabelsEnabled(boolean labelsEnabled) {
		this.labelsEnabled = labelsEnabled;
		if (this.labelsEnabled || this.labelsRequired) {
			setLabelLayouter(this.labelTranslator);
			CoreLayouter label = getLabelLayouter();
			if (label instanceof LabelLayoutTranslator) {
				((LabelLayoutTranslator)label).setPlaced(this.labelsEnabled);
				((LabelLayoutTranslator)label).setAligned(this.labelsEnabled);
				((LabelLayoutTranslator)label).setRequired(this.labelsRequired);
			}
			setLabelsApplied(true);
			if (EdgeSettings.counting == 0) {
				return;
			}
		}
		setLabelsApplied(false);
	}
	
	/**
	 * Returns whether this algorithm will place and align labels on labeled elements.
	 * 
	 * @see #setLabelsEnabled(boolean)
	 */
	public boolean isLabelsAligned() {
		CoreLayouter label = getLabelLayouter();
		if (label instanceof LabelLayoutTranslator) {
			return ((LabelLayoutTranslator)label).isAligned() && ((LabelLayoutTranslator)label).isReady();
		} else if (this.labelsEnabled) {
			throw new IllegalStateException("No LabelLayoutTranslator registered");
		} else {
			return false;
		}
	}
	
	
	public int getMinimumLength() {
		return this.minimumLength;
	}
	
	
	public void setMinimumLength(int length) {
		this.minimumLength = length;
	}
	
	
	/**
	 * Returns whether the edge directions are preserved during routing.
	 * 
	 * @see #setPreserveDirection(boolean)
	 */
	public boolean isPreserveDirection() {
		return this.preserveDirection;
	}
	
	
	public void setPreserveDirection(boolean preserve) {
		this.preserveDirection = preserve;
	}
	
	
	/**
	 * Returns whether the compact routing mode is used.
	 * 
	 * @see #setCompactEdges(boolean)
	 */
	public boolean isCompactEdges() {
		return this.compactEdges;
	}
	
	
	/**
	 * Sets whether the compact routing mode is used.
	 * 
	 * @see #isCompactEdges()
	 */
	public void setCompactEdges(boolean compact) {
		this.compactEdges = compact;
	}
	
	
	public void layout(LayoutGraph graph) {
		((IterativeLayouter)getLayouter()).setLength(getMinimumLength());
		super.layout(graph);
	}

	
	private EdgeSettings edgeSettingsFor(DataProvider dp, Edge edge) {
		if (dp == null || dp.get(edge) == null) {
			return getEdgeSettings();
		} else {
			return (EdgeSettings)dp.get(edge);
		}
	}
	
	
	protected void doLayoutCore(LayoutGraph graph) {
		// The shared counter is read once; every later check in this run uses this snapshot.
		int counting = EdgeSettings.counting;
		
		
		EdgeMap sourceEdgeStyles = graph.newEdgeMap();
		EdgeMap targetEdgeStyles = graph.newEdgeMap();
		
		// replace the edge settings by their values for the duration of the layout
		DataProvider sourceTargetPoints = graph.getDataProvider(edgeSettingsKey);
		EdgeMap findSpacing = Factory.createEdgeMap();
		boolean interrupted = false;
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			// An edge without its own settings falls back to the layouter-wide settings, so every
			// edge gets a value.
			EdgeSettings edgeSettings = edgeSettingsFor(sourceTargetPoints, e);
			findSpacing.set(e, edgeSettings.getValue());
			if (counting != 0) {
				interrupted = true;
				break;
			}
		}
		// Per-edge values are installed only when the loop covered every edge.
		if (!interrupted) {
			graph.setDataProvider(edgeSettingsKey, findSpacing);
		}
		
		// reverse the edges if fewer edges have a source group than a target group
		boolean sourceTargetMatching = this.isDirectedOrdering(graph);
		if (!sourceTargetMatching) {
			reverseEdgeDirections(graph);
		}
		
		// assign edge styles to each edge
		assignEdgeStyles(graph,sourceEdgeStyles,targetEdgeStyles);
		
		adjustHorizontalEdges(graph, sourceEdgeStyles, targetEdgeStyles);
		
		adjustVerticalEdges(graph, sourceEdgeStyles, targetEdgeStyles);
		
		
		// Styles are visible to the routing stage only while it runs; both providers are removed
		// and their maps disposed right after.
		graph.setDataProvider(EdgeStyle.SOURCE_STYLES, sourceEdgeStyles);
		graph.setDataProvider(EdgeStyle.TARGET_STYLES, targetEdgeStyles);
		
		// configure routing settings and run the routing stage
		RoutingSettings rs = new RoutingSettings();
		rs.setSettings(getEdgeSettings());
		rs.setSourcePort(graph.getDataProvider(PortKeys.SOURCE_PORT) != null);
		rs.setTargetPort(graph.getDataProvider(PortKeys.TARGET_PORT) != null);
		rs.setRank((short)0);
		// Compact mode selects mode 2; mode 3 is used when compact mode is off or the counter is
		// nonzero.
		if (this.compactEdges) {
			rs.setMode((short)2);
			if (counting != 0) {
				rs.setMode((short)3);
			}
		} else {
			rs.setMode((short)3);
		}
		rs.setPacked(true);
		rs.setPreserveDirection(isPreserveDirection());
		rs.setMinimumLength(getMinimumLength());
		// The stage receives 2 when edges keep their orientation and 0 when they were reversed.
		AbstractStage stage = new AbstractStage(sourceTargetMatching ? (byte)2 : (byte)0);
		stage.setSettings(rs);
		stage.layout(graph);
		
		
		
		graph.removeDataProvider(EdgeStyle.SOURCE_STYLES);
		graph.disposeEdgeMap(sourceEdgeStyles);
		graph.removeDataProvider(EdgeStyle.TARGET_STYLES);
		graph.disposeEdgeMap(targetEdgeStyles);
		// The second reversal undoes the first, restoring points, port sides and the source and
		// target providers.
		if (!sourceTargetMatching) {
			reverseEdgeDirections(graph);
		}
		// The caller's settings provider is restored; if there was none, the temporary per-edge
		// map is removed.
		if (sourceTargetPoints != null) {
			graph.setDataProvider(edgeSettingsKey, sourceTargetPoints);
			if (counting != 0) {
				graph.removeDataProvider(edgeSettingsKey);
			}
		} else {
			graph.removeDataProvider(edgeSettingsKey);
		}
		new BendSimplifier().removeRedundantBends(graph);
		
		// The shared counter is incremented only while the graph flag is active.
		if (Graph.active) {
			counting++;
			EdgeSettings.counting = counting;
		}
	}

	/**
	 * Reverses all edges of the specified graph and swaps the source and target
	 * related data accordingly.
	 */
	void reverseEdgeDirections(LayoutGraph graph) {
		int counting = EdgeSettings.counting;
		
		// reverse the point lists and mirror the target port constraints
		DataProvider sourceTargetPoints = graph.getDataProvider(PortKeys.TARGET_PORT);
		boolean interrupted = false;
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			// The candidate list is detached before reversing and then set again, so the graph
			// stores the reversed order.
			CandidateList cl = graph.getCandidateList(edge);
			graph.detachCandidates(edge);
			cl.reverse();
			graph.setCandidateList(edge, cl);
			if (counting != 0) {
				interrupted = true;
				break;
			}
			
			if (sourceTargetPoints != null) {
				PortConstraint[] cs = (PortConstraint[])sourceTargetPoints.get(edge);
				if (cs != null) {
					for (int i = 0; i < cs.length; i++) {
						PortConstraint c = cs[i];
						// swap the side values 1 and 2
						int side = c.getFlags() & 7;
						if (side == 1) {
							side = 2;
						} else if (side == 2) {
							side = 1;
						}
						// swap the orientation bits 16 and 32
						int index = c.getFlags() & 0x38;
						if (index == 16) {
							index = 32;
						} else if (index == 32) {
							index = 16;
						}
						c.setFlags((byte)(side | index));
					}
				}
			}
			
		}
		
	
		// swap the source and target providers
		DataProvider dp = interrupted ? sourceTargetPoints : graph.getDataProvider(LayoutKeys.SOURCE_KEY);
		graph.setDataProvider(LayoutKeys.SOURCE_KEY, graph.getDataProvider(LayoutKeys.TARGET_KEY));
		graph.setDataProvider(LayoutKeys.TARGET_KEY, dp);
		
		
		// flip spacing metrics
		DataProvider es = graph.getDataProvider(edgeSettingsKey);
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			// This reads the per-edge provider installed by the layout run; edges without settings
			// keep their values.
			EdgeSettings settings = (EdgeSettings)es.get(ec.edge());
			if (settings != null) {
				swapEdgeSettingsValues(settings);
			}
			if (counting != 0) {
				break;
			}
		}
		
	}

	
	/**
	 * Flips the first and second values of the specified object such that
	 * <code>before.first == after.second &amp;&amp; before.second == after.first</code>.
	 */
	private static void swapEdgeSettingsValues(EdgeSettings es) {
		double f = es.getFirst();
		es.setFirst(es.getSecond());
		es.setSecond(f);
	}
	
	
	/*
	 * Hides the edges that are horizontal at neither end, ranks the nodes of the
	 * remaining graph and replaces the horizontal end styles of edges that lead
	 * to a higher rank by undirected copies.
	 */
	void adjustHorizontalEdges(LayoutGraph graph, EdgeMap sourceEdgeStyles, EdgeMap targetEdgeStyles) {
		int counting = EdgeSettings.counting;
		EdgeCursor ec;
		
		// hide edges that are horizontal at neither end
		EdgeCollector ec1 = new EdgeCollector(graph);
		// When rank stays null, it is sized to the node count, because ranks are indexed by node
		// index.
		int[] rank = null;
		for (ec = graph.edges(); ec.ok(); ec.next()) {
			EdgeStyle es = (EdgeStyle)sourceEdgeStyles.get(ec.edge());
			EdgeStyle et = (EdgeStyle)targetEdgeStyles.get(ec.edge());
			if (counting != 0) {
				rank = new int[es.isHorizontal() ? 1 : 0];
				break;
			}
			if (!es.isHorizontal() && !et.isHorizontal()) {
				ec1.collect(ec.edge());
			}
		}
		
		// establish node ranks
		if (rank == null) {
			rank = new int[graph.countNodes()];
		}
		ConstraintRanker.rank(graph,rank);
		
		// collect replacement styles for edges that lead to a higher rank
		Map<EdgeStyle,EdgeStyle> edgeStyleSwaps = new HashMap<>();
		int mxRank = 0;
		for (ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			mxRank = rank[e.source().index()];
			if (counting != 0) {
				if (mxRank == 0) {
					ec1.commit();
				}
				return;
			}
			// Only edges leading from a lower to a higher rank have their horizontal end styles
			// replaced.
			if (mxRank < rank[e.target().index()]) {
				// remap source edge..
				EdgeStyle es = (EdgeStyle)sourceEdgeStyles.get(ec.edge());
				// Styles shared by several edges are mapped once, so every edge holding that
				// instance gets the same replacement.
				if (null == edgeStyleSwaps.get(es) && es.isHorizontal()) {
					edgeStyleSwaps.put(es,new EdgeStyle(es.getStart(),es.getEnd(),(short)1,false,(short)1));
				}
				// remap target edge..
				es = (EdgeStyle)targetEdgeStyles.get(ec.edge());
				if (null == edgeStyleSwaps.get(es) && es.isHorizontal()) {
					edgeStyleSwaps.put(es,new EdgeStyle(es.getStart(),es.getEnd(),(short)1,false,(short)1));
				}
			}
		}
		
		// apply the replacement styles
		EdgeStyle sourceEdgeStyle,targetEdgeStyle;
		for (ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			// remap source/target edges..
			sourceEdgeStyle = (EdgeStyle)sourceEdgeStyles.get(e);
			if (sourceEdgeStyle != null && edgeStyleSwaps.containsKey(sourceEdgeStyle)) {
				sourceEdgeStyles.set(e,edgeStyleSwaps.get(sourceEdgeStyle)); 
			}
			targetEdgeStyle = (EdgeStyle)targetEdgeStyles.get(e);
			if (targetEdgeStyle != null && edgeStyleSwaps.containsKey(targetEdgeStyle)) {
				targetEdgeStyles.set(e,edgeStyleSwaps.get(targetEdgeStyle));
			}
		}
		
		// The collected edges are committed only after the styles are applied.
		ec1.commit();
	}

	/*
	 * Hides the edges that are vertical at neither end, marks the first incoming
	 * edge of each node and replaces the vertical end styles of all other edges
	 * by undirected copies.
	 */
	void adjustVerticalEdges(LayoutGraph graph, EdgeMap sourceEdgeStyles, EdgeMap targetEdgeStyles) {
		int counting = EdgeSettings.counting;
		EdgeCursor ec;
		
		// hide edges that are vertical at neither end
		EdgeCollector ec1 = new EdgeCollector(graph);
		boolean[] spanningFlags = null;
		for (ec = graph.edges(); ec.ok(); ec.next()) {
			EdgeStyle es = (EdgeStyle)sourceEdgeStyles.get(ec.edge());
			EdgeStyle et = (EdgeStyle)targetEdgeStyles.get(ec.edge());
			if (counting != 0) {
				spanningFlags = new boolean[es.isVertical() ? 1 : 0];
				break;
			}
			if (!es.isVertical() && !et.isVertical()) {
				ec1.collect(ec.edge());
			}
		}
		
		// mark the first incoming edge of each node
		Map<EdgeStyle,EdgeStyle> edgeStyleSwaps = new HashMap<>();
		
		if (spanningFlags == null) {
			spanningFlags = new boolean[graph.countEdges()];
		}
		EdgeMap isSpanningTree = Factory.createEdgeMap(spanningFlags);
		NodeMap ponies = Factory.createNodeMap(new boolean[graph.getNodeCount()]);
		// The first edge reaching each node is marked; a node's other incoming edges stay
		// unmarked.
		for (ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (!ponies.getBool(e.target())) {
				isSpanningTree.setBool(e,true);
				ponies.setBool(e.target(),true);
			}
			if (counting != 0) {
				break;
			}
		}
		
		// collect replacement styles for the unmarked edges
		boolean hop = false;
		for (ec = graph.edges(); ec.ok(); ec.next()) {
			hop = isSpanningTree.getBool(ec.edge());
			if (counting != 0) {
				if (!hop) {
					ec1.commit();
				}
				return;
			}
			// Unmarked edges lose their vertical end styles in favour of copies of the same span
			// and level.
			if (!hop) {
				// remap source edge..
				EdgeStyle edgeStyle = (EdgeStyle)sourceEdgeStyles.get(ec.edge());
				if (null == edgeStyleSwaps.get(edgeStyle) && edgeStyle.isVertical()) {
					edgeStyleSwaps.put(edgeStyle,new EdgeStyle(edgeStyle.getStart(),edgeStyle.getEnd(),edgeStyle.getLevel(),false,(short)1));
				}
				// remap target edge..
				edgeStyle = (EdgeStyle)targetEdgeStyles.get(ec.edge());
				if (null == edgeStyleSwaps.get(edgeStyle) && edgeStyle.isVertical()) {
					edgeStyleSwaps.put(edgeStyle,new EdgeStyle(edgeStyle.getStart(),edgeStyle.getEnd(),edgeStyle.getLevel(),false,(short)1));
				}
			}
		}
		
		
		// apply the replacement styles
		EdgeStyle sourceEdgeStyle,targetEdgeStyle;
		for (ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			// remap source/target edges..
			sourceEdgeStyle = (EdgeStyle)sourceEdgeStyles.get(e);
			if (sourceEdgeStyle != null && edgeStyleSwaps.containsKey(sourceEdgeStyle)) {
				sourceEdgeStyles.set(e,edgeStyleSwaps.get(sourceEdgeStyle)); 
			}
			targetEdgeStyle = (EdgeStyle)targetEdgeStyles.get(e);
			if (targetEdgeStyle != null && edgeStyleSwaps.containsKey(targetEdgeStyle)) {
				targetEdgeStyles.set(e,edgeStyleSwaps.get(targetEdgeStyle));
			}
		}
		
		ec1.commit();
	}
	
	
	/**
	 * Assigns an edge style instance to each end of each edge, depending on whether
	 * the edge is marked as directed and on the groups the edge belongs to.
	 */
	private void assignEdgeStyles(LayoutGraph graph, EdgeMap sourceEdgeStyles, EdgeMap targetEdgeStyles) {
		int counting = EdgeSettings.counting;
		
		EdgeStyle edgeStyle;
		
		DataProvider dpSkip = graph.getDataProvider(DIRECTED_EDGE_KEY);
		
		DataProvider dpSource = graph.getDataProvider(LayoutKeys.SOURCE_KEY);
		DataProvider dpTarget = graph.getDataProvider(LayoutKeys.TARGET_KEY);
		
		EdgeCursor ec = graph.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			if (counting != 0) {
				return;
			}
			// Edges marked as directed get one shared style type with level 2 at both ends; others
			// get level 1.
			if (dpSkip != null && dpSkip.getBool(e)) {
				// marked edges
				edgeStyle = new EdgeStyle((short)1,(short)2,(short)2,false,(short)1);
				sourceEdgeStyles.set(e,edgeStyle);
				targetEdgeStyles.set(e,edgeStyle);
			} else {
				// unmarked edges
				edgeStyle = new EdgeStyle((short)0,(short)2,(short)1,false,(short)1);
				sourceEdgeStyles.set(e,edgeStyle);
				targetEdgeStyles.set(e,edgeStyle);
			}
			ec.next();
		}
		
		// edges of the same group at the same end node share a style
		groupParallelEdges(graph,dpSource,true,dpSkip,sourceEdgeStyles);
		groupParallelEdges(graph,dpTarget,false,dpSkip,targetEdgeStyles);
		
		
	}

	private boolean isDirectedOrdering(LayoutGraph graph) {
		int counting = EdgeSettings.counting;
		DataProvider dpSource = graph.getDataProvider(LayoutKeys.SOURCE_KEY);
		DataProvider dpTarget = graph.getDataProvider(LayoutKeys.TARGET_KEY);
		// Without source groups the edges keep their direction; with source groups but no target
		// groups they are reversed.
		if (dpSource == null) {
			return true;
		} else if (dpTarget == null) {
			return false;
		} else {
			// count the edges with a source group and with a target group
			int accept = 0;
			int reject = 0;
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				if (counting != 0) {
					return false;
				}
				accept += dpSource.get(e) != null ? 1 : 0;
				reject += dpTarget.get(e) != null ? 1 : 0;
			}
			// On a tie the edges keep their direction, so 3 source and 3 target groups keep it.
			return reject >= accept;
		}
	}
	
	
	/**
	 * Groups the edges of the specified graph by their group id and their source or
	 * target node and assigns a shared edge style to all edges of each group with
	 * more than one edge. The style depends on whether the group contains a marked edge.
	 */
	private void groupParallelEdges(Graph graph, DataProvider dpTarget, boolean bInvert, DataProvider dpSkip, EdgeMap layerStyles) {
		// group edges by end node and group id
		if (dpTarget == null) {
			return;
		}
		Map<EdgeBundleKey,EdgeList> map = new HashMap<EdgeBundleKey,EdgeList>();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			if (dpTarget != null && dpTarget.get(edge) != null) {
	            // Edges are bundled by group id together with the source node when inverting,
	            // otherwise the target node.
	            EdgeBundleKey key = new EdgeBundleKey(
	                dpTarget.get(edge),
	                bInvert ? edge.source() : edge.target());
				EdgeList edgeGroup = map.get(key);
				if (edgeGroup == null) {
					edgeGroup = new EdgeList(edge);
					map.put(key, edgeGroup);
				} else {
					edgeGroup.add(edge);
				}
			}
		}
		
		for (EdgeList sublist : map.values()) {
			// A single edge keeps its own style; only bundles of two or more share one.
			if (sublist.size() <= 1) {
				continue;
			}
			// check for marked edges
			boolean marked = false;
			for (EdgeCursor ec1 = sublist.edges(); ec1.ok(); ec1.next()) {
				if (dpSkip != null && dpSkip.getBool(ec1.edge())) {
					marked = true;
					break;
				}
			}
			
			// apply an edge style to all edges
			EdgeStyle edgeStyle = new EdgeStyle(
					(short)(marked ? 1 : 0),
					(short)1,
					(short)(marked ? 2 : 1),
					!bInvert,
					(short)1);
			for (EdgeCursor ec1 = sublist.edges(); ec1.ok(); ec1.next()) {
				layerStyles.set(ec1.edge(), edgeStyle);
			}
		}
		
	}
	

	protected boolean canLayoutCore(LayoutGraph graph) {
		return true;
	}
	
}
