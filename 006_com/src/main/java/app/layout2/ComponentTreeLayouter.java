/*
 * Lays out a graph on two levels. Each component of more than two nodes found by SubgraphSplitter
 * is laid out alone by the fallback layouter and replaced by a dummy node of the same size. The
 * core layouter then arranges the reduced graph, and a data provider under dummyNodeKey marks
 * which nodes are dummies. Afterwards each component is moved, and on some axes mirrored, onto its
 * dummy's place, the edges leaving its first node are rerouted, and the dummy is removed. A graph
 * that is a single component or a forest goes straight to the fallback layouter. setCoreLayouter
 * must be called before use, because the constructor sets only the fallback.
 */
package app.layout2;

import graph.centrality.GraphChecker;
import graph.centrality.SubgraphSplitter;
import app.geom.Point2;
import app.layout.BendList;
import app.layout.LayoutGraph;
import app.layout.LayoutStage;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.SelfLoopLayouter;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.GraphRemover;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lays out the larger components of a graph with the fallback layouter
 * and arranges them with the core layouter, each represented by a dummy node.
 */
public class ComponentTreeLayouter implements LayoutStage
{
	/**
	 * Data provider key marking the dummy nodes that stand for the laid out components.
	 */
	public static final Object dummyNodeKey =
			"y.layout.tree.TreeComponentLayouter.DUMMY_NODE_DPKEY";

	/**
	 * Arranges the reduced graph of dummies and kept nodes; while it is null, canLayout returns
	 * false.
	 */
	private Layouter coreLayouter;
	private Layouter fallbackLayouter;
	/**
	 * When true, doLayout ends by mirroring the whole result along any axis whose signed flip
	 * count cx or cy ends up negative.
	 */
	private boolean compactMode;

	public ComponentTreeLayouter(final Layouter fallbackLayouter)
	{
		this.fallbackLayouter = fallbackLayouter;
	}

	public boolean canLayout(final LayoutGraph graph)
	{
		// Only checks that both layouters are present; the graph itself is not inspected.
		return coreLayouter != null && fallbackLayouter != null;
	}

	public void doLayout(final LayoutGraph graph)
	{
		//split nodes into components
		final ElementList[] coms = SubgraphSplitter.findComponents(graph);

		// The whole graph is one component, so there is nothing to arrange: a tree goes to the
		// fallback directly, any other graph goes through a SelfLoopLayouter wrapping it.
		if (coms.length == 1 && coms[0].size() == graph.nodeCount())
		{
			if (GraphChecker.isTree(graph))
			{
				fallbackLayouter.doLayout(graph);
				return;
			}
			new SelfLoopLayouter(fallbackLayouter).doLayout(graph);
			return;
		}

		if (GraphChecker.isForest(graph))
		{
			fallbackLayouter.doLayout(graph);
			return;
		}

		//reverse all edges
		for (final EdgeCursor cursor = graph.edges(); cursor.ok(); cursor.next())
		{
			graph.reverseEdge(cursor.edge());
		}
		// The components are computed on the reversed graph, and the second loop must run before
		// any return so the caller gets its original edge directions back.
		final ElementList[] tmp = SubgraphSplitter.findComponents(graph);

		//restore the original edge directions
		for (final EdgeCursor cursor = graph.edges(); cursor.ok(); cursor.next())
		{
			graph.reverseEdge(cursor.edge());
		}

		if (tmp.length == 1 && tmp[0].size() == graph.nodeCount())
		{
			if (GraphChecker.isTree(graph))
			{
				fallbackLayouter.doLayout(graph);
				return;
			}
			new SelfLoopLayouter(fallbackLayouter).doLayout(graph);
			return;
		}

		final GraphRemover remover = new GraphRemover(graph);
		final Set nodes = new HashSet();
		final EdgeList[] edgeLists = SubgraphSplitter.componentEdges(graph, coms);

		final List entries = new ArrayList();
		// Hides every element, so each iteration below re-adds only one component's edges and the
		// fallback layouter sees that component alone.
		remover.removeAll();
		int i;
		for (i = 0; i < coms.length; ++i)
		{
			final ElementList nodes0 = coms[i];
			final EdgeList edges0 = edgeLists[i];

			nodes0.first();
			final int size0 = nodes0.size();
			// Components of one or two nodes are not laid out separately and stay in the graph for
			// the core layouter.
			if (size0 > 2)
			{
				//lay out the component on its own
				GraphRemover.addEdges(graph, edges0.edges());
				final Rectangle oldBounds = graph.getBoundingBox();
				fallbackLayouter.doLayout(graph);

				double minX = Double.MAX_VALUE;
				double minY = Double.MAX_VALUE;
				double maxX = -Double.MAX_VALUE;
				double maxY = -Double.MAX_VALUE;
				//the first node of the component is left out
				final NodeCursor cNodes = nodes0.cursor();
				// The initial next() skips the first node, which later stays in the graph as the
				// component's anchor and is left out of the box.
				for (cNodes.next(); cNodes.ok(); cNodes.next())
				{
					final NodeBounds elementBounds = graph.getNodeLayout(cNodes.node());
					minX = Math.min(minX, elementBounds.getX());
					minY = Math.min(minY, elementBounds.getY());
					maxX = Math.max(maxX, elementBounds.getX() + elementBounds.getWidth());
					maxY = Math.max(maxY, elementBounds.getY() + elementBounds.getHeight());
				}

				for (final EdgeCursor ec = edges0.edges(); ec.ok(); ec.next())
				{
					final BendList bs = graph.getEdgeLayout(ec.edge());
					// Bend points extend the box too, so edges routed outside the nodes still fit
					// inside the dummy.
					for (int k = 0; k < bs.getSide(); ++k)
					{
						final Point2 p = bs.getPoint(k);
						minX = Math.min(minX, p.x);
						minY = Math.min(minY, p.y);
						maxX = Math.max(maxX, p.x);
						maxY = Math.max(maxY, p.y);
					}
				}

				nodes0.cursor().next();
				//dummy node standing for the component
				final Node3 n0 = graph.createNode();
				nodes.add(n0);
				final NodeBounds nb = graph.getNodeLayout(n0);

				// The dummy takes the component's size and, for now, the corner of the graph
				// bounds recorded before the fallback run; the core layouter places it later.
				nb.setSize(maxX - minX, maxY - minY);
				nb.setLocation(oldBounds.x, oldBounds.y);

				// The connector from the component's first node to the dummy ties the two levels
				// together, and its end points later decide the flip direction.
				final Edge e0 = graph.createEdge(nodes0.first(), n0);
				// Removes the component's nodes again and hides everything, so the next component
				// is also laid out in isolation.
				remover.removeNodes(nodes0);
				remover.removeAll();

				final ComponentEntry ce = new ComponentEntry();
				ce.connector = e0;
				ce.dummyNode = n0;
				ce.bounds = new Rectangle2D.Double(minX, minY, maxX - minX,
						maxY - minY);
				ce.nodes = nodes0;
				ce.edges = edgeLists[i];


				entries.add(ce);
			}
		}
		// After everything is restored, the loop below hides all but the first node of each laid
		// out component, leaving the core layouter first nodes, dummies, connectors and the small
		// components.
		remover.restoreAll();

		//keep only the first node of each laid out component
		for (i = 0; i < entries.size(); i++)
		{
			final NodeCursor nc = ((ComponentEntry) entries.get(i)).nodes.cursor();
			for (nc.next(); nc.ok(); nc.next())
			{
				remover.removeNode(nc.node());
			}
		}

		// The provider reports only on the nodes collected in the set, which are the dummies.
		layoutWithNodeData(graph, new NodeSetDataProvider(nodes));
		remover.restoreAll();
		int cx = 0;
		int cy = 0;
		for (i = 0; i < entries.size(); i++)
		{
			final ComponentEntry ce = (ComponentEntry) entries.get(i);
			final Point2 trP = graph.getEdgeLayout(ce.connector).getSourcePoint();
			final BendList bs = graph.getEdgeLayout(ce.connector);
			boolean horizontal;
			// The connector's leaving direction is taken from its first bend, or from its target
			// when it has no bends; it counts as horizontal when the x distance is larger, e.g.
			// from (0,0) to (30,10).
			if (bs.getSide() > 0)
			{
				final Point2 pp = graph.getSourcePointAbs(ce.connector);
				final Point2 fp = bs.getPoint(0);
				if (Math.abs(pp.x - fp.x) > Math.abs(pp.y - fp.y))
				{
					horizontal = true;
				}
				else
				{
					horizontal = false;
				}
			}
			else
			{
				final Point2 pp = graph.getSourcePointAbs(ce.connector);
				final Point2 fp = graph.getTargetPointAbs(ce.connector);
				if (Math.abs(pp.x - fp.x) > Math.abs(pp.y - fp.y))
				{
					horizontal = true;
				}
				else
				{
					horizontal = false;
				}
			}
			final NodeBounds nb = graph.getNodeLayout(ce.dummyNode);

			final double cnX = ce.bounds.getCenterX();
			final double cnY = ce.bounds.getCenterY();
			final double rX = nb.getX() + nb.getWidth() / 2.0;
			final double rY = nb.getY() + nb.getHeight() / 2.0;


			final NodeCursor nc = ce.nodes.cursor();
			graph.getNodeLayout(nc.node());

			// A component is mirrored on an axis where the connector runs toward smaller
			// coordinates, that is, where the dummy was placed left of or above the first node.
			final boolean flipX = graph.getTargetPointAbs(ce.connector).x < graph.getSourcePointAbs(ce.connector).x;
			final boolean flipY = graph.getTargetPointAbs(ce.connector).y < graph.getSourcePointAbs(ce.connector).y;

			graph.removeEdge(ce.connector);
			// cx and cy sum component sizes signed by flip: a flipped 5-node component and an
			// unflipped 3-node component give cx = -2.
			cx += flipX ? -ce.nodes.size() : ce.nodes.size();
			cy += flipY ? -ce.nodes.size() : ce.nodes.size();
			//move the component nodes to the dummy node's place
			for (nc.next(); nc.ok(); nc.next())
			{
				final NodeBounds nnb = graph.getNodeLayout(nc.node());
				double nnX = nnb.getX() + nnb.getWidth() / 2.0;
				double nnY = nnb.getY() + nnb.getHeight() / 2.0;

				if (flipX)
				{
					// Maps the center's offset from the old component center onto the dummy
					// center: with rX=100, cnX=40 and a center at 50, a flip gives 90, otherwise
					// 110.
					nnX = rX - (nnX - cnX);
				}
				else
				{
					nnX = rX + (nnX - cnX);
				}
				if (flipY)
				{
					nnY = rY - (nnY - cnY);
				}
				else
				{
					nnY = rY + (nnY - cnY);
				}
				nnb.setLocation(nnX - nnb.getWidth() / 2.0, nnY - nnb.getHeight() / 2.0);
			}
			final List nps = new ArrayList(6);
			for (final EdgeCursor ec = ce.edges.edges(); ec.ok(); ec
					.next())
			{
				nps.clear();
				final BendList ps = graph.getEdgeLayout(ec.edge());
				nps.clear();
				// The mapped bends are collected in nps first because the bend list is cleared
				// before they are added back.
				for (int l = 0; l < ps.getSide(); l++)
				{
					final Point2 p = ps.getPoint(l);
					double npX = p.x;
					double npY = p.y;
					if (flipX)
					{
						npX = rX - (npX - cnX);
					}
					else
					{
						npX = rX + (npX - cnX);
					}
					if (flipY)
					{
						npY = rY - (npY - cnY);
					}
					else
					{
						npY = rY + (npY - cnY);
					}
					nps.add(new Point2(npX, npY));
				}
				ps.clearPoints();
				for (int k = 0; k < nps.size(); k++)
				{
					final Point2 np = (Point2) nps.get(k);

					ps.addPoint(np.x, np.y);
				}
				// Edges leaving the first node start where the connector started and get an elbow
				// bend, so their first segment follows the connector's direction.
				if (ec.edge().source() == ce.nodes.first())
				{
					final Point2 tP = ps.getTargetPoint();
					// The port points read without the Abs accessors are negated on flipped axes
					// to match the mirrored geometry.
					ps.setTargetPoint(new Point2(flipX ? -tP.x : tP.x, flipY ? -tP.y : tP.y));
					ps.setSourcePoint(trP);
					final Point2 sP = graph.getSourcePointAbs(ec.edge());
					Point2 tP2;
					if (ps.getSide() > 0)
					{
						tP2 = ps.getPoint(0);
					}
					else
					{
						tP2 = graph.getTargetPointAbs(ec.edge());
					}
					final ChainList cl = graph.getPath(ec.edge());
					if (horizontal)
					{
						cl.addFirstNode(new Point2(tP2.x, sP.y));
					}
					else
					{
						cl.addFirstNode(new Point2(sP.x, tP2.y));
					}
					graph.setPath(ec.edge(), cl);
				}
				else
				{
					final Point2 tP = ps.getSourcePoint();
					ps.setSourcePoint(new Point2(flipX ? -tP.x : tP.x, flipY ? -tP.y : tP.y));
				}
			}
			// The dummy was only a placeholder; once the component sits in its place, it leaves
			// the graph.
			graph.removeNode(ce.dummyNode);
		}
		final boolean shiftNegativesRight = isCompactMode();
		if (shiftNegativesRight && (cx < 0 || cy < 0))
		{
			//mirror the whole graph along the flipped axes
			for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
			{
				final Node3 n = nc.node();
				final NodeBounds nb = graph.getNodeLayout(n);
				if (cx < 0)
				{
					// Mirrors the box about x=0 while keeping its width: x=10 with width 20
					// becomes x=-30, so its right side lands at -10.
					nb.setLocation(-nb.getX() - nb.getWidth(), nb.getY());
				}
				if (cy < 0)
				{
					nb.setLocation(nb.getX(), -nb.getY() - nb.getHeight());
				}
				// Each edge is reached once, through its source's out-edges, so its ports and
				// bends are mirrored exactly once.
				for (final EdgeCursor ec = n.outEdges(); ec.ok(); ec.next())
				{
					final Edge e = ec.edge();
					final BendList bs = graph.getEdgeLayout(e);
					final Point2 sp = bs.getSourcePoint();
					bs.setSourcePoint(
							new Point2(cx < 0 ? -sp.x : sp.x, cy < 0 ? -sp.y : sp.y));

					final Point2 tp = bs.getTargetPoint();
					bs.setTargetPoint(
							new Point2(cx < 0 ? -tp.x : tp.x, cy < 0 ? -tp.y : tp.y));
					final ChainList cnl = graph.getPath(e);
					for (ListCell cn = cnl.firstNode(); cn != null; cn = cn.next())
					{
						final Point2 cp = (Point2) cn.getInfo();

						cn.setInfo(
								new Point2(cx < 0 ? -cp.x : cp.x,
										cy < 0 ? -cp.y : cp.y));
					}
					graph.setPath(e, cnl);
				}
			}
		}
		entries.clear();
	}

	protected void layoutWithNodeData(final LayoutGraph graph, final DataProvider dp0)
	{
		final Layouter layouter = getCoreLayouter();
		// The key is registered only for the core layouter's run and is removed right after the
		// call.
		graph.addDataProvider(ComponentTreeLayouter.dummyNodeKey, dp0);
		layouter.doLayout(graph);
		graph.removeDataProvider(ComponentTreeLayouter.dummyNodeKey);
	}


	public Layouter getCoreLayouter()
	{
		return coreLayouter;
	}


	public void setCoreLayouter(final Layouter coreLayouter)
	{
		this.coreLayouter = coreLayouter;
	}


	public Layouter getFallbackLayouter()
	{
		return fallbackLayouter;
	}


	public void setFallbackLayouter(final Layouter fallbackLayouter)
	{
		this.fallbackLayouter = fallbackLayouter;
	}


	public boolean isCompactMode()
	{
		return compactMode;
	}


	public void setCompactMode(final boolean compactMode)
	{
		this.compactMode = compactMode;
	}
}
